// Stand-in for a Minecraft server (none can be had here): loads plugin jars and runs them from
// typed lines, one per line on standard input. Ticks advance only when asked, so a run repeats.
package standin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.KeyedBossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class StandInServer implements Server, PluginManager, BukkitScheduler {
    private static final String USAGE = "Lines: join <player> [world] | quit <player> | op <player> | perm <player> <permission> <true|false>"
            + " | as <player> <command> | tab <player|console> <command> | tick <n> | bars | stop | <console command>";

    final Path folder;
    private final PrintStream out;
    private final ByteArrayOutputStream captured;
    private final List<World> worlds = new ArrayList<>();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final Map<Plugin, PluginHost> hosts = new IdentityHashMap<>();
    private final Map<Listener, Plugin> listeners = new LinkedHashMap<>();
    private final List<Task> tasks = new ArrayList<>();
    private final Map<NamespacedKey, Bar> bars = new LinkedHashMap<>();
    private final CommandSender console = new Console();
    private long currentTick;

    private StandInServer(Path folder, PrintStream out, ByteArrayOutputStream captured) {
        this.folder = folder;
        this.out = out;
        this.captured = captured;
        for (String worldName : List.of("world", "world_nether", "world_the_end")) {
            worlds.add(() -> worldName);
        }
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(Path.of("").toAbsolutePath(), System.out, null);
        for (String jar : args) {
            server.load(Path.of(jar));
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (!server.handle(line)) {
                return;
            }
        }
        server.handle("stop");
    }

    /**
     * In-process use: a server in folder with the given plugins (jars or class folders) loaded,
     * whose output is kept for type to return.
     */
    public static StandInServer start(Path folder, Path... plugins) throws IOException {
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        StandInServer server = new StandInServer(folder, new PrintStream(captured, true, StandardCharsets.UTF_8), captured);
        for (Path plugin : plugins) {
            server.load(plugin);
        }
        return server;
    }

    /**
     * Handles typed lines and returns what was printed since the last call.
     */
    public String type(String... lines) {
        for (String line : lines) {
            handle(line);
        }
        String text = captured.toString(StandardCharsets.UTF_8);
        captured.reset();
        return text;
    }

    void load(Path location) throws IOException {
        PluginHost host = new PluginHost(this, location);
        JavaPlugin plugin;
        try {
            // Each plugin is enabled the moment it is loaded, in argument order; Bukkit first
            // loads every plugin and calls onLoad, which is never called here.
            plugin = (JavaPlugin) host.loader.loadClass(host.mainClass).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IOException("Cannot create " + host.mainClass, e);
        }
        hosts.put(plugin, host);
        host.getLogger().info("Enabling " + host.name + " v" + host.version);
        host.enabled = true;
        try {
            plugin.onEnable();
        } catch (Throwable e) {
            log(Level.SEVERE, "Error occurred while enabling " + host.name, e);
            disablePlugin(plugin);
        }
    }

    /**
     * Returns false once the server has stopped.
     */
    public boolean handle(String line) {
        String[] words = line.trim().split("\\s+");
        String rest = line.stripLeading().substring(words[0].length()).stripLeading();
        String afterName = words.length > 1 ? rest.substring(words[1].length()).stripLeading() : "";
        try {
            switch (words[0].toLowerCase(Locale.ROOT)) {
                case "" -> { }
                case "join" -> join(words[1], words.length > 2 ? words[2] : "world");
                case "quit" -> quit(player(words[1]));
                case "op" -> player(words[1]).op = true;
                case "perm" -> player(words[1]).permissions.put(words[2], Boolean.parseBoolean(words[3]));
                case "as" -> dispatch(player(words[1]), afterName);
                case "tab" -> tab("console".equalsIgnoreCase(words[1]) ? console : player(words[1]), afterName);
                case "tick" -> tick(Long.parseLong(words[1]));
                case "bars" -> printBars();
                case "stop" -> {
                    stop();
                    return false;
                }
                default -> dispatch(console, line.trim());
            }
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            print(USAGE);
        } catch (IllegalArgumentException e) {
            print(e.getMessage());
        }
        return true;
    }

    private StandInPlayer player(String name) {
        StandInPlayer player = players.get(name.toLowerCase(Locale.ROOT));
        if (player == null) {
            throw new IllegalArgumentException("No player named " + name + " is online.");
        }
        return player;
    }

    private void join(String name, String worldName) {
        World world = worlds.stream().filter(w -> w.getName().equalsIgnoreCase(worldName)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No world named " + worldName + "."));
        // Unlike Bukkit, no join event is fired; quit is the only event listeners receive.
        players.put(name.toLowerCase(Locale.ROOT), new StandInPlayer(this, name, world));
        log(Level.INFO, name + " joined the game in " + world.getName(), null);
    }

    private void quit(StandInPlayer player) {
        PlayerQuitEvent event = new PlayerQuitEvent(player);
        for (Listener listener : new ArrayList<>(listeners.keySet())) {
            // Only public @EventHandler methods are called, in no priority order, and any method
            // whose one parameter accepts a PlayerQuitEvent qualifies; Bukkit also finds
            // non-public handlers and orders them by priority.
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isAssignableFrom(PlayerQuitEvent.class)) {
                    try {
                        method.invoke(listener, event);
                    } catch (ReflectiveOperationException e) {
                        log(Level.SEVERE, "Could not pass PlayerQuitEvent to " + listener.getClass().getName(), e.getCause());
                    }
                }
            }
        }
        players.remove(player.getName().toLowerCase(Locale.ROOT));
        log(Level.INFO, player.getName() + " left the game", null);
    }

    private PluginCommand command(CommandSender sender, String label) {
        for (PluginHost host : hosts.values()) {
            PluginCommand command = host.commands.get(label.toLowerCase(Locale.ROOT));
            // A disabled plugin's command counts as unknown here, where Bukkit still finds it and
            // reports the plugin as disabled; plugin:command labels are not registered either.
            if (command != null && host.enabled) {
                return command;
            }
        }
        sender.sendMessage("Unknown command. Type \"/help\" for help.");
        return null;
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String[] words = (commandLine.startsWith("/") ? commandLine.substring(1) : commandLine).split(" ");
        PluginCommand command = command(sender, words[0]);
        if (command == null) {
            return;
        }
        try {
            // The permission a command declares in plugin.yml is never checked, so every sender
            // reaches the executor; Bukkit's PluginCommand tests it first.
            if (!command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length))) {
                for (PluginHost host : hosts.values()) {
                    String usage = host.usages.get(command);
                    if (usage != null) {
                        // Bukkit splits a usage on line breaks and sends each line; here it goes
                        // out as one message.
                        sender.sendMessage(usage.replace("<command>", words[0]));
                    }
                }
            }
        } catch (Throwable e) {
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            log(Level.SEVERE, "Command '" + commandLine + "' failed", e);
        }
    }

    private void tab(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        int space = line.indexOf(' ');
        String label = space < 0 ? line : line.substring(0, space);
        PluginCommand command = command(sender, label);
        if (command != null) {
            String[] args = space < 0 ? new String[0] : line.substring(space + 1).split(" ", -1);
            String who = sender == console ? "console" : sender.getName();
            // When the completer is missing or returns null the line is empty here; Bukkit tries
            // the executor if it is a TabCompleter, then offers matching online player names.
            print(("[" + who + " tab] " + String.join(", ", command.tabComplete(sender, label, args))).trim());
        }
    }

    private void tick(long count) {
        for (long i = 0; i < count; i++) {
            currentTick++;
            for (Task task : new ArrayList<>(tasks)) {
                if (task.cancelled || task.nextRun != currentTick) {
                    continue;
                }
                if (task.period > 0) {
                    task.nextRun += task.period;
                } else {
                    task.cancel();
                }
                try {
                    task.runnable.run();
                } catch (Throwable e) {
                    log(Level.WARNING, "Task for " + hosts.get(task.plugin).name + " generated an exception", e);
                }
            }
        }
    }

    private void printBars() {
        boolean none = true;
        for (Bar bar : bars.values()) {
            if (bar.visible) {
                none = false;
                List<String> names = bar.players.stream().map(Player::getName).toList();
                print(String.format(Locale.ROOT, "[bar] %s | %s %s %.2f | %s", bar.title, bar.color, bar.style, bar.progress, String.join(", ", names)));
            }
        }
        if (none) {
            print("[bar] none");
        }
    }

    private void stop() {
        for (Plugin plugin : new ArrayList<>(hosts.keySet())) {
            disablePlugin(plugin);
        }
    }

    PluginHost host(Plugin plugin) {
        return hosts.get(plugin);
    }

    String permissionDefault(String permission) {
        for (PluginHost host : hosts.values()) {
            String value = host.permissionDefaults.get(permission);
            if (value != null) {
                return value.toLowerCase(Locale.ROOT);
            }
        }
        return "op";
    }

    void print(String text) {
        out.println(text);
        out.flush();
    }

    void log(Level level, String message, Throwable thrown) {
        print("[" + level.getName() + "] " + message);
        if (thrown != null) {
            StringWriter trace = new StringWriter();
            thrown.printStackTrace(new PrintWriter(trace));
            print(trace.toString().stripTrailing());
        }
    }

    @Override
    public String getName() {
        return "Stand-in";
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // A snapshot, whereas Bukkit returns a live read-only view, so a collection held across a
        // join or quit differs here.
        return List.copyOf(players.values());
    }

    @Override
    public Player getPlayer(UUID id) {
        return players.values().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public List<World> getWorlds() {
        // Unmodifiable here, whereas Bukkit returns a new ArrayList a plugin may change.
        return List.copyOf(worlds);
    }

    @Override
    public int getMaxPlayers() {
        // Fixed here; Bukkit reads the configured limit.
        return 20;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public KeyedBossBar createBossBar(NamespacedKey key, String title, BarColor color, BarStyle style, BarFlag... flags) {
        Bar bar = new Bar();
        bar.title = title;
        bar.color = color;
        bar.style = style;
        bars.put(key, bar);
        return bar;
    }

    @Override
    public KeyedBossBar getBossBar(NamespacedKey key) {
        return bars.get(key);
    }

    @Override
    public boolean removeBossBar(NamespacedKey key) {
        return bars.remove(key) != null;
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        PluginHost host = hosts.get(plugin);
        if (host == null || !host.enabled) {
            return;
        }
        host.enabled = false;
        try {
            ((JavaPlugin) plugin).onDisable();
        } catch (Throwable e) {
            log(Level.SEVERE, "Error occurred while disabling " + host.name, e);
        }
        new ArrayList<>(tasks).stream().filter(task -> task.plugin == plugin).forEach(Task::cancel);
        listeners.values().removeIf(owner -> owner == plugin);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        listeners.put(listener, plugin);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return runTaskTimer(plugin, task, delay, 0L);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable runnable, long delay, long period) {
        Task task = new Task();
        task.plugin = plugin;
        task.runnable = runnable;
        task.nextRun = currentTick + Math.max(1L, delay);
        // A period of zero or less means run once here; in Bukkit a timer with period zero repeats
        // every tick, and only a negative period runs once.
        task.period = period <= 0 ? 0 : period;
        tasks.add(task);
        return task;
    }

    private final class Task implements BukkitTask {
        private Plugin plugin;
        private Runnable runnable;
        private long nextRun;
        private long period;
        private boolean cancelled;

        @Override
        public void cancel() {
            cancelled = true;
            tasks.remove(this);
        }
    }

    private static final class Bar implements KeyedBossBar {
        private final List<Player> players = new ArrayList<>();
        private String title;
        private BarColor color;
        private BarStyle style;
        private double progress = 1.0D;
        private boolean visible = true;

        @Override
        public void setTitle(String title) {
            this.title = title;
        }

        @Override
        public void setColor(BarColor color) {
            this.color = color;
        }

        @Override
        public void setStyle(BarStyle style) {
            this.style = style;
        }

        @Override
        public void setProgress(double progress) {
            if (progress < 0D || progress > 1D) {
                throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + progress + ")");
            }
            this.progress = progress;
        }

        @Override
        public void addPlayer(Player player) {
            if (!players.contains(player)) {
                players.add(player);
            }
        }

        @Override
        public void removeAll() {
            players.clear();
        }

        @Override
        public void setVisible(boolean visible) {
            this.visible = visible;
        }
    }

    private final class Console implements CommandSender {
        @Override
        public void sendMessage(String message) {
            print("[console] " + message);
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean isOp() {
            return true;
        }

        @Override
        public boolean hasPermission(String name) {
            // Bukkit's console is an operator but still gets false for a permission whose default
            // is false; this one answers true to every permission.
            return true;
        }
    }
}
