// Stand-in for the Paper server API, not the real one: only what SeasonFlow and the stand-in console call.
package org.bukkit;

/** A loaded world. */
public interface World {

    String getName();

    Environment getEnvironment();

    WorldBorder getWorldBorder();

    /** The dimension a world belongs to. */
    enum Environment {
        NORMAL,
        NETHER,
        THE_END
    }
}
