package com.belnoro.seasonflow.config;

import java.util.Set;

import org.bukkit.Material;
import org.bukkit.entity.EntityType;

/**
 * A progress-based task: the action type, the materials or entity types it
 * applies to, and the amount required to complete it.
 */
public record GoalDefinition(
        String id,
        String display,
        GoalType type,
        Set<Material> materials,
        Set<EntityType> entities,
        long amount,
        String onCompleteBroadcast
) {

    /**
     * ENTITY_KILL targets entity types; the other types target materials.
     */
    public enum GoalType {
        BLOCK_BREAK,
        ENTITY_KILL,
        ITEM_CRAFT
    }
}
