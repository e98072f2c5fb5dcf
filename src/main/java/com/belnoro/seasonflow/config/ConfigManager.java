/*
 * Reads the plugin's config.yml into typed fields and turns its stage and goal lists into
 * StageDefinition and GoalDefinition records. Each call to load re-reads the file from disk and
 * replaces every field, so callers must call it before using the getters and again after the file
 * changes. Entries that fail validation are dropped one at a time with a logged warning, so one
 * bad stage or goal never stops the rest from loading. The helpers text and prefixed turn
 * ampersand colour codes into Adventure components, and findGoal and findStage look up the parsed
 * records by id.
 */
package com.belnoro.seasonflow.config;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Loads and exposes the settings, the stage schedule and the goals from
 * config.yml, and parses all time values in the format yyyy-MM-dd HH:mm.
 * Invalid stages and goals are logged as a warning and skipped instead of
 * keeping the whole load from failing.
 */
public final class ConfigManager {

    /**
     * Minute-precision pattern with no zone, so parseDate has to pick one; HH reads the hour on
     * the 24-hour clock.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    /**
     * Uses '&' as the code character, so codes such as &c written in config text become formatting
     * in the resulting component.
     */
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacyAmpersand();

    private final JavaPlugin plugin;

    // season
    private String seasonName;
    private boolean autoStart;
    /**
     * Boxed so that null can mean either that no start date was set or that the configured one
     * could not be parsed.
     */
    private Long startDateEpoch;
    private int durationDays;
    private int checkIntervalSeconds;

    // world
    private String worldName;
    private double initialBorderSize;
    private long borderTransitionSeconds;

    // content
    private List<StageDefinition> stages = Collections.emptyList();
    /**
     * Like stages, starts as an empty collection so getters called before the first load return an
     * empty list rather than null.
     */
    private List<GoalDefinition> goals = Collections.emptyList();
    /**
     * Holds trimmed, upper-cased names from locked-dimensions; unlike stage unlocks, these names
     * are not checked against NETHER or THE_END.
     */
    private Set<String> lockedDimensions = Collections.emptySet();

    // messages
    private String prefix;
    private String dimensionLockedMessage;
    private String goalCompleteTitle;
    private String goalCompleteSubtitle;

    // storage
    private String storageFile;
    private int flushIntervalSeconds;

    public ConfigManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /** Loads (or reloads) the configuration from disk. */
    public void load() {
        // reloadConfig must run before getConfig, otherwise getConfig hands back the copy already
        // held in memory and edits to the file would be missed on a reload.
        plugin.reloadConfig();
        FileConfiguration config = plugin.getConfig();

        this.seasonName = config.getString("season.name", "Season 1");
        this.autoStart = config.getBoolean("season.auto-start", true);
        // A missing or blank start-date becomes null silently; a malformed one becomes null after
        // parseDate logs a warning.
        this.startDateEpoch = parseDate(config.getString("season.start-date", ""));
        // A configured 0 or negative value is raised to 1, e.g. duration-days: -5 gives 1; the
        // check interval below is clamped the same way.
        this.durationDays = Math.max(1, config.getInt("season.duration-days", 60));
        this.checkIntervalSeconds = Math.max(1, config.getInt("season.check-interval-seconds", 5));

        this.worldName = config.getString("world.name", "world");
        this.initialBorderSize = config.getDouble("world.border.initial-size", 2000.0D);
        this.borderTransitionSeconds = Math.max(0L, config.getLong("world.border.transition-seconds", 60L));

        this.stages = parseStages(config.getMapList("stages"));
        this.goals = parseGoals(config.getMapList("goals"));
        // A LinkedHashSet keeps config order and collapses entries that match after normalising,
        // so " nether" and "NETHER" give the single entry "NETHER".
        Set<String> locked = new LinkedHashSet<>();
        for (String dim : config.getStringList("locked-dimensions")) {
            locked.add(dim.trim().toUpperCase(Locale.ROOT));
        }
        this.lockedDimensions = locked;

        this.prefix = config.getString("messages.prefix", "&8[&6SeasonFlow&8] ");
        this.dimensionLockedMessage = config.getString("messages.dimension-locked",
                "&cThis dimension is still locked. It will open as the season progresses!");
        this.goalCompleteTitle = config.getString("messages.goal-complete-title", "&b&lGOAL COMPLETE");
        this.goalCompleteSubtitle = config.getString("messages.goal-complete-subtitle", "&e{goal}");

        this.storageFile = config.getString("storage.file", "seasonflow.db");
        // A flush interval under 5 seconds, such as 1, is raised to 5; negative border transition
        // times above likewise become 0.
        this.flushIntervalSeconds = Math.max(5, config.getInt("storage.flush-interval-seconds", 30));
    }

    /** Parses a yyyy-MM-dd HH:mm string into an epoch second, or null on an invalid/empty value. */
    private Long parseDate(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            LocalDateTime time = LocalDateTime.parse(raw.trim(), DATE_FORMAT);
            // The wall-clock time is read in the JVM's default zone, so the same string yields
            // different epoch seconds on hosts set to different zones.
            return time.atZone(ZoneId.systemDefault()).toEpochSecond();
        } catch (DateTimeParseException e) {
            plugin.getLogger().warning("Invalid date '" + raw + "', expected format yyyy-MM-dd HH:mm. Ignoring.");
            return null;
        }
    }

    private List<StageDefinition> parseStages(List<Map<?, ?>> raw) {
        List<StageDefinition> result = new ArrayList<>();
        Set<String> seenIds = new HashSet<>();
        for (Map<?, ?> entry : raw) {
            String id = str(entry.get("id"));
            // seenIds.add returns false for an id already taken, so the first stage with a given
            // id wins and later ones are skipped; ids compare case-sensitively here.
            if (id == null || !seenIds.add(id)) {
                plugin.getLogger().warning("Skipping stage with missing or duplicate id: " + entry);
                continue;
            }
            // A trigger that is missing or is not a map, such as a plain string, is handled the
            // same way and the stage is skipped.
            Map<?, ?> trigger = entry.get("trigger") instanceof Map<?, ?> m ? m : null;
            if (trigger == null) {
                plugin.getLogger().warning("Stage '" + id + "' has no trigger section, skipping.");
                continue;
            }
            String typeRaw = str(trigger.get("type"));
            StageDefinition.TriggerType type;
            try {
                // A missing type makes String.valueOf return "null", which upper-cases to "NULL",
                // matches no constant and lands in the catch, so a stage without a type is skipped
                // like an unknown one.
                type = StageDefinition.TriggerType.valueOf(String.valueOf(typeRaw).toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Stage '" + id + "' has unknown trigger type '" + typeRaw + "', skipping.");
                continue;
            }
            Object value = trigger.get("value");
            int dayValue = 0;
            Long dateEpoch = null;
            String goalId = null;
            // The continue statements inside these cases continue the outer for loop, skipping the
            // whole stage, not just leaving the switch. Only the field for the chosen trigger type
            // is set; the other two keep 0 or null.
            switch (type) {
                case DAY -> {
                    if (value instanceof Number n) {
                        // intValue truncates, so a day value of 3.7 becomes 3; there is no range
                        // check, so 0 and negative days are accepted.
                        dayValue = n.intValue();
                    } else {
                        try {
                            // Covers quoted numbers such as "10"; a missing value turns into the
                            // text "null", fails to parse here and skips the stage.
                            dayValue = Integer.parseInt(String.valueOf(value).trim());
                        } catch (NumberFormatException e) {
                            plugin.getLogger().warning("Stage '" + id + "' has invalid day value '" + value + "', skipping.");
                            continue;
                        }
                    }
                }
                case DATE -> {
                    // parseDate logs its own warning for a malformed date, so such a stage
                    // produces two warnings, while a blank value produces only the one below.
                    dateEpoch = parseDate(str(value));
                    if (dateEpoch == null) {
                        plugin.getLogger().warning("Stage '" + id + "' has invalid date value, skipping.");
                        continue;
                    }
                }
                case GOAL -> {
                    // The goal id is stored as written and is not checked against the parsed goal
                    // list.
                    goalId = str(value);
                    if (goalId == null) {
                        plugin.getLogger().warning("Stage '" + id + "' has no goal id value, skipping.");
                        continue;
                    }
                }
            }
            Double borderSize = null;
            String dimension = null;
            String broadcast = null;
            // The unlocks section is optional; without it, or when it is not a map, the stage
            // still loads with no border size, dimension or broadcast.
            if (entry.get("unlocks") instanceof Map<?, ?> unlocks) {
                // Only a YAML number is accepted; a quoted value such as "500" leaves the border
                // size null without a warning.
                if (unlocks.get("border-size") instanceof Number n) {
                    borderSize = n.doubleValue();
                }
                String dimRaw = str(unlocks.get("dimension"));
                if (dimRaw != null) {
                    dimension = dimRaw.toUpperCase(Locale.ROOT);
                    // Only these two names survive; an unknown dimension is dropped but the stage
                    // itself is kept.
                    if (!dimension.equals("NETHER") && !dimension.equals("THE_END")) {
                        plugin.getLogger().warning("Stage '" + id + "' unlocks unknown dimension '" + dimRaw + "', ignoring it.");
                        dimension = null;
                    }
                }
                broadcast = str(unlocks.get("broadcast"));
            }
            result.add(new StageDefinition(id, type, dayValue, dateEpoch, goalId, borderSize, dimension, broadcast));
        }
        return result;
    }

    private List<GoalDefinition> parseGoals(List<Map<?, ?>> raw) {
        List<GoalDefinition> result = new ArrayList<>();
        Set<String> seenIds = new HashSet<>();
        for (Map<?, ?> entry : raw) {
            String id = str(entry.get("id"));
            // Same first-wins rule as for stages: a repeated goal id keeps the earlier entry.
            if (id == null || !seenIds.add(id)) {
                plugin.getLogger().warning("Skipping goal with missing or duplicate id: " + entry);
                continue;
            }
            String typeRaw = str(entry.get("type"));
            GoalDefinition.GoalType type;
            try {
                // As with stage triggers, a missing type becomes "NULL" and is rejected.
                type = GoalDefinition.GoalType.valueOf(String.valueOf(typeRaw).toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Goal '" + id + "' has unknown type '" + typeRaw + "', skipping.");
                continue;
            }
            // amount must be a YAML number above zero; a quoted "10", a missing amount or 0 all
            // give 0 and skip the goal, and a fractional 2.9 is truncated to 2.
            long amount = entry.get("amount") instanceof Number n ? n.longValue() : 0L;
            if (amount <= 0L) {
                plugin.getLogger().warning("Goal '" + id + "' has invalid amount, skipping.");
                continue;
            }

            // one or more target ids, either as a single value or as a list
            List<String> targets = new ArrayList<>();
            // target-material is read first, so when both keys are present target-entity is
            // ignored whatever the goal type.
            Object targetRaw = entry.get("target-material");
            if (targetRaw == null) {
                targetRaw = entry.get("target-entity");
            }
            // A list keeps each non-blank element; a single value, including a number, becomes a
            // one-element list through str.
            if (targetRaw instanceof List<?> list) {
                for (Object o : list) {
                    String s = str(o);
                    if (s != null) {
                        targets.add(s);
                    }
                }
            } else {
                String s = str(targetRaw);
                if (s != null) {
                    targets.add(s);
                }
            }

            // resolve the ids to materials or entity types; an invalid id is ignored with a warning
            Set<Material> materials = new HashSet<>();
            Set<EntityType> entities = new HashSet<>();
            for (String target : targets) {
                // The goal type alone picks the lookup: ENTITY_KILL fills only entities, every
                // other type fills only materials, so a name valid for the other kind is rejected
                // with a warning.
                if (type == GoalDefinition.GoalType.ENTITY_KILL) {
                    try {
                        entities.add(EntityType.valueOf(target.trim().toUpperCase(Locale.ROOT)));
                    } catch (IllegalArgumentException e) {
                        plugin.getLogger().warning("Goal '" + id + "': unknown entity type '" + target + "', ignoring it.");
                    }
                } else {
                    Material material = Material.matchMaterial(target.trim());
                    if (material != null) {
                        materials.add(material);
                    } else {
                        plugin.getLogger().warning("Goal '" + id + "': unknown material '" + target + "', ignoring it.");
                    }
                }
            }
            // A goal survives if at least one target resolved, e.g. targets [STONE, NOT_A_BLOCK]
            // keep STONE and log one warning; the sets also collapse repeated targets.
            if (materials.isEmpty() && entities.isEmpty()) {
                plugin.getLogger().warning("Goal '" + id + "' has no valid targets, skipping.");
                continue;
            }

            String display = str(entry.get("display"));
            String broadcast = str(entry.get("on-complete-broadcast"));
            // A missing or blank display falls back to the id, so display is never null in the
            // record.
            result.add(new GoalDefinition(id, display != null ? display : id, type, materials, entities, amount, broadcast));
        }
        return result;
    }

    /**
     * Returns the trimmed text of any value, or null when the value is null or blank; a YAML
     * number 7 becomes "7", so numeric ids and names are accepted as strings.
     */
    private static String str(Object o) {
        if (o == null) {
            return null;
        }
        String s = String.valueOf(o).trim();
        return s.isEmpty() ? null : s;
    }

    /** Parses a legacy color code string into an Adventure component. */
    public Component text(String legacy) {
        // A null argument yields an empty component instead of failing.
        return LEGACY.deserialize(legacy == null ? "" : legacy);
    }

    /** Convenience helper that prepends the chat prefix. */
    public Component prefixed(String legacy) {
        // The prefix is joined before parsing, so formatting codes at the end of the prefix apply
        // to message text that sets none of its own.
        return LEGACY.deserialize(prefix + (legacy == null ? "" : legacy));
    }

    // season getters
    public String getSeasonName() { return seasonName; }
    public boolean isAutoStart() { return autoStart; }
    /**
     * Null when no valid start date was configured.
     */
    public Long getStartDateEpoch() { return startDateEpoch; }
    public int getDurationDays() { return durationDays; }
    public int getCheckIntervalSeconds() { return checkIntervalSeconds; }

    // world getters
    public String getWorldName() { return worldName; }
    public double getInitialBorderSize() { return initialBorderSize; }
    public long getBorderTransitionSeconds() { return borderTransitionSeconds; }

    // content getters
    public List<StageDefinition> getStages() { return stages; }
    /**
     * Returns the list built by the last load itself; a later load assigns a new list instead of
     * changing this one.
     */
    public List<GoalDefinition> getGoals() { return goals; }
    /**
     * Scans goals in config order comparing ids ignoring case and returns the first match, or
     * null; a null id matches nothing because equalsIgnoreCase(null) is false.
     */
    public GoalDefinition findGoal(String id) {
        for (GoalDefinition goal : goals) {
            if (goal.id().equalsIgnoreCase(id)) {
                return goal;
            }
        }
        return null;
    }
    /**
     * Same case-insensitive first-match lookup as findGoal, over the stages.
     */
    public StageDefinition findStage(String id) {
        for (StageDefinition stage : stages) {
            if (stage.id().equalsIgnoreCase(id)) {
                return stage;
            }
        }
        return null;
    }
    /**
     * Names are already upper-case, so a contains check needs an upper-case argument such as
     * "NETHER".
     */
    public Set<String> getLockedDimensions() { return lockedDimensions; }

    // message getters
    public String getDimensionLockedMessage() { return dimensionLockedMessage; }
    public String getGoalCompleteTitle() { return goalCompleteTitle; }
    public String getGoalCompleteSubtitle() { return goalCompleteSubtitle; }

    // storage getters
    public String getStorageFile() { return storageFile; }
    public int getFlushIntervalSeconds() { return flushIntervalSeconds; }
}
