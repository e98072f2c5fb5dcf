package com.belnoro.seasonflow.goal;

import com.belnoro.seasonflow.config.ConfigManager;
import com.belnoro.seasonflow.config.GoalDefinition;
import com.belnoro.seasonflow.season.SeasonManager;
import com.belnoro.seasonflow.storage.Database;
import com.belnoro.seasonflow.storage.GoalProgress;

import java.sql.SQLException;
import java.time.Instant;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import net.kyori.adventure.title.Title;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Counts the community goals, announces each one as it completes and writes the progress in
 * batches. Progress changes on the server thread while {@link #flush()} reads it on the
 * asynchronous timer thread, so it is kept as immutable records in concurrent collections.
 */
public final class GoalManager {

    private final JavaPlugin plugin;
    private final ConfigManager config;
    private final Database database;
    /**
     * Set after construction because SeasonManager also holds this manager. addProgress throws
     * NullPointerException until it is set.
     */
    private SeasonManager seasonManager;

    private final Map<String, GoalProgress> progress = new ConcurrentHashMap<>();
    // Goals changed since the last flush.
    private final Set<String> dirty = ConcurrentHashMap.newKeySet();

    public GoalManager(JavaPlugin plugin, ConfigManager config, Database database) {
        this.plugin = plugin;
        this.config = config;
        this.database = database;
    }

    public void setSeasonManager(SeasonManager seasonManager) {
        this.seasonManager = seasonManager;
    }

    public void loadFromDatabase() {
        try {
            // Loaded before the sync, so saved progress of goals still configured is kept and the
            // rest is dropped.
            progress.putAll(database.loadGoalProgress());
        } catch (SQLException exception) {
            plugin.getLogger().log(Level.SEVERE, "Could not load the goal progress", exception);
        }
        // Runs even after a failed load, so every configured goal still gets a zero entry.
        syncDefinitions();
    }

    /** Gives each configured goal an entry and forgets the goals that are no longer configured. */
    public void syncDefinitions() {
        Set<String> ids = new HashSet<>();
        for (GoalDefinition goal : config.getGoals()) {
            ids.add(goal.id());
            // putIfAbsent keeps existing progress, so a reload does not reset a goal.
            progress.putIfAbsent(goal.id(), new GoalProgress(0L, false, 0L));
        }
        // Dirty marks of removed goals may remain; flush skips an id that has no entry.
        progress.keySet().retainAll(ids);
    }

    public long getProgress(String goalId) {
        GoalProgress entry = progress.get(goalId);
        return entry == null ? 0L : entry.currentAmount();
    }

    public boolean isCompleted(String goalId) {
        GoalProgress entry = progress.get(goalId);
        return entry != null && entry.completed();
    }

    /** Sets a goal's progress, floored at 0; a value below the amount makes the goal incomplete again. */
    public void setProgress(String goalId, long value) {
        GoalDefinition goal = config.findGoal(goalId);
        if (goal != null) {
            update(goal, Math.max(0L, value));
        }
    }

    /**
     * Adds to every incomplete goal of the type that targets the material or entity type, while a
     * season is active.
     */
    public void addProgress(GoalDefinition.GoalType type, Object target, long amount) {
        // Play outside a season never counts, but setProgress still works then.
        if (!seasonManager.isActive()) {
            return;
        }
        for (GoalDefinition goal : config.getGoals()) {
            // A completed goal stops counting. With amount 3, a fourth break leaves it at 3/3. The
            // target is a material or an entity type, so it can match only one of the two sets.
            if (goal.type() == type && !isCompleted(goal.id())
                    && (goal.materials().contains(target) || goal.entities().contains(target))) {
                update(goal, getProgress(goal.id()) + amount);
            }
        }
    }

    private void update(GoalDefinition goal, long amount) {
        GoalProgress before = progress.get(goal.id());
        boolean wasCompleted = before != null && before.completed();
        // With amount 3, progress 3 completes the goal and 2 does not.
        boolean completed = amount >= goal.amount();
        // A goal keeps the time it first completed; completed_epoch is 0 while it is not complete.
        long completedEpoch = !completed ? 0L
                : wasCompleted ? before.completedEpoch() : Instant.now().getEpochSecond();
        // A new record replaces the old one, so a concurrent flush reads a whole, consistent
        // triple.
        progress.put(goal.id(), new GoalProgress(amount, completed, completedEpoch));
        // Marked after the put, so a flush that sees the mark also sees this value or a newer one.
        dirty.add(goal.id());
        // Announced only on the change to complete. Setting a goal below its amount and back above
        // announces it again.
        if (completed && !wasCompleted) {
            announce(goal);
        }
    }

    private void announce(GoalDefinition goal) {
        Title title = Title.title(
                config.text(config.getGoalCompleteTitle().replace("{goal}", goal.display())),
                config.text(config.getGoalCompleteSubtitle().replace("{goal}", goal.display())));
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            player.showTitle(title);
        }
        if (goal.onCompleteBroadcast() != null) {
            plugin.getServer().broadcast(config.prefixed(goal.onCompleteBroadcast()));
        }
    }

    /**
     * Queues a write of each goal changed since the last flush. Synchronized so that the final
     * flush in onDisable waits for a timed flush still running, whose writes then land before the
     * database closes.
     */
    public synchronized void flush() {
        // The concurrent key set allows removing while iterating.
        for (String goalId : dirty) {
            // Unmarked before the read, so a change made meanwhile is written now or next time.
            dirty.remove(goalId);
            GoalProgress entry = progress.get(goalId);
            if (entry != null) {
                // Captures the immutable record read now, so a later change cannot alter this
                // write.
                database.async(() -> database.saveGoalProgress(goalId, entry.currentAmount(),
                        entry.completed(), entry.completedEpoch()));
            }
        }
    }
}
