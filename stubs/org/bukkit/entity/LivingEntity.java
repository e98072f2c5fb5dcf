// Stand-in for the Paper server API, not the real one: only what SeasonFlow and the stand-in console call.
package org.bukkit.entity;

/** An entity that can die. */
public interface LivingEntity {

    EntityType getType();

    /** The player who killed this entity, or null. */
    Player getKiller();
}
