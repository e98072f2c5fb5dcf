// Stand-in for the Paper server, not the real one: just enough of a server to load SeasonFlow and play it from a console.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for the Paper server. It loads the plug-in that plugin.yml names from the class path,
 * with its data folder under plugins/ in the given directory, and plays the server's part from
 * console lines: commands as the console or as a player, and the events that players cause. Every
 * message, broadcast, title and world border change is printed as plain text.
 */
public final class ConsoleServer implements Server, PluginManager, BukkitScheduler {

    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();
    /**
     * A Paper tick lasts longer when the server lags. Here every tick is a fixed 50 ms of
     * wall-clock time, so task timing never stretches under load.
     */
    private static final long MILLIS_PER_TICK = 50L;
    private static final Pattern AS_PLAYER = Pattern.compile("as\\s+(\\S+)\\s+(.*)");
    private static final String LINES = "season [args], tab season [args], as <player> <line>, break <player> <MATERIAL>,"
            + " kill <player> <ENTITY_TYPE>, craft <player> <MATERIAL> <amount>, portal <player> <NETHER|THE_END>, stop";

    private final File directory;
    private final PrintStream out;
    // Console lines, events and synchronous tasks all run here one at a time, as on the main
    // thread of a real server.
    private final ScheduledExecutorService serverThread = Executors.newSingleThreadScheduledExecutor(
            runnable -> daemon(runnable, "Server thread"));
    private final ScheduledExecutorService asyncThread = Executors.newSingleThreadScheduledExecutor(
            runnable -> daemon(runnable, "Scheduler thread"));
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, OnlinePlayer> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Set<String> defaultPermissions = new HashSet<>();
    private final List<Listener> listeners = new ArrayList<>();
    private final Sender console = new Sender("CONSOLE");
    private JavaPlugin plugin;
    private boolean enabled;

    public ConsoleServer(File directory, PrintStream out) {
        this.directory = directory;
        this.out = out;
        for (World world : List.of(new StandInWorld("world", World.Environment.NORMAL),
                new StandInWorld("world_nether", World.Environment.NETHER),
                new StandInWorld("world_the_end", World.Environment.THE_END))) {
            worlds.put(world.getName(), world);
        }
    }

    /** Starts the server in the working directory and reads console lines until stop. */
    public static void main(String[] args) throws IOException {
        ConsoleServer server = new ConsoleServer(new File("."), System.out);
        server.start();
        System.out.println("Stand-in server ready. Lines: " + LINES);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = input.readLine()) != null && !line.trim().equals("stop")) {
            server.dispatch(line);
        }
        server.stop();
    }

    /** Reads plugin.yml, creates the plug-in's main class and enables it. */
    public void start() {
        onServerThread(() -> {
            Map<?, ?> description;
            try (InputStream file = ConsoleServer.class.getResourceAsStream("/plugin.yml")) {
                description = new Yaml().load(file);
            }
            if (description.get("commands") instanceof Map<?, ?> declared) {
                declared.keySet().forEach(name -> commands.put(String.valueOf(name), new PluginCommand()));
            }
            // Players are not operators, so they hold only the permissions granted by default.
            if (description.get("permissions") instanceof Map<?, ?> declared) {
                declared.forEach((name, permission) -> {
                    if (permission instanceof Map<?, ?> entry && Boolean.TRUE.equals(entry.get("default"))) {
                        defaultPermissions.add(String.valueOf(name));
                    }
                });
            }
            String name = String.valueOf(description.get("name"));
            plugin = (JavaPlugin) Class.forName(String.valueOf(description.get("main")))
                    .getDeclaredConstructor().newInstance();
            plugin.init(this, new File(directory, "plugins/" + name), logger(name));
            enabled = true;
            plugin.onEnable();
        });
    }

    /** Disables the plug-in, if it is still enabled, and stops the server's threads. */
    public void stop() {
        onServerThread(() -> disablePlugin(plugin));
        serverThread.shutdown();
        asyncThread.shutdown();
    }

    /** Runs one console line on the server thread and waits until it is done. */
    public void dispatch(String line) {
        onServerThread(() -> handle(line));
    }

    private void handle(String line) {
        String rest = line.stripLeading();
        CommandSender sender = console;
        Matcher asPlayer = AS_PLAYER.matcher(rest);
        if (asPlayer.matches()) {
            sender = player(asPlayer.group(1));
            rest = asPlayer.group(2);
        }
        if (rest.isBlank()) {
            return;
        }
        if (rest.startsWith("tab ")) {
            // Split without trimming, so a line that ends in a space completes an empty word.
            String[] words = rest.substring(4).stripLeading().split(" ", -1);
            PluginCommand command = command(words[0]);
            if (command != null) {
                List<String> options = command.getTabCompleter().onTabComplete(sender, command, words[0],
                        Arrays.copyOfRange(words, 1, words.length));
                out.println("[tab] " + (options.isEmpty() ? "(none)" : String.join(" ", options)));
            }
            return;
        }
        String[] words = rest.trim().split("\\s+");
        switch (words[0]) {
            case "break" -> {
                Material material = Material.valueOf(words[2]);
                callEvent(new BlockBreakEvent(() -> material, player(words[1])));
            }
            case "kill" -> callEvent(new EntityDeathEvent(new Mob(EntityType.valueOf(words[2]), player(words[1]))));
            case "craft" -> {
                ItemStack result = new ItemStack(Material.valueOf(words[2]), Integer.parseInt(words[3]));
                callEvent(new CraftItemEvent(() -> result));
            }
            case "portal" -> portal(player(words[1]), World.Environment.valueOf(words[2]));
            default -> {
                PluginCommand command = command(words[0]);
                if (command != null) {
                    command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
                }
            }
        }
    }

    private PluginCommand command(String label) {
        PluginCommand command = commands.get(label);
        if (command == null) {
            out.println("Unknown line. Lines: " + LINES);
            return null;
        }
        if (!enabled) {
            out.println("The plug-in of /" + label + " is disabled.");
            return null;
        }
        return command;
    }

    private void portal(OnlinePlayer player, World.Environment environment) {
        World to = worlds.values().stream().filter(world -> world.getEnvironment() == environment).findFirst().orElseThrow();
        PlayerPortalEvent event = new PlayerPortalEvent(player, new Location(to));
        callEvent(event);
        out.println(player.name + (event.isCancelled() ? " was stopped at the portal to " : " went through the portal to ")
                + to.getName());
    }

    private OnlinePlayer player(String name) {
        return players.computeIfAbsent(name, OnlinePlayer::new);
    }

    // ---------------------------------------------------------------- Server

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name);
    }

    @Override
    public World getWorld(String name) {
        return worlds.get(name);
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return players.values();
    }

    @Override
    public int broadcast(Component message) {
        out.println("[broadcast] " + PLAIN.serialize(message));
        return players.size();
    }

    // --------------------------------------------------------- PluginManager

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        listeners.add(listener);
    }

    /** Calls each @EventHandler method whose parameter takes the event. */
    @Override
    public void callEvent(Event event) {
        for (Listener listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                EventHandler handler = method.getAnnotation(EventHandler.class);
                if (handler == null || method.getParameterCount() != 1 || !method.getParameterTypes()[0].isInstance(event)
                        || handler.ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
                    continue;
                }
                try {
                    method.invoke(listener, event);
                } catch (ReflectiveOperationException exception) {
                    throw new IllegalStateException("Could not pass " + event.getClass().getSimpleName(),
                            exception.getCause() != null ? exception.getCause() : exception);
                }
            }
        }
    }

    @Override
    public void disablePlugin(Plugin owner) {
        // The owner argument is ignored here and the one loaded plug-in is disabled. Unlike Paper,
        // this does not cancel the plug-in's scheduled tasks or remove its listeners, so timers
        // keep firing after onDisable.
        if (enabled) {
            enabled = false;
            plugin.onDisable();
        }
    }

    // ------------------------------------------------------- BukkitScheduler

    @Override
    public BukkitTask runTaskTimer(Plugin owner, Runnable task, long delay, long period) {
        return repeat(serverThread, task, delay, period);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin owner, Runnable task, long delay, long period) {
        return repeat(asyncThread, task, delay, period);
    }

    private BukkitTask repeat(ScheduledExecutorService thread, Runnable task, long delay, long period) {
        // A task that throws is reported and keeps its schedule, where the executor would drop it.
        ScheduledFuture<?> future = thread.scheduleAtFixedRate(() -> {
            try {
                task.run();
            } catch (RuntimeException exception) {
                out.println("Error in a scheduled task: " + exception);
            }
        }, delay * MILLIS_PER_TICK, period * MILLIS_PER_TICK, TimeUnit.MILLISECONDS);
        return () -> future.cancel(false);
    }

    // ------------------------------------------------------------- internals

    /** Work for the server thread that may throw. */
    private interface Action {
        void run() throws Exception;
    }

    private void onServerThread(Action action) {
        try {
            serverThread.submit(() -> {
                action.run();
                return null;
            }).get();
        } catch (ExecutionException exception) {
            out.println("Error: " + exception.getCause());
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }

    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                out.println("[" + name + "] " + record.getLevel() + ": " + record.getMessage()
                        + (record.getThrown() == null ? "" : " (" + record.getThrown() + ")"));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    private static Thread daemon(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        return thread;
    }

    /** The console, which holds every permission. */
    private class Sender implements CommandSender {

        final String name;

        Sender(String name) {
            this.name = name;
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public void sendMessage(Component message) {
            out.println("[to " + name + "] " + PLAIN.serialize(message));
        }
    }

    /** A player who is not an operator; joins the first time a line names them. */
    private final class OnlinePlayer extends Sender implements Player {

        OnlinePlayer(String name) {
            super(name);
        }

        @Override
        public boolean hasPermission(String permission) {
            return defaultPermissions.contains(permission);
        }

        @Override
        public void showTitle(Title title) {
            out.println("[title to " + name + "] " + PLAIN.serialize(title.title()) + " / " + PLAIN.serialize(title.subtitle()));
        }
    }

    /** A killed entity and the player who killed it. */
    private record Mob(EntityType getType, Player getKiller) implements LivingEntity {
    }

    /** A world whose border prints each change. */
    private final class StandInWorld implements World, WorldBorder {

        private final String name;
        private final Environment environment;

        StandInWorld(String name, Environment environment) {
            this.name = name;
            this.environment = environment;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Environment getEnvironment() {
            return environment;
        }

        @Override
        public WorldBorder getWorldBorder() {
            return this;
        }

        @Override
        public void setSize(double newSize, long seconds) {
            out.println("[border] " + name + " moves to " + newSize + " blocks over " + seconds + " s");
        }
    }
}
