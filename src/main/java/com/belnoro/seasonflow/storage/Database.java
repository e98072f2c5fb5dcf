/*
 * Keeps a plugin's season data in one SQLite file inside the plugin's data folder. It uses four
 * tables: a single-row season state, per-goal progress, a set of unlocked dimension names, and
 * stage activation times. init must run first, because it opens the one shared connection, creates
 * any missing tables and starts the background executor. Load methods read whole tables into
 * records, maps or sets, while save and add methods upsert or insert-if-absent. Callers can wrap
 * writes in async so they run one at a time, in submission order, on one thread, and close drains
 * that queue before closing the connection.
 */
package com.belnoro.seasonflow.storage;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Thin SQLite wrapper for the plugin's season data.
 *
 * <p>Uses a single {@link Connection} in WAL mode; {@link #async(SqlAction)} runs
 * actions on a single-threaded executor.
 */
public final class Database {

    private final JavaPlugin plugin;
    /**
     * One connection serves every query, whether it runs on a caller's thread or on the executor
     * thread; it is null until init reaches the connect step.
     */
    private Connection connection;
    /**
     * A single worker thread means queued actions never overlap and run in the order they were
     * submitted; it stays null until init completes, which async checks.
     */
    private ExecutorService executor;

    public Database(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /** Opens the connection, configures WAL journaling, and creates the schema if missing. */
    public void init(String fileName) throws SQLException {
        try {
            // Registers the SQLite driver with DriverManager; if the class is absent, the failure
            // is ignored here and shows up instead as an SQLException from getConnection.
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException ignored) {
        }

        File folder = plugin.getDataFolder();
        // The exists check comes first because mkdirs returns false when the folder is already
        // there.
        if (!folder.exists() && !folder.mkdirs()) {
            throw new SQLException("Could not create plugin data folder " + folder);
        }

        this.connection = DriverManager.getConnection("jdbc:sqlite:" + new File(folder, fileName).getAbsolutePath());

        try (Statement st = connection.createStatement()) {
            st.execute("PRAGMA journal_mode=WAL");
            // CHECK (id = 1) limits this table to one row, matching the fixed id that
            // loadSeasonState reads and saveSeasonState writes.
            st.execute("""
                    CREATE TABLE IF NOT EXISTS season_state (
                        id INTEGER PRIMARY KEY CHECK (id = 1),
                        season_name TEXT NOT NULL,
                        start_epoch INTEGER NOT NULL,
                        duration_days INTEGER NOT NULL,
                        current_stage_id TEXT,
                        active INTEGER NOT NULL
                    )""");
            st.execute("""
                    CREATE TABLE IF NOT EXISTS goal_progress (
                        goal_id TEXT PRIMARY KEY,
                        current_amount INTEGER NOT NULL DEFAULT 0,
                        completed INTEGER NOT NULL DEFAULT 0,
                        completed_epoch INTEGER
                    )""");
            st.execute("""
                    CREATE TABLE IF NOT EXISTS unlocked_dimensions (dimension TEXT PRIMARY KEY)""");
            st.execute("""
                    CREATE TABLE IF NOT EXISTS stage_history (
                        stage_id TEXT PRIMARY KEY,
                        activated_epoch INTEGER NOT NULL
                    )""");
        }

        // The executor is created last, so if any earlier step throws, executor stays null and
        // async falls back to running actions directly.
        this.executor = Executors.newSingleThreadExecutor(r -> new Thread(r, "SeasonFlow-DB"));
    }

    /** A SQL action that can throw, for use inside a lambda passed to {@link #async(SqlAction)}. */
    @FunctionalInterface
    public interface SqlAction {
        void run() throws SQLException;
    }

    /**
     * Runs the given action on the database executor, or directly on the calling
     * thread if the executor is not running. Errors are logged, never thrown.
     */
    public void async(SqlAction action) {
        // Before init or after close, the action runs on the calling thread instead, since execute
        // on a shut-down executor would reject it.
        if (executor == null || executor.isShutdown()) {
            runLogged(action);
            return;
        }
        executor.execute(() -> runLogged(action));
    }

    private void runLogged(SqlAction action) {
        try {
            action.run();
        } catch (SQLException e) {
            // Only SQLException is caught and logged; an unchecked exception from the action is
            // not caught here.
            plugin.getLogger().log(Level.SEVERE, "Database write failed", e);
        }
    }

    // ---------------------------------------------------------------- season

    public SeasonState loadSeasonState() throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT season_name, start_epoch, duration_days, current_stage_id, active FROM season_state WHERE id = 1");
             ResultSet rs = ps.executeQuery()) {
            // No row exists until the first save, so callers get null on a fresh database.
            if (!rs.next()) {
                return null;
            }
            return new SeasonState(
                    rs.getString("season_name"),
                    rs.getLong("start_epoch"),
                    rs.getInt("duration_days"),
                    rs.getString("current_stage_id"),
                    rs.getInt("active") != 0
            );
        }
    }

    public void saveSeasonState(SeasonState state) throws SQLException {
        // The upsert always targets id 1 and overwrites every column, so repeated saves keep
        // exactly one row holding the latest values.
        try (PreparedStatement ps = connection.prepareStatement("""
                INSERT INTO season_state (id, season_name, start_epoch, duration_days, current_stage_id, active)
                VALUES (1, ?, ?, ?, ?, ?)
                ON CONFLICT(id) DO UPDATE SET
                    season_name = excluded.season_name,
                    start_epoch = excluded.start_epoch,
                    duration_days = excluded.duration_days,
                    current_stage_id = excluded.current_stage_id,
                    active = excluded.active""")) {
            ps.setString(1, state.seasonName());
            ps.setLong(2, state.startEpoch());
            ps.setInt(3, state.durationDays());
            // currentStageId may be null, which the nullable column accepts.
            ps.setString(4, state.currentStageId());
            ps.setInt(5, state.active() ? 1 : 0);
            ps.executeUpdate();
        }
    }

    // ---------------------------------------------------------------- goals

    public Map<String, GoalProgress> loadGoalProgress() throws SQLException {
        // An empty table yields an empty map, not null.
        Map<String, GoalProgress> result = new HashMap<>();
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT goal_id, current_amount, completed, completed_epoch FROM goal_progress");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                result.put(rs.getString("goal_id"), new GoalProgress(
                        rs.getLong("current_amount"),
                        rs.getInt("completed") != 0,
                        rs.getLong("completed_epoch")
                ));
            }
        }
        return result;
    }

    public void saveGoalProgress(String goalId, long amount, boolean completed, long completedEpoch) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement("""
                INSERT INTO goal_progress (goal_id, current_amount, completed, completed_epoch)
                VALUES (?, ?, ?, ?)
                ON CONFLICT(goal_id) DO UPDATE SET
                    current_amount = excluded.current_amount,
                    completed = excluded.completed,
                    completed_epoch = excluded.completed_epoch""")) {
            ps.setString(1, goalId);
            ps.setLong(2, amount);
            ps.setInt(3, completed ? 1 : 0);
            // A value is always written here, never NULL, so passing 0 reads back the same as an
            // unset time.
            ps.setLong(4, completedEpoch);
            ps.executeUpdate();
        }
    }

    // ----------------------------------------- dimensions & stage history

    public Set<String> loadUnlockedDimensions() throws SQLException {
        Set<String> result = new HashSet<>();
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT dimension FROM unlocked_dimensions");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                result.add(rs.getString("dimension"));
            }
        }
        return result;
    }

    public void addUnlockedDimension(String dimension) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(
                "INSERT OR IGNORE INTO unlocked_dimensions (dimension) VALUES (?)")) {
            ps.setString(1, dimension);
            ps.executeUpdate();
        }
    }

    public Map<String, Long> loadStageHistory() throws SQLException {
        Map<String, Long> result = new HashMap<>();
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT stage_id, activated_epoch FROM stage_history");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                // Each stage_id is a primary key, so every map entry corresponds to exactly one
                // row.
                result.put(rs.getString("stage_id"), rs.getLong("activated_epoch"));
            }
        }
        return result;
    }

    public void addStageHistory(String stageId, long activatedEpoch) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(
                "INSERT OR IGNORE INTO stage_history (stage_id, activated_epoch) VALUES (?, ?)")) {
            ps.setString(1, stageId);
            ps.setLong(2, activatedEpoch);
            ps.executeUpdate();
        }
    }

    // ------------------------------------------------------------- shutdown

    /** Drains the write queue and closes the connection. Blocks briefly so pending writes land. */
    public void close() {
        if (executor != null) {
            // Shutdown stops new submissions but lets queued writes finish; any async call from
            // here on runs on the caller's thread.
            executor.shutdown();
            try {
                // Waits at most 10 seconds; if tasks are still pending, only a warning is logged
                // and the connection below is closed anyway.
                if (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
                    plugin.getLogger().warning("Database executor did not drain within 10 seconds.");
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller can still see it, and closing
                // continues.
                Thread.currentThread().interrupt();
            }
        }
        if (connection != null) {
            try {
                // The connection is closed only after the executor wait, so writes that finished
                // in time have already used it.
                connection.close();
            } catch (SQLException e) {
                plugin.getLogger().log(Level.WARNING, "Failed to close the database connection", e);
            }
        }
    }
}
