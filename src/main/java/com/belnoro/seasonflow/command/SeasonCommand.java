/*
 * Handles the /season command and its tab completion. Every subcommand needs seasonflow.use.
 * reload, start, stop, advance and setprogress also pass through requireAdmin, which checks
 * seasonflow.admin. The summary, goals and timeline views build chat lines from ConfigManager
 * settings and the live state held by SeasonManager, GoalManager and DimensionLockManager. The
 * admin actions hand their changes to those managers and report the result. Each message is a
 * string with & formatting codes, passed through config.text or config.prefixed.
 */
package com.belnoro.seasonflow.command;

import com.belnoro.seasonflow.config.ConfigManager;
import com.belnoro.seasonflow.config.GoalDefinition;
import com.belnoro.seasonflow.config.StageDefinition;
import com.belnoro.seasonflow.dimension.DimensionLockManager;
import com.belnoro.seasonflow.goal.GoalManager;
import com.belnoro.seasonflow.season.SeasonManager;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;

public final class SeasonCommand implements TabExecutor {

    /**
     * Dates are printed to the minute in the server's default time zone.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
            .withZone(ZoneId.systemDefault());

    private final ConfigManager config;
    private final SeasonManager seasonManager;
    private final GoalManager goalManager;
    private final DimensionLockManager dimensionLockManager;

    public SeasonCommand(ConfigManager config, SeasonManager seasonManager,
                         GoalManager goalManager, DimensionLockManager dimensionLockManager) {
        this.config = config;
        this.seasonManager = seasonManager;
        this.goalManager = goalManager;
        this.dimensionLockManager = dimensionLockManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("seasonflow.use")) {
            sender.sendMessage(config.prefixed("&cYou do not have permission to use this command."));
            return true;
        }

        // Subcommands match case-insensitively. With no arguments the value is "", which shows the
        // summary. Arguments beyond those a handler reads are ignored.
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "" -> sendSummary(sender);
            case "goals" -> sendGoals(sender);
            case "timeline" -> sendTimeline(sender);
            // The lambda delays the action until requireAdmin has checked the permission.
            case "reload" -> requireAdmin(sender, () -> reload(sender));
            case "start" -> requireAdmin(sender, () -> start(sender));
            case "stop" -> requireAdmin(sender, () -> stop(sender));
            case "advance" -> requireAdmin(sender, () -> advance(sender, args));
            case "setprogress" -> requireAdmin(sender, () -> setProgress(sender, args));
            default -> sender.sendMessage(config.prefixed(
                    "&cUnknown subcommand. Use: /season [goals|timeline|reload|start|stop|advance|setprogress]"));
        }
        // This always returns true, so Bukkit never prints the usage text; each error is reported
        // in its own message.
        return true;
    }

    private void requireAdmin(CommandSender sender, Runnable action) {
        if (!sender.hasPermission("seasonflow.admin")) {
            sender.sendMessage(config.prefixed("&cYou do not have permission to use this command."));
            return;
        }
        action.run();
    }

    private void sendSummary(CommandSender sender) {
        sender.sendMessage(config.text("&6&l" + config.getSeasonName()));
        // When no season is active, the start time is shown only if auto-start is on and the start
        // date lies in the future. A past or missing date gives the plain message.
        if (!seasonManager.isActive()) {
            Long startDate = config.getStartDateEpoch();
            if (config.isAutoStart() && startDate != null && startDate > Instant.now().getEpochSecond()) {
                sender.sendMessage(config.text("&7No active season. Scheduled to start at &e"
                        + DATE_FORMAT.format(Instant.ofEpochSecond(startDate)) + "&7."));
            } else {
                sender.sendMessage(config.text("&7No active season right now."));
            }
            return;
        }

        sender.sendMessage(config.text("&7Day &e" + seasonManager.currentDay()
                + "&7 of &e" + config.getDurationDays()
                + "&7 | Ends: &e" + DATE_FORMAT.format(Instant.ofEpochSecond(seasonManager.endEpoch()))));

        String stage = seasonManager.getCurrentStageId();
        sender.sendMessage(config.text("&7Current stage: &e" + (stage == null ? "none yet" : stage)));

        // Only dimensions listed in the config are checked, so a lock that is not in that list is
        // never shown here.
        List<String> locked = new ArrayList<>();
        for (String dim : config.getLockedDimensions()) {
            if (dimensionLockManager.isLocked(dim)) {
                locked.add(dim);
            }
        }
        sender.sendMessage(config.text("&7Locked dimensions: &c"
                + (locked.isEmpty() ? "none" : String.join(", ", locked))));

        sender.sendMessage(config.text("&8Try &7/season goals &8and &7/season timeline"));
    }

    private void sendGoals(CommandSender sender) {
        List<GoalDefinition> goals = config.getGoals();
        if (goals.isEmpty()) {
            sender.sendMessage(config.prefixed("&7No goals are configured."));
            return;
        }
        sender.sendMessage(config.text("&6&lCommunity Goals"));
        for (GoalDefinition goal : goals) {
            // Progress is capped at the target for display: 150 against a target of 100 shows as
            // 100/100.
            long current = Math.min(goalManager.getProgress(goal.id()), goal.amount());
            // A zero target counts as 100% and avoids dividing by zero. For example, 37 of 200
            // gives 18.5.
            double percent = goal.amount() == 0 ? 100.0 : current * 100.0 / goal.amount();
            // The tick mark follows the completed flag, not the percentage.
            String status = goalManager.isCompleted(goal.id()) ? "&a\u2714 " : "&e";
            sender.sendMessage(config.text(status + goal.display() + " &7[" + goal.type() + "] &b"
                    + current + "&7/&b" + goal.amount() + " &7(" + String.format(Locale.ROOT, "%.1f", percent)
                    + "%) " + progressBar(percent)));
        }
    }

    private String progressBar(double percent) {
        // Rounds to the nearest tenth: 18.5% gives 1.85, which rounds to 2 filled marks and 8
        // empty ones. For percentages from 0 to 100 the two parts always add up to ten.
        int filled = (int) Math.round(percent / 10.0);
        return "&8[&a" + "|".repeat(filled) + "&7" + "|".repeat(10 - filled) + "&8]";
    }

    private void sendTimeline(CommandSender sender) {
        List<StageDefinition> stages = config.getStages();
        if (stages.isEmpty()) {
            sender.sendMessage(config.prefixed("&7No stages are configured."));
            return;
        }
        sender.sendMessage(config.text("&6&lSeason Timeline"));
        for (StageDefinition stage : stages) {
            boolean done = seasonManager.isStageActivated(stage.id());
            // The switch expression must cover every trigger type, and it reads only the field
            // that matches the type.
            String trigger = switch (stage.triggerType()) {
                case DAY -> "day " + stage.dayValue();
                case DATE -> DATE_FORMAT.format(Instant.ofEpochSecond(stage.dateEpoch()));
                case GOAL -> "goal '" + stage.goalId() + "'";
            };
            List<String> unlocks = new ArrayList<>();
            // The border size is cut to a whole number by intValue, so 1500.7 prints as 1500.
            if (stage.borderSize() != null) {
                unlocks.add("border " + stage.borderSize().intValue());
            }
            if (stage.dimension() != null) {
                unlocks.add("opens " + stage.dimension());
            }
            sender.sendMessage(config.text((done ? "&a\u2714 " : "&7\u2022 ") + "&e" + stage.id()
                    + " &7(" + trigger + ")" + (unlocks.isEmpty() ? "" : " &8- &7"
                    + String.join(", ", unlocks))));
        }
    }

    private void reload(CommandSender sender) {
        // The config is reloaded before syncDefinitions, so the goal manager works from the newly
        // read goal list.
        config.load();
        goalManager.syncDefinitions();
        sender.sendMessage(config.prefixed("&aConfiguration reloaded."));
    }

    private void start(CommandSender sender) {
        if (seasonManager.isActive()) {
            sender.sendMessage(config.prefixed("&cA season is already active."));
            return;
        }
        // The season starts from the current time, whatever start date is configured.
        seasonManager.startSeason(Instant.now().getEpochSecond());
        sender.sendMessage(config.prefixed("&aSeason started."));
    }

    private void stop(CommandSender sender) {
        if (!seasonManager.isActive()) {
            sender.sendMessage(config.prefixed("&cThere is no active season."));
            return;
        }
        seasonManager.endSeason();
        sender.sendMessage(config.prefixed("&aSeason stopped."));
    }

    private void advance(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(config.prefixed("&cUsage: /season advance <stageId>"));
            return;
        }
        StageDefinition stage = config.findStage(args[1]);
        if (stage == null) {
            sender.sendMessage(config.prefixed("&cUnknown stage: " + args[1]));
            return;
        }
        // activateStage returns false when the stage was already active, and that case gets its
        // own message.
        if (seasonManager.activateStage(stage)) {
            sender.sendMessage(config.prefixed("&aStage &e" + stage.id() + "&a activated."));
        } else {
            sender.sendMessage(config.prefixed("&cStage &e" + stage.id() + "&c was already activated."));
        }
    }

    private void setProgress(CommandSender sender, String[] args) {
        if (args.length < 3) {
            sender.sendMessage(config.prefixed("&cUsage: /season setprogress <goalId> <amount>"));
            return;
        }
        GoalDefinition goal = config.findGoal(args[1]);
        if (goal == null) {
            sender.sendMessage(config.prefixed("&cUnknown goal: " + args[1]));
            return;
        }
        long value;
        try {
            // Any long is accepted, including negative values or values above the goal's target;
            // no range check is made here.
            value = Long.parseLong(args[2]);
        } catch (NumberFormatException exception) {
            sender.sendMessage(config.prefixed("&cInvalid number: " + args[2]));
            return;
        }
        goalManager.setProgress(goal.id(), value);
        sender.sendMessage(config.prefixed("&aProgress of &e" + goal.id() + "&a set to &e" + value + "&a."));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        List<String> options = new ArrayList<>();
        // For the first argument, only admins are offered the admin subcommands.
        if (args.length == 1) {
            options.add("goals");
            options.add("timeline");
            if (sender.hasPermission("seasonflow.admin")) {
                options.add("reload");
                options.add("start");
                options.add("stop");
                options.add("advance");
                options.add("setprogress");
            }
        } else if (args.length == 2 && sender.hasPermission("seasonflow.admin")) {
            if (args[0].equalsIgnoreCase("advance")) {
                for (StageDefinition stage : config.getStages()) {
                    options.add(stage.id());
                }
            } else if (args[0].equalsIgnoreCase("setprogress")) {
                for (GoalDefinition goal : config.getGoals()) {
                    options.add(goal.id());
                }
            }
        }
        // Options are kept when they start with the word being typed, ignoring case, so "GO"
        // matches "goals". From the third argument on the list is empty.
        String current = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        return options.stream().filter(option -> option.toLowerCase(Locale.ROOT).startsWith(current)).toList();
    }
}
