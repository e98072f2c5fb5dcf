package com.belnoro.seasonflow.listener;

import com.belnoro.seasonflow.config.GoalDefinition.GoalType;
import com.belnoro.seasonflow.goal.GoalManager;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Turns play into goal progress. Cancelled events are skipped, since what they describe did not
 * happen.
 */
public final class GoalListener implements Listener {

    private final GoalManager goalManager;

    public GoalListener(GoalManager goalManager) {
        this.goalManager = goalManager;
    }

    /**
     * At the default priority, a handler of higher priority that cancels the event afterwards does
     * not stop it counting.
     */
    @EventHandler(ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        // Each broken block counts one, whatever it drops.
        goalManager.addProgress(GoalType.BLOCK_BREAK, event.getBlock().getType(), 1);
    }

    @EventHandler(ignoreCancelled = true)
    public void onEntityDeath(EntityDeathEvent event) {
        // Only kills by a player count; mobs that die on their own or to other mobs do not.
        if (event.getEntity().getKiller() != null) {
            // The type of the entity that died, not of the killer.
            goalManager.addProgress(GoalType.ENTITY_KILL, event.getEntityType(), 1);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onCraft(CraftItemEvent event) {
        // One craft can make several items, so the result's amount counts, not the click.
        ItemStack result = event.getRecipe().getResult();
        goalManager.addProgress(GoalType.ITEM_CRAFT, result.getType(), result.getAmount());
    }
}
