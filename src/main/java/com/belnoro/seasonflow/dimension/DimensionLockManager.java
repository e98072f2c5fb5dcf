package com.belnoro.seasonflow.dimension;

import com.belnoro.seasonflow.config.ConfigManager;
import com.belnoro.seasonflow.storage.Database;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Tracks which of the configured locked dimensions the season has opened. Stages unlock
 * dimensions; nothing locks one again.
 */
public final class DimensionLockManager {

    private final JavaPlugin plugin;
    private final ConfigManager config;
    private final Database database;

    /**
     * Names opened so far. Entries are only ever added, so a dimension once opened stays open.
     */
    private final Set<String> unlocked = new HashSet<>();

    public DimensionLockManager(JavaPlugin plugin, ConfigManager config, Database database) {
        this.plugin = plugin;
        this.config = config;
        this.database = database;
    }

    /** Restores the dimensions unlocked before the last restart. */
    public void loadFromDatabase() {
        try {
            // Merges into what is already in memory. If the load fails, nothing is restored and
            // every configured dimension counts as locked until a stage opens it.
            unlocked.addAll(database.loadUnlockedDimensions());
        } catch (SQLException exception) {
            plugin.getLogger().log(Level.SEVERE, "Could not load the unlocked dimensions", exception);
        }
    }

    /** A dimension that config does not list as locked is always open. */
    public boolean isLocked(String dimension) {
        return config.getLockedDimensions().contains(dimension) && !unlocked.contains(dimension);
    }

    public void unlock(String dimension) {
        // Only a new unlock is written, so a stage that opens an open dimension costs no write.
        if (unlocked.add(dimension)) {
            // The set changes at once on this thread, so isLocked sees the unlock before the write
            // lands.
            database.async(() -> database.addUnlockedDimension(dimension));
        }
    }
}
