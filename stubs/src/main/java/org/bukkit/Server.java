// Stand-in for the game server (a host program, not rebuilt): keeps players, worlds, plugins, commands and
// the scheduler, runs the plugins' code, and knows none of the game's own rules.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    /** Plugins the stand-in itself provides, enabled first when a plugin.yml depends on them. */
    private static final Map<String, String> PROVIDED_PLUGINS = Map.of("CuriosPaper", "org.bg52.curiospaper.CuriosPaper");

    private final File folder;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final Map<String, World> worlds = new HashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final CommandSender console = new CommandSender("CONSOLE");

    public Server(File folder) {
        this.folder = folder;
        console.setOp(true);
        Bukkit.setServer(this);
        createWorld(new WorldCreator("world"));
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public Collection<Player> getOnlinePlayers() {
        return new ArrayList<>(players.values());
    }

    public Player getPlayer(UUID id) {
        return players.get(id);
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    World createWorld(WorldCreator creator) {
        return worlds.computeIfAbsent(creator.name(), name -> new World(name, creator.generator()));
    }

    /** The permission default plugin.yml declares ("op" when none is declared). */
    public String getPermissionDefault(String permission) {
        return permissionDefaults.getOrDefault(permission, "op");
    }

    /**
     * Reads plugin.yml through the loader, enables the plugins it depends on that the stand-in provides,
     * then the class named by main:, with plugins/NAME/ of the server folder as its data folder.
     */
    @SuppressWarnings("unchecked")
    public JavaPlugin loadPlugin(ClassLoader loader) throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalArgumentException("plugin.yml not found");
            description = new Yaml().load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        // Softdepend and loadbefore are ignored here, unlike Bukkit, which orders plugin loading
        // by them.
        for (Object depend : (List<Object>) description.getOrDefault("depend", List.of())) {
            String provided = PROVIDED_PLUGINS.get(String.valueOf(depend));
            if (provided == null) throw new IllegalStateException("Unknown dependency " + depend);
            if (pluginManager.getPlugin(String.valueOf(depend)) == null) {
                enable(String.valueOf(depend), loader.loadClass(provided), loader);
            }
        }
        Map<String, Object> declared = (Map<String, Object>) description.getOrDefault("permissions", Map.of());
        declared.forEach((name, value) -> permissionDefaults.put(name,
                String.valueOf(((Map<String, Object>) value).getOrDefault("default", "op"))));
        String name = String.valueOf(description.get("name"));
        Map<String, Object> pluginCommands = (Map<String, Object>) description.getOrDefault("commands", Map.of());
        for (String command : pluginCommands.keySet()) {
            commands.put(command, new PluginCommand(command));
        }
        JavaPlugin plugin = enable(name, loader.loadClass(String.valueOf(description.get("main"))), loader);
        return plugin;
    }

    private JavaPlugin enable(String name, Class<?> mainClass, ClassLoader loader) throws Exception {
        JavaPlugin plugin = (JavaPlugin) mainClass.getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(folder, "plugins/" + name), loader, commands);
        pluginManager.enablePlugin(plugin);
        return plugin;
    }

    /** Adds an online player in the main world and fires PlayerJoinEvent. */
    public Player addPlayer(String name) {
        Player player = new Player(name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)),
                new Location(worlds.get("world"), 0.5, 64, 0.5));
        players.put(player.getUniqueId(), player);
        player.setOnline(true);
        pluginManager.callEvent(new PlayerJoinEvent(player, name + " joined the game"));
        return player;
    }

    /** Fires PlayerQuitEvent, then takes the player offline. */
    public void removePlayer(Player player) {
        player.closeInventory();
        pluginManager.callEvent(new PlayerQuitEvent(player, player.getName() + " left the game"));
        players.remove(player.getUniqueId());
        player.setOnline(false);
    }

    /** Runs a command line ("bp blacklist", with or without a slash) as the sender; false when unknown. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] parts = line.trim().replaceFirst("^/", "").split("\\s+");
        // Aliases and "plugin:command" forms are unknown here, unlike Bukkit's command map, which
        // resolves both.
        PluginCommand command = commands.get(parts[0].toLowerCase());
        // A command with no executor counts as unknown here, and no permission is checked. Bukkit
        // falls back to the owning plugin and checks the command's declared permission.
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        return command.getExecutor().onCommand(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    /** Advances the scheduler by the given number of ticks. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            scheduler.tick();
        }
    }

    /** Disables the plugins, the last enabled first. */
    public void stop() {
        for (Player player : getOnlinePlayers()) {
            player.closeInventory();
        }
        pluginManager.disablePlugins();
    }

    /**
     * The start: java org.bukkit.Server PLUGIN_JAR [SERVER_FOLDER]. Ticks 20 times a second, runs console
     * lines from standard input, and stops on "stop" or at the end of input.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: Server <plugin jar> [server folder]");
            System.exit(2);
        }
        File folder = new File(args.length > 1 ? args[1] : "server");
        folder.mkdirs();
        Server server = new Server(folder);
        URLClassLoader loader = new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, Server.class.getClassLoader());
        server.loadPlugin(loader);

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) lines.add(line);
            } catch (Exception ignored) {
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        while (true) {
            String line = lines.poll(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (line != null && line.trim().equals("stop")) break;
            if (line != null && !line.isBlank()) {
                server.dispatchCommand(server.console, line);
                server.console.getMessages().forEach(System.out::println);
                server.console.getMessages().clear();
            }
            server.tick(1);
        }
        server.stop();
        System.out.println("Server stopped.");
    }
}
