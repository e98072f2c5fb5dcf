// Stand-in for the Paper server API, not the real one: only what SeasonFlow and the stand-in console call.
package org.bukkit;

/** A place in a world; the stand-in keeps only the world. */
public class Location {

    private final World world;

    public Location(World world) {
        this.world = world;
    }

    public World getWorld() {
        return world;
    }
}
