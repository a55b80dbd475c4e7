// Stand-in server: loads the plug-ins, ticks a main thread 20 times a second, runs console lines
// and prints everything players and the console are sent. Tests drive it in-process through
// start, run, awaitIdle, waitTicks, drain and stop.
package org.bukkit.craftbukkit.v1_20_R3;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.jstmc.playerworlds.PlayerWorlds;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class CraftServer implements Server {
    private static final long TICK_NANOS = 50_000_000L;
    private static final Pattern COLOR = Pattern.compile("(?i)\u00a7[0-9A-FK-ORX]");
    private static final String UNKNOWN = "Unknown command. Type \"/help\" for help.";

    private final File pluginsFolder;
    private final File worldsFile;
    private final boolean capture;
    private final List<String> output = new ArrayList<>();
    private final Logger logger = new Logger("Server", null) { };
    private final CraftScheduler scheduler = new CraftScheduler(this);
    private final CraftPluginManager pluginManager = new CraftPluginManager(this);
    private final CraftMessenger messenger = new CraftMessenger(this);
    private final ConsoleCommandSender console = new Console();
    /** Online players by lower-case name, in the order they joined. */
    private final Map<String, CraftPlayer> players = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, CraftWorld> worlds = new LinkedHashMap<>();
    private final Map<String, CraftWorld> unloadedWorlds = new LinkedHashMap<>();
    private final Set<String> playerWorlds = ConcurrentHashMap.newKeySet();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    private final List<PluginClassLoader> loaders = new ArrayList<>();
    private final LinkedBlockingQueue<Runnable> jobs = new LinkedBlockingQueue<>();
    private final Object tickLock = new Object();
    private volatile boolean running = true;
    private long tick;
    private Thread mainThread;

    private CraftServer(File folder, boolean capture) {
        this.pluginsFolder = new File(folder, "plugins");
        this.worldsFile = new File(folder, "worlds.yml");
        this.capture = capture;
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.INFO);
        logger.addHandler(new Handler() {
            private final SimpleFormatter formatter = new SimpleFormatter();

            @Override
            public void publish(LogRecord record) {
                if (!isLoggable(record)) {
                    return;
                }
                String text = "[" + record.getLoggerName() + "] " + record.getLevel().getName() + ": " + formatter.formatMessage(record);
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    text += "\n" + trace.toString().stripTrailing();
                }
                print(text);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    // ------------------------------------------------------------------ in-process API

    /**
     * Starts a server in folder (plug-ins from folder/plugins); with pluginFromClasspath it also
     * loads the plug-in whose plugin.yml is on the class path. Returns once the plug-ins are enabled
     * and the main thread ticks.
     */
    public static CraftServer start(File folder, boolean pluginFromClasspath) {
        return start(folder, pluginFromClasspath, true);
    }

    static CraftServer start(File folder, boolean pluginFromClasspath, boolean capture) {
        if (Bukkit.getServer() != null) {
            throw new IllegalStateException("A server is already running");
        }
        CraftServer server = new CraftServer(folder, capture);
        Bukkit.setServer(server);
        ClassLoader classpath = Thread.currentThread().getContextClassLoader();
        CompletableFuture<Void> started = new CompletableFuture<>();
        server.mainThread = new Thread(() -> server.runMainThread(pluginFromClasspath ? classpath : null, started), "Server thread");
        server.mainThread.start();
        try {
            started.join();
        } catch (RuntimeException e) {
            server.running = false;
            Bukkit.setServer(null);
            throw e;
        }
        return server;
    }

    /** Runs one console line on the main thread and returns when it is done; "stop" stops the server. */
    public void run(String line) {
        if (line.strip().equals("stop")) {
            stop();
            return;
        }
        onMainThread(() -> console(line));
    }

    /** Returns once no async task is queued or running and no one-off sync task waits, plus one tick. */
    public void awaitIdle() {
        if (Thread.currentThread() == mainThread) {
            throw new IllegalStateException("awaitIdle cannot be called on the main thread");
        }
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        while (running) {
            if (scheduler.isIdle() && jobs.isEmpty()) {
                waitTicks(1);
                if (scheduler.isIdle() && jobs.isEmpty()) {
                    return;
                }
            } else if (System.nanoTime() > deadline) {
                throw new IllegalStateException("The server did not become idle within 60 seconds");
            } else {
                sleep(5);
            }
        }
    }

    /** Returns after the main thread has done n more ticks. */
    public void waitTicks(int n) {
        if (Thread.currentThread() == mainThread) {
            throw new IllegalStateException("waitTicks cannot be called on the main thread");
        }
        synchronized (tickLock) {
            long target = tick + n;
            while (tick < target && running) {
                try {
                    tickLock.wait(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /** Every line printed since the last drain. */
    public List<String> drain() {
        synchronized (output) {
            List<String> lines = new ArrayList<>(output);
            output.clear();
            return lines;
        }
    }

    /** Disables the plug-ins, ends the threads and clears Bukkit's server, so start may run again. */
    public void stop() {
        if (!running) {
            return;
        }
        if (Thread.currentThread() == mainThread) {
            shutDown();
            return;
        }
        onMainThread(this::shutDown);
        try {
            mainThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public boolean isRunning() {
        return running;
    }

    // ------------------------------------------------------------------ main thread

    private void runMainThread(ClassLoader classpath, CompletableFuture<Void> started) {
        try {
            startUp(classpath);
        } catch (Throwable e) {
            started.completeExceptionally(e);
            return;
        }
        started.complete(null);
        long nextTick = System.nanoTime() + TICK_NANOS;
        while (running) {
            long now = System.nanoTime();
            if (now >= nextTick) {
                doTick();
                nextTick = Math.max(nextTick + TICK_NANOS, now);
            }
            try {
                Runnable job = jobs.poll(Math.max(0, nextTick - System.nanoTime()), TimeUnit.NANOSECONDS);
                if (job != null) {
                    job.run();
                }
            } catch (InterruptedException e) {
                break;
            }
        }
        scheduler.shutdown();
        for (URLClassLoader loader : loaders) {
            try {
                loader.close();
            } catch (IOException e) {
                // nothing left to do with it
            }
        }
        synchronized (tickLock) {
            tickLock.notifyAll();
        }
        Bukkit.setServer(null);
        print("[Server] Stopped");
    }

    private void doTick() {
        scheduler.tick(tick + 1);
        synchronized (tickLock) {
            tick++;
            tickLock.notifyAll();
        }
    }

    private void onMainThread(Runnable action) {
        if (Thread.currentThread() == mainThread) {
            action.run();
            return;
        }
        if (!running) {
            throw new IllegalStateException("The server is not running");
        }
        CompletableFuture<Void> done = new CompletableFuture<>();
        jobs.add(() -> {
            try {
                action.run();
            } finally {
                done.complete(null);
            }
        });
        done.join();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void startUp(ClassLoader classpath) throws IOException {
        print("[Server] Starting the stand-in server for Minecraft 1.20.4 (v1_20_R3)");
        Files.createDirectories(pluginsFolder.toPath());
        File bStats = new File(pluginsFolder, "bStats/config.yml");
        if (!bStats.exists()) {
            // bStats would send data off this machine: the stand-in starts with it turned off.
            Files.createDirectories(bStats.getParentFile().toPath());
            Files.writeString(bStats.toPath(), "enabled: false\n");
        }
        loadWorlds();
        List<JavaPlugin> loaded = new ArrayList<>();
        List<PendingPlugin> pending = new ArrayList<>();
        try {
            loaded.add(load(Map.of("name", "PlayerWorlds", "version", "1.0.0", "main", PlayerWorlds.class.getName()),
                    CraftServer.class.getClassLoader()));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not install PlayerWorlds", e);
        }
        File[] jars = pluginsFolder.listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars != null) {
            Arrays.sort(jars);
            for (File jar : jars) {
                try {
                    PluginClassLoader loader = new PluginClassLoader(jar.toURI().toURL(), loaders);
                    loaders.add(loader);
                    try (JarFile file = new JarFile(jar); InputStream in = file.getInputStream(file.getEntry("plugin.yml"))) {
                        pending.add(new PendingPlugin(readPluginYml(in), loader, jar));
                    }
                } catch (Exception | LinkageError e) {
                    logger.log(Level.SEVERE, "Could not load '" + jar.getPath() + "' in folder '" + pluginsFolder.getPath() + "'", e);
                }
            }
        }
        if (classpath != null) {
            URL yml = classpath.getResource("plugin.yml");
            if (yml == null) {
                throw new IllegalStateException("No plugin.yml on the class path");
            }
            try (InputStream in = yml.openStream()) {
                pending.add(new PendingPlugin(readPluginYml(in), classpath, null));
            }
        }
        for (PendingPlugin next : inDependencyOrder(pending)) {
            try {
                loaded.add(load(next.yml(), next.loader()));
            } catch (Exception | LinkageError e) {
                if (next.jar() == null) {
                    throw new IllegalStateException("Could not load the plug-in on the class path", e);
                }
                logger.log(Level.SEVERE, "Could not load '" + next.jar().getPath() + "' in folder '" + pluginsFolder.getPath() + "'", e);
            }
        }
        for (JavaPlugin plugin : loaded) {
            plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
            JavaPluginLoader.enablePlugin(plugin);
            if (!plugin.isEnabled()) {
                cleanUp(plugin);
            }
        }
        print("[Server] Done");
    }

    /** A plugin.yml read, with the class loader of its jar (jar null: the class path). */
    private record PendingPlugin(Map<?, ?> yml, ClassLoader loader, File jar) {
        /** Whether its depend or softdepend names the other plug-in. */
        boolean needs(PendingPlugin other) {
            return other != this && Stream.of("depend", "softdepend")
                    .anyMatch(key -> yml.get(key) instanceof List<?> names && names.contains(other.yml.get("name")));
        }
    }

    /** Each plug-in after those that it needs among them, else in the given order (also in a cycle). */
    private static List<PendingPlugin> inDependencyOrder(List<PendingPlugin> pending) {
        List<PendingPlugin> left = new ArrayList<>(pending);
        List<PendingPlugin> ordered = new ArrayList<>();
        while (!left.isEmpty()) {
            // A depend is treated like a softdepend here, so a plug-in whose depend names an
            // absent plug-in is still loaded. Bukkit does not load such a plug-in.
            PendingPlugin next = left.stream().filter(p -> left.stream().noneMatch(p::needs)).findFirst().orElse(left.get(0));
            left.remove(next);
            ordered.add(next);
        }
        return ordered;
    }

    /**
     * A plug-in jar's class loader: the server's classes, then the jar's own, then those of the
     * other plug-in jars, so one plug-in can use another's classes as on a Bukkit server.
     */
    private static final class PluginClassLoader extends URLClassLoader {
        static {
            ClassLoader.registerAsParallelCapable();
        }

        private final List<PluginClassLoader> all;

        PluginClassLoader(URL jar, List<PluginClassLoader> all) {
            super(new URL[] {jar}, CraftServer.class.getClassLoader());
            this.all = all;
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            try {
                return super.findClass(name);
            } catch (ClassNotFoundException e) {
                String file = name.replace('.', '/') + ".class";
                for (PluginClassLoader other : all) {
                    // only a jar that holds the class is asked, so two loaders never wait on each other
                    if (other != this && other.findResource(file) != null) {
                        return other.loadClass(name);
                    }
                }
                throw e;
            }
        }
    }

    private static Map<?, ?> readPluginYml(InputStream in) throws IOException {
        Object yml = new Yaml(new SafeConstructor(new LoaderOptions())).load(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        if (!(yml instanceof Map)) {
            throw new IOException("plugin.yml is not a map");
        }
        return (Map<?, ?>) yml;
    }

    /** Creates the plug-in of a plugin.yml and registers its commands and permissions. */
    private JavaPlugin load(Map<?, ?> yml, ClassLoader loader) throws ReflectiveOperationException {
        String name = String.valueOf(yml.get("name"));
        if (yml.get("name") == null || yml.get("main") == null || yml.get("version") == null) {
            throw new IllegalArgumentException("plugin.yml needs name, main and version");
        }
        if (pluginManager.getPlugin(name) != null) {
            throw new IllegalArgumentException("A plug-in named " + name + " is already loaded");
        }
        PluginDescriptionFile description = new PluginDescriptionFile(name, String.valueOf(yml.get("version")), String.valueOf(yml.get("main")));
        JavaPlugin plugin = JavaPluginLoader.loadPlugin(this, description, new File(pluginsFolder, name), loader);
        pluginManager.plugins.add(plugin);
        if (yml.get("commands") instanceof Map<?, ?> declared) {
            for (Map.Entry<?, ?> entry : declared.entrySet()) {
                String label = String.valueOf(entry.getKey()).toLowerCase(Locale.ENGLISH);
                PluginCommand command = new PluginCommand(label, plugin) { };
                // Only usage is read from a command's entry. Bukkit also applies the entry's
                // aliases, description, permission and permission-message.
                if (entry.getValue() instanceof Map<?, ?> properties && properties.get("usage") != null) {
                    command.setUsage(String.valueOf(properties.get("usage")));
                }
                commands.putIfAbsent(label, command);
                commands.put(name.toLowerCase(Locale.ENGLISH) + ":" + label, command);
            }
        }
        if (yml.get("permissions") instanceof Map<?, ?> declared) {
            for (Map.Entry<?, ?> entry : declared.entrySet()) {
                // Only each permission's default is kept. Bukkit also reads its description and
                // its children.
                Object def = entry.getValue() instanceof Map<?, ?> properties ? properties.get("default") : null;
                permissionDefaults.put(String.valueOf(entry.getKey()).toLowerCase(Locale.ENGLISH), permissionDefault(def));
            }
        }
        return plugin;
    }

    /** plugin.yml "default:" as "true", "false", "op" or "notop" (missing: op). */
    private static String permissionDefault(Object value) {
        String def = String.valueOf(value).toLowerCase(Locale.ENGLISH).replace(" ", "").replace("_", "");
        return switch (def) {
            case "true", "t", "allow", "yes" -> "true";
            case "false", "f", "deny", "no" -> "false";
            case "notop", "!op", "notoperator", "!operator" -> "notop";
            default -> "op";
        };
    }

    boolean isOnline(CraftPlayer player) {
        return players.get(player.getName().toLowerCase(Locale.ENGLISH)) == player;
    }

    String getPermissionDefault(String permission) {
        return permissionDefaults.get(permission);
    }

    private void cleanUp(Plugin plugin) {
        scheduler.cancelTasks(plugin);
        pluginManager.unregister(plugin);
        messenger.unregister(plugin);
    }

    private void shutDown() {
        print("[Server] Stopping the server");
        List<Plugin> plugins = new ArrayList<>(pluginManager.plugins);
        for (int i = plugins.size() - 1; i >= 0; i--) {
            Plugin plugin = plugins.get(i);
            if (plugin.isEnabled()) {
                plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
                JavaPluginLoader.disablePlugin(plugin);
            }
            cleanUp(plugin);
        }
        players.clear();
        saveWorlds();
        running = false;
    }

    /** The default world, then the worlds of worlds.yml, loaded or not as they were, with their blocks. */
    private void loadWorlds() {
        worlds.put("world", new CraftWorld("world", new ConcurrentHashMap<>()));
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(worldsFile);
        for (String name : saved.getKeys(false)) {
            String key = name.toLowerCase(Locale.ENGLISH);
            CraftWorld world = key.equals("world") ? worlds.get(key) : new CraftWorld(name, new ConcurrentHashMap<>());
            for (String block : saved.getStringList(name + ".blocks")) {
                String[] at = block.split(" ");
                world.setType(Integer.parseInt(at[0]), Integer.parseInt(at[1]), Integer.parseInt(at[2]), Material.getMaterial(at[3]));
            }
            (saved.getBoolean(name + ".loaded") ? worlds : unloadedWorlds).put(key, world);
            if (saved.getBoolean(name + ".player")) {
                playerWorlds.add(key);
            }
        }
    }

    private void saveWorlds() {
        YamlConfiguration saved = new YamlConfiguration();
        saved.options().header("Stand-in server: its worlds, whether they are loaded, and the blocks set from the console.");
        synchronized (worlds) {
            List<CraftWorld> all = new ArrayList<>(worlds.values());
            all.addAll(unloadedWorlds.values());
            for (CraftWorld world : all) {
                saved.set(world.getName() + ".loaded", worlds.containsValue(world));
                saved.set(world.getName() + ".player", isPlayerWorld(world.getName()));
                saved.set(world.getName() + ".blocks", world.placedBlocks());
            }
        }
        try {
            saved.save(worldsFile);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + worldsFile, e);
        }
    }

    // ------------------------------------------------------------------ output

    public static String stripColor(String text) {
        return text == null ? null : COLOR.matcher(text).replaceAll("");
    }

    void print(String text) {
        print(text, "");
    }

    /** Prints each line of text with the prefix, to System.out and to what drain returns. */
    void print(String text, String prefix) {
        String[] lines = String.valueOf(text).split("\n", -1);
        synchronized (output) {
            for (String line : lines) {
                if (capture) {
                    output.add(prefix + line);
                }
                System.out.println(prefix + line);
            }
        }
    }

    private final class Console implements ConsoleCommandSender {
        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public void sendMessage(String message) {
            print(stripColor(message));
        }

        @Override
        public boolean hasPermission(String name) {
            // Always true here. Bukkit's console is an operator judged by permission defaults, so
            // it is denied a permission whose default is false or notop.
            return true;
        }

        @Override
        public boolean isOp() {
            return true;
        }
    }

    // ------------------------------------------------------------------ console lines

    /** Runs a console line: a stand-in line, or else a command as the console. */
    private void console(String line) {
        String text = line.stripLeading();
        String[] words = text.strip().split(" +");
        if (words[0].isEmpty()) {
            return;
        }
        try {
            switch (words[0]) {
                case "join" -> join(words);
                case "quit" -> quit(words);
                case "as" -> runAs(words, rest(text, 2).strip());
                case "tab" -> tab(words, rest(text, 2));
                case "move" -> move(words);
                case "setblock" -> setBlock(words);
                case "world" -> world(words);
                case "bungee" -> bungee(words, rest(text, 3).strip());
                default -> dispatchCommand(console, text.strip());
            }
        } catch (RuntimeException e) {
            logger.log(Level.SEVERE, "Error running the console line '" + line + "'", e);
        }
    }

    /** The text after the first n words (the separating spaces dropped). */
    private static String rest(String text, int n) {
        int at = 0;
        for (int i = 0; i < n; i++) {
            while (at < text.length() && text.charAt(at) == ' ') {
                at++;
            }
            while (at < text.length() && text.charAt(at) != ' ') {
                at++;
            }
        }
        while (at < text.length() && text.charAt(at) == ' ') {
            at++;
        }
        return text.substring(at);
    }

    private CraftPlayer online(String name) {
        CraftPlayer player = players.get(name.toLowerCase(Locale.ENGLISH));
        if (player == null) {
            print("[Server] " + name + " is not online");
        }
        return player;
    }

    private void join(String[] words) {
        if (words.length < 2 || !words[1].matches("\\w{1,16}")) {
            print("[Server] Usage: join <name> [op] [permission ...]");
            return;
        }
        if (players.containsKey(words[1].toLowerCase(Locale.ENGLISH))) {
            print("[Server] " + words[1] + " is already online");
            return;
        }
        boolean op = false;
        Set<String> granted = new HashSet<>();
        for (int i = 2; i < words.length; i++) {
            if (words[i].equals("op")) {
                op = true;
            } else {
                granted.add(words[i].toLowerCase(Locale.ENGLISH));
            }
        }
        CraftPlayer player = new CraftPlayer(this, words[1], op, granted, new Location(getWorld("world"), 0.5, 64, 0.5));
        players.put(words[1].toLowerCase(Locale.ENGLISH), player);
        print("[Server] " + player.getName() + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    private void quit(String[] words) {
        if (words.length != 2) {
            print("[Server] Usage: quit <name>");
            return;
        }
        CraftPlayer player = online(words[1]);
        if (player != null) {
            // The player is removed without a PlayerQuitEvent, which Bukkit fires when a player
            // leaves.
            players.remove(words[1].toLowerCase(Locale.ENGLISH));
            print("[Server] " + player.getName() + " left the game");
        }
    }

    private void runAs(String[] words, String commandLine) {
        if (words.length < 3) {
            print("[Server] Usage: as <name> <command line>");
            return;
        }
        CraftPlayer player = online(words[1]);
        if (player != null) {
            dispatchCommand(player, commandLine);
        }
    }

    private void tab(String[] words, String partial) {
        if (words.length < 3) {
            print("[Server] Usage: tab <name> <partial command line>");
            return;
        }
        CraftPlayer player = online(words[1]);
        if (player != null) {
            List<String> completions = tabComplete(player, partial);
            print("[" + player.getName() + "] tab:" + (completions.isEmpty() ? "" : " " + String.join(", ", completions)));
        }
    }

    /** Completions of a partial command line: command names, or what the command's completer gives. */
    List<String> tabComplete(CommandSender sender, String partial) {
        String line = partial.startsWith("/") ? partial.substring(1) : partial;
        int space = line.indexOf(' ');
        if (space < 0) {
            return new ArrayList<>(new TreeSet<>(commands.keySet()).subSet(line.toLowerCase(Locale.ENGLISH), line.toLowerCase(Locale.ENGLISH) + Character.MAX_VALUE));
        }
        String label = line.substring(0, space);
        PluginCommand command = commands.get(label.toLowerCase(Locale.ENGLISH));
        if (command == null) {
            return new ArrayList<>();
        }
        String[] args = line.substring(space + 1).split(" ", -1);
        List<String> completions;
        try {
            completions = command.tabComplete(sender, label, args);
        } catch (RuntimeException e) {
            logger.log(Level.SEVERE, "Exception when " + sender.getName() + " attempted to tab complete " + partial, e);
            return new ArrayList<>();
        }
        if (completions == null) {
            completions = new ArrayList<>();
            String last = args[args.length - 1].toLowerCase(Locale.ENGLISH);
            for (Player player : getOnlinePlayers()) {
                if (player.getName().toLowerCase(Locale.ENGLISH).startsWith(last)) {
                    completions.add(player.getName());
                }
            }
            completions.sort(String.CASE_INSENSITIVE_ORDER);
        }
        return completions;
    }

    private void move(String[] words) {
        if (words.length != 6 && words.length != 8) {
            print("[Server] Usage: move <name> <world> <x> <y> <z> [yaw pitch]");
            return;
        }
        CraftPlayer player = online(words[1]);
        World world = getWorld(words[2]);
        if (player == null) {
            return;
        }
        if (world == null) {
            print("[Server] World " + words[2] + " is not loaded");
            return;
        }
        try {
            Location location = new Location(world, Double.parseDouble(words[3]), Double.parseDouble(words[4]), Double.parseDouble(words[5]),
                    words.length == 8 ? Float.parseFloat(words[6]) : 0, words.length == 8 ? Float.parseFloat(words[7]) : 0);
            // The player is moved without a PlayerMoveEvent, which Bukkit fires when a player
            // moves and which listeners can cancel.
            player.setLocation(location);
            print("[Server] " + player.getName() + " moved to " + world.getName() + " " + location.getX() + " " + location.getY() + " " + location.getZ());
        } catch (NumberFormatException e) {
            print("[Server] Usage: move <name> <world> <x> <y> <z> [yaw pitch]");
        }
    }

    private void setBlock(String[] words) {
        Material material = words.length == 6 ? Material.getMaterial(words[5].toUpperCase(Locale.ENGLISH)) : null;
        CraftWorld world = words.length == 6 ? knownWorld(words[1]) : null;
        try {
            int x = Integer.parseInt(words[2]);
            int y = Integer.parseInt(words[3]);
            int z = Integer.parseInt(words[4]);
            if (material == null || world == null || y < CraftWorld.MIN_Y || y > CraftWorld.MAX_Y) {
                throw new IllegalArgumentException();
            }
            world.setType(x, y, z, material);
            print("[Server] Set " + world.getName() + " " + x + " " + y + " " + z + " to " + material);
        } catch (RuntimeException e) {
            print("[Server] Usage: setblock <world> <x> <y> <z> <MATERIAL> (a known world, y from -64 to 319)");
        }
    }

    private CraftWorld knownWorld(String name) {
        String key = name.toLowerCase(Locale.ENGLISH);
        synchronized (worlds) {
            return worlds.containsKey(key) ? worlds.get(key) : unloadedWorlds.get(key);
        }
    }

    private void world(String[] words) {
        String action = words.length >= 3 ? words[1] : "";
        String name = words.length >= 3 ? words[2] : "";
        String key = name.toLowerCase(Locale.ENGLISH);
        synchronized (worlds) {
            if (action.equals("create") && name.matches("\\w{1,32}") && (words.length == 3 || words.length == 4 && words[3].equals("player"))) {
                if (knownWorld(name) != null) {
                    print("[Server] World " + name + " already exists");
                    return;
                }
                worlds.put(key, new CraftWorld(name, new ConcurrentHashMap<>()));
                if (words.length == 4) {
                    playerWorlds.add(key);
                }
                print("[Server] Created world " + name + (words.length == 4 ? " (PlayerWorlds)" : ""));
            } else if (action.equals("unload") && words.length == 3) {
                CraftWorld world = worlds.get(key);
                if (world == null || key.equals("world")) {
                    print("[Server] Cannot unload " + name + ": " + (world == null ? "not loaded" : "the default world"));
                } else if (getOnlinePlayers().stream().anyMatch(p -> p.getLocation().getWorld() == world)) {
                    print("[Server] Cannot unload " + name + ": players are in it");
                } else {
                    unloadedWorlds.put(key, worlds.remove(key));
                    print("[Server] Unloaded world " + world.getName());
                }
            } else if (action.equals("load") && words.length == 3) {
                if (loadWorld(name) == null) {
                    print("[Server] Cannot load " + name + ": " + (worlds.containsKey(key) ? "already loaded" : "no such world"));
                } else {
                    print("[Server] Loaded world " + getWorld(name).getName());
                }
            } else {
                print("[Server] Usage: world create <name> [player] | world unload <name> | world load <name>");
            }
        }
    }

    /** Loads an unloaded world again, with its blocks; null when there is no such unloaded world. */
    public World loadWorld(String name) {
        String key = name.toLowerCase(Locale.ENGLISH);
        synchronized (worlds) {
            CraftWorld old = unloadedWorlds.remove(key);
            if (old == null) {
                return null;
            }
            CraftWorld world = new CraftWorld(old.getName(), old.columns);
            worlds.put(key, world);
            return world;
        }
    }

    public boolean isPlayerWorld(String name) {
        return name != null && playerWorlds.contains(name.toLowerCase(Locale.ENGLISH));
    }

    private void bungee(String[] words, String payload) {
        if (words.length < 3) {
            print("[Server] Usage: bungee <player> <subchannel> [payload text]");
            return;
        }
        CraftPlayer player = online(words[1]);
        if (player == null) {
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ByteArrayOutputStream inner = new ByteArrayOutputStream();
            new DataOutputStream(inner).writeUTF(payload);
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(words[2]);
            out.writeShort(inner.size());
            out.write(inner.toByteArray());
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        print("[BungeeCord] to " + player.getName() + ": " + words[2] + " \"" + payload + "\"");
        messenger.deliver("BungeeCord", player, bytes.toByteArray());
    }

    // ------------------------------------------------------------------ Server

    @Override
    public String getName() {
        return "CraftBukkit";
    }

    @Override
    public String getVersion() {
        return "stand-in (MC: 1.20.4)";
    }

    @Override
    public boolean getOnlineMode() {
        // A fixed false here. Bukkit returns the online-mode setting from server.properties.
        return false;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (players) {
            // This is a snapshot copy, so later joins and quits do not show in it. Bukkit returns
            // an unmodifiable live view of the online players.
            return List.copyOf(players.values());
        }
    }

    @Override
    public Player getPlayer(String name) {
        // This matches the exact name only, ignoring case. Bukkit's getPlayer, when there is no
        // exact match, falls back to the online player whose name starts with the given text most
        // closely.
        return players.get(name.toLowerCase(Locale.ENGLISH));
    }

    @Override
    public World getWorld(String name) {
        synchronized (worlds) {
            return name == null ? null : worlds.get(name.toLowerCase(Locale.ENGLISH));
        }
    }

    @Override
    public List<World> getWorlds() {
        synchronized (worlds) {
            return new ArrayList<>(worlds.values());
        }
    }

    @Override
    public CraftPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public CraftScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public CraftMessenger getMessenger() {
        return messenger;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ENGLISH));
    }

    /** Runs a command line ("/" allowed) as the sender; false (and "Unknown command") when there is no such command. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        if (sender == null || commandLine == null) {
            throw new IllegalArgumentException("Sender and command line cannot be null");
        }
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] parts = line.split(" ");
        PluginCommand command = parts.length == 0 ? null : commands.get(parts[0].toLowerCase(Locale.ENGLISH));
        if (command == null) {
            sender.sendMessage(UNKNOWN);
            return false;
        }
        try {
            command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + line + "' in plugin "
                    + command.getPlugin().getDescription().getFullName(), e);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
        return true;
    }
}
