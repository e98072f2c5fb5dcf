package com.belnoro.seasonflow.season;

import com.belnoro.seasonflow.config.ConfigManager;
import com.belnoro.seasonflow.config.StageDefinition;
import com.belnoro.seasonflow.dimension.DimensionLockManager;
import com.belnoro.seasonflow.goal.GoalManager;
import com.belnoro.seasonflow.storage.Database;
import com.belnoro.seasonflow.storage.SeasonState;

import java.sql.SQLException;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.World;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Runs the season: its start and end, the current day, and the stages that move the world border,
 * open dimensions and announce themselves as their triggers come due. Used on the server thread
 * only.
 */
public final class SeasonManager {

    private static final long SECONDS_PER_DAY = 86_400L;

    private final JavaPlugin plugin;
    private final ConfigManager config;
    private final Database database;
    private final DimensionLockManager dimensionLockManager;
    /**
     * Set after construction; isDue's GOAL case needs it before the first tick.
     */
    private GoalManager goalManager;

    private boolean active;
    // 0 until a season has started, so the first start date always counts as not yet used.
    private long startEpoch;
    private String currentStageId;
    /**
     * Stage id to the epoch second it activated. No entry is removed here, so a stage activates at
     * most once, even across a stop and a new start.
     */
    private final Map<String, Long> stageHistory = new HashMap<>();

    public SeasonManager(JavaPlugin plugin, ConfigManager config, Database database,
                         DimensionLockManager dimensionLockManager) {
        this.plugin = plugin;
        this.config = config;
        this.database = database;
        this.dimensionLockManager = dimensionLockManager;
    }

    public void setGoalManager(GoalManager goalManager) {
        this.goalManager = goalManager;
    }

    /** Restores the saved season and the stages it has activated. */
    public void loadFromDatabase() {
        try {
            SeasonState state = database.loadSeasonState();
            // Null when no season was ever saved, leaving the season inactive with startEpoch 0.
            if (state != null) {
                active = state.active();
                startEpoch = state.startEpoch();
                currentStageId = state.currentStageId();
            }
            // Loaded even without a saved state.
            stageHistory.putAll(database.loadStageHistory());
        } catch (SQLException exception) {
            plugin.getLogger().log(Level.SEVERE, "Could not load the season state", exception);
        }
    }

    public boolean isActive() {
        return active;
    }

    /** Day 1 is the start day; each whole day since the start adds one. */
    public int currentDay() {
        // Started 3 days and 10 seconds ago gives 259,210 / 86,400 = 3, so day 4.
        return (int) ((Instant.now().getEpochSecond() - startEpoch) / SECONDS_PER_DAY) + 1;
    }

    public long endEpoch() {
        // With 60 days the season ends 5,184,000 seconds after its start.
        return startEpoch + config.getDurationDays() * SECONDS_PER_DAY;
    }

    public String getCurrentStageId() {
        return currentStageId;
    }

    public boolean isStageActivated(String stageId) {
        return stageHistory.containsKey(stageId);
    }

    public void startSeason(long startEpoch) {
        this.active = true;
        this.startEpoch = startEpoch;
        // Over 0 seconds, so every start resets the border at once.
        moveBorder(config.getInitialBorderSize(), 0L);
        persistState();
    }

    public void endSeason() {
        // The stage history and the border are left as they are.
        active = false;
        persistState();
    }

    /** Applies the stage's effects once; returns false when it was activated before. */
    public boolean activateStage(StageDefinition stage) {
        if (isStageActivated(stage.id())) {
            return false;
        }
        long now = Instant.now().getEpochSecond();
        // The same second is kept in memory and in the database.
        stageHistory.put(stage.id(), now);
        database.async(() -> database.addStageHistory(stage.id(), now));
        // The current stage is the one activated last, not the latest in config order.
        currentStageId = stage.id();

        if (stage.borderSize() != null) {
            moveBorder(stage.borderSize(), config.getBorderTransitionSeconds());
        }
        if (stage.dimension() != null) {
            dimensionLockManager.unlock(stage.dimension());
        }
        if (stage.broadcast() != null) {
            plugin.getServer().broadcast(config.prefixed(stage.broadcast()));
        }
        // Saved after currentStageId changes, so a restart restores this stage as current.
        persistState();
        return true;
    }

    /** Runs every check interval: starts and ends the season and activates the stages due. */
    public void tick() {
        long now = Instant.now().getEpochSecond();
        if (!active) {
            Long startDate = config.getStartDateEpoch();
            // A season that has already run from this start date, and was stopped or has ended,
            // is not started again.
            if (!config.isAutoStart() || startDate == null || now < startDate || startEpoch >= startDate) {
                return;
            }
            // Started at the start date, not now, so the days count from the date set in config.
            startSeason(startDate);
        }
        // Checked right after a start too. A start date over duration-days ago starts and ends the
        // season in one tick, and no stage activates then.
        if (now >= endEpoch()) {
            endSeason();
            return;
        }
        // Config order. Several stages can come due in one tick, and the last one becomes current.
        for (StageDefinition stage : config.getStages()) {
            if (!isStageActivated(stage.id()) && isDue(stage, now)) {
                activateStage(stage);
            }
        }
    }

    private boolean isDue(StageDefinition stage, long now) {
        return switch (stage.triggerType()) {
            // A stage with value 2 is due from one full day after the start.
            case DAY -> currentDay() >= stage.dayValue();
            case DATE -> now >= stage.dateEpoch();
            // Once activated, the stage stays so even if the goal is set below its amount later.
            case GOAL -> goalManager.isCompleted(stage.goalId());
        };
    }

    private void moveBorder(double size, long seconds) {
        World world = plugin.getServer().getWorld(config.getWorldName());
        // The stage still counts as activated even though its border did not move.
        if (world == null) {
            plugin.getLogger().warning("World '" + config.getWorldName() + "' not found, its border is left alone.");
            return;
        }
        world.getWorldBorder().setSize(size, seconds);
    }

    /** Queues a write of the season state; the state is copied now, so later changes don't leak in. */
    public void persistState() {
        // Name and duration come from the config as it is now.
        SeasonState state = new SeasonState(config.getSeasonName(), startEpoch, config.getDurationDays(),
                currentStageId, active);
        database.async(() -> database.saveSeasonState(state));
    }
}
