package com.belnoro.seasonflow.listener;

import com.belnoro.seasonflow.config.ConfigManager;
import com.belnoro.seasonflow.dimension.DimensionLockManager;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerPortalEvent;

/**
 * Keeps players out of locked dimensions. The dimension is the environment of the world the portal
 * leads to, whose names NETHER and THE_END are the ones config uses.
 */
public final class PortalListener implements Listener {

    private final ConfigManager config;
    private final DimensionLockManager dimensionLockManager;

    public PortalListener(ConfigManager config, DimensionLockManager dimensionLockManager) {
        this.config = config;
        this.dimensionLockManager = dimensionLockManager;
    }

    @EventHandler(ignoreCancelled = true)
    public void onPortal(PlayerPortalEvent event) {
        // The environment decides, not the world's name, so any world whose environment is NETHER
        // is locked with it.
        String dimension = event.getTo().getWorld().getEnvironment().name();
        // An environment not listed as locked, such as NORMAL, is always open.
        if (dimensionLockManager.isLocked(dimension)) {
            event.setCancelled(true);
            // Only the player who tried gets the message.
            event.getPlayer().sendMessage(config.prefixed(config.getDimensionLockedMessage()));
        }
    }
}
