// Stand-in for the Paper server API, not the real one: only what SeasonFlow and the stand-in console call.
package org.bukkit.entity;

/** Kinds of entity: only those that config.yml and the tests name. */
public enum EntityType {
    ZOMBIE,
    PIG
}
