/*
 * Wires the plugin together when the server enables it and tears it down when the server disables
 * it. onEnable loads the config and opens the SQLite store, disabling the plugin if the store
 * cannot open. It then builds the managers, links the goal and season managers to each other and
 * loads their saved state. Finally it registers the listeners, the /season command and two
 * repeating tasks: a season tick on the main thread and an asynchronous goal flush. onDisable
 * stops those tasks, saves goal progress and season state, then closes the database. A field stays
 * null if setup ends early, so onDisable checks each one.
 */
package com.belnoro.seasonflow;

import com.belnoro.seasonflow.command.SeasonCommand;
import com.belnoro.seasonflow.config.ConfigManager;
import com.belnoro.seasonflow.dimension.DimensionLockManager;
import com.belnoro.seasonflow.goal.GoalManager;
import com.belnoro.seasonflow.listener.GoalListener;
import com.belnoro.seasonflow.listener.PortalListener;
import com.belnoro.seasonflow.season.SeasonManager;
import com.belnoro.seasonflow.storage.Database;

import java.util.logging.Level;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class SeasonFlowPlugin extends JavaPlugin {

    private ConfigManager configManager;
    private Database database;
    private GoalManager goalManager;
    private SeasonManager seasonManager;
    private DimensionLockManager dimensionLockManager;

    private BukkitTask tickTask;
    private BukkitTask flushTask;

    @Override
    public void onEnable() {
        // Config
        saveDefaultConfig();
        configManager = new ConfigManager(this);
        configManager.load();

        // Storage
        database = new Database(this);
        try {
            database.init(configManager.getStorageFile());
        } catch (Exception exception) {
            getLogger().log(Level.SEVERE, "Could not open the SQLite database, disabling plugin", exception);
            getServer().getPluginManager().disablePlugin(this);
            // Returning here skips every later step, so no manager, listener or task is created
            // against a database that failed to open.
            return;
        }

        // Managers and their mutual references
        dimensionLockManager = new DimensionLockManager(this, configManager, database);
        goalManager = new GoalManager(this, configManager, database);
        seasonManager = new SeasonManager(this, configManager, database, dimensionLockManager);
        // The goal and season managers refer to each other, so each link is set through a setter
        // after both objects exist.
        goalManager.setSeasonManager(seasonManager);
        seasonManager.setGoalManager(goalManager);

        // Load state
        dimensionLockManager.loadFromDatabase();
        goalManager.loadFromDatabase();
        seasonManager.loadFromDatabase();

        // Listeners
        getServer().getPluginManager().registerEvents(new GoalListener(goalManager), this);
        getServer().getPluginManager().registerEvents(new PortalListener(configManager, dimensionLockManager), this);

        // Command
        PluginCommand command = getCommand("season");
        if (command != null) {
            SeasonCommand executor = new SeasonCommand(configManager, seasonManager, goalManager, dimensionLockManager);
            command.setExecutor(executor);
            command.setTabCompleter(executor);
        }

        // Tasks
        long checkTicks = Math.max(20L, configManager.getCheckIntervalSeconds() * 20L);
        tickTask = getServer().getScheduler().runTaskTimer(this, seasonManager::tick, 20L, checkTicks);

        // The flush period has a floor of 100 ticks: a setting of 2 seconds gives 40 ticks, which
        // is raised to 100.
        long flushTicks = Math.max(100L, configManager.getFlushIntervalSeconds() * 20L);
        // The flush runs off the main server thread, and onDisable also calls flush directly at
        // shutdown.
        flushTask = getServer().getScheduler().runTaskTimerAsynchronously(this,
                goalManager::flush, flushTicks, flushTicks);

        getLogger().info("SeasonFlow enabled. Season: " + configManager.getSeasonName());
    }

    @Override
    public void onDisable() {
        // The tasks are cancelled first so that no new tick or flush is scheduled during the final
        // save.
        if (tickTask != null) {
            tickTask.cancel();
        }
        if (flushTask != null) {
            flushTask.cancel();
        }
        if (goalManager != null) {
            goalManager.flush();
        }
        if (seasonManager != null) {
            seasonManager.persistState();
        }
        // The database is closed last, after the final flush and the state persist.
        if (database != null) {
            database.close();
        }
        getLogger().info("SeasonFlow disabled.");
    }
}
