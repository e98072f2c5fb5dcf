// Stand-in for the Paper server API, not the real one: only what SeasonFlow and the stand-in console call.
package org.bukkit;

/** The border of a world. */
public interface WorldBorder {

    /** Moves the border to the new size over the given number of seconds. */
    void setSize(double newSize, long seconds);
}
