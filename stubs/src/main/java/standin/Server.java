// Stand-in for the Minecraft server: loads plug-in jars, keeps players and the world, and acts on
// console lines (see shared/DESIGN.md). Not a Minecraft server: no network, no game logic.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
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
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.wrappers.EnumWrappers;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.util.Vector;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private record Offline(UUID getUniqueId, String getName) implements OfflinePlayer {
    }

    private final File root;
    private final PrintStream out;
    private final List<String> lines = new ArrayList<>();
    private final World world = new World("world");
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ProtocolManager protocolManager = new ProtocolManager();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final Map<String, Player> online = new LinkedHashMap<>();
    private final Set<String> ops = new HashSet<>();
    private final Map<String, Set<String>> granted = new HashMap<>();
    private final CommandSender console = new CommandSender() {
        public void sendMessage(String message) {
            print("[console] ", message);
        }

        public boolean hasPermission(String node) {
            // Every node passes here, even one whose default is false, which Bukkit's console, as
            // an operator, would be refused.
            return true;
        }

        public String getName() {
            return "CONSOLE";
        }
    };
    private boolean stopped;

    /** A server whose root folder holds plugins/; each output line goes to out, when given, and to lines(). */
    public Server(File root, PrintStream out) {
        this.root = root;
        this.out = out;
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."), System.out);
        for (String jar : args) {
            server.load(new File(jar));
        }
        server.enable();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!server.stopped && (line = in.readLine()) != null) {
            server.run(line);
        }
        server.stop();
    }

    /** Reads plugin.yml from a jar or a folder of classes and builds its main class. */
    @SuppressWarnings("unchecked")
    public JavaPlugin load(File file) throws Exception {
        // The plug-in's own classes come from its file first, so each load has its own statics
        URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, Server.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                synchronized (getClassLoadingLock(name)) {
                    Class<?> own = findLoadedClass(name);
                    if (own == null && findResource(name.replace('.', '/') + ".class") != null) own = findClass(name);
                    return own != null ? own : super.loadClass(name, resolve);
                }
            }
        };
        Map<String, Object> yaml;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            yaml = new Yaml().load(in);
        }
        PluginDescriptionFile description = new PluginDescriptionFile(yaml);
        description.getPermissions().forEach((node, info) ->
            permissionDefaults.put(node, String.valueOf(info.getOrDefault("default", "op")).toLowerCase()));
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        Map<String, PluginCommand> own = new HashMap<>();
        description.getCommands().forEach((name, info) -> {
            Map<String, Object> map = info == null ? Map.of() : info;
            Object aliases = map.getOrDefault("aliases", List.of());
            List<String> aliasList = aliases instanceof List ? (List<String>) aliases : List.of(String.valueOf(aliases));
            PluginCommand command = new PluginCommand(name, String.valueOf(map.getOrDefault("usage", "")), aliasList, plugin);
            own.put(name.toLowerCase(), command);
            commands.put(name.toLowerCase(), command);
            aliasList.forEach(alias -> commands.putIfAbsent(alias.toLowerCase(), command));
        });
        plugin.init(description, new File(root, "plugins/" + description.getName()), loader, logger(description.getName()), own);
        plugins.add(plugin);
        return plugin;
    }

    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            public void publish(LogRecord record) {
                print("[" + name + "] " + record.getLevel().getName() + " ", record.getMessage());
                if (record.getThrown() != null) record.getThrown().printStackTrace();
            }

            public void flush() {
            }

            public void close() {
            }
        });
        return logger;
    }

    public void enable() {
        for (JavaPlugin plugin : plugins) {
            plugin.getLogger().info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
            try {
                plugin.setEnabled(true);
            } catch (RuntimeException e) {
                plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName() + ": " + e, e);
            }
        }
    }

    public void stop() {
        if (stopped) return;
        stopped = true;
        // Plug-ins are disabled in the order they were loaded, whereas Bukkit disables the
        // last-loaded first, and an exception from one onDisable here stops the rest.
        for (JavaPlugin plugin : plugins) {
            plugin.getLogger().info("Disabling " + plugin.getName());
            plugin.setEnabled(false);
        }
    }

    /** Prints one output line: colour codes stripped, the lines of a message joined by " | ". */
    public void print(String prefix, String text) {
        String line = prefix + String.join(" | ",
            Arrays.stream(ChatColor.stripColor(String.valueOf(text)).split("\n")).filter(s -> !s.isBlank()).toList());
        lines.add(line);
        if (out != null) out.println(line);
    }

    public List<String> lines() {
        return lines;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public ProtocolManager getProtocolManager() {
        return protocolManager;
    }

    /**
     * Printed once instead of sent to each player, and the count is every online player, whereas
     * Bukkit counts only those holding the broadcast permission.
     */
    public int broadcastMessage(String message) {
        print("[broadcast] ", message);
        return online.size();
    }

    public Player getPlayer(UUID uuid) {
        return online.values().stream().filter(p -> p.getUniqueId().equals(uuid)).findFirst().orElse(null);
    }

    public Collection<Player> getOnlinePlayers() {
        // A snapshot, unlike Bukkit's live read-only view, so players who join or leave afterwards
        // do not show in it.
        return List.copyOf(online.values());
    }

    /** The online player of that name, else the one with the shortest name that starts with it, in any case. */
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        return exact != null ? exact : online.values().stream().filter(p -> p.getName().toLowerCase().startsWith(name.toLowerCase()))
            .min((a, b) -> a.getName().length() - b.getName().length()).orElse(null);
    }

    public Player getPlayerExact(String name) {
        return online.get(name.toLowerCase());
    }

    public OfflinePlayer getOfflinePlayer(String name) {
        Player player = getPlayerExact(name);
        // A name that is not online always gets the offline-mode UUID, with no account lookup such
        // as an online-mode Bukkit server makes.
        return player != null ? player
            : new Offline(offlineUUID(name), name);
    }

    /** The UUID a server without sign-in gives a name. */
    public static UUID offlineUUID(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** PlayerQuitEvent, then the player is offline; a kick quits too. */
    public void quit(Player player) {
        PlayerQuitEvent event = pluginManager.callEvent(new PlayerQuitEvent(player, player.getName() + " left the game"));
        online.remove(player.getName().toLowerCase());
        if (event.getQuitMessage() != null) broadcastMessage(event.getQuitMessage());
    }

    public boolean isOp(String name) {
        return ops.contains(name.toLowerCase());
    }

    /** Granted with perm, or default true, or op and the node is not default false. */
    public boolean hasPermission(Player player, String node) {
        Permission added = pluginManager.getPermission(node);
        // Any default other than true or false, such as not op, acts like op here, though Bukkit
        // grants a not op node only to non-operators; child nodes are not expanded either.
        String def = permissionDefaults.getOrDefault(node, added == null ? "op" : added.getDefault().name().toLowerCase());
        return granted.getOrDefault(player.getName().toLowerCase(), Set.of()).contains(node)
            || def.equals("true") || (player.isOp() && !def.equals("false"));
    }

    /** Acts on one console line. */
    public void run(String line) {
        line = line.strip();
        if (line.isEmpty() || line.startsWith("#")) return;
        if (line.startsWith("/")) {
            dispatch(console, line.substring(1));
            return;
        }
        String[] w = line.split("\\s+");
        try {
            switch (w[0]) {
                case "join" -> join(w[1], w.length > 2 ? w[2] : "127.0.0.1");
                case "op" -> ops.add(w[1].toLowerCase());
                case "perm" -> granted.computeIfAbsent(w[1].toLowerCase(), k -> new HashSet<>()).add(w[2]);
                case "chat" -> chat(player(w[1]), line.split("\\s+", 3)[2]);
                case "cmd" -> dispatch(player(w[1]), line.split("\\s+", 3)[2].substring(1));
                case "quit" -> quit(player(w[1]));
                case "move" -> move(player(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]));
                case "look" -> packet(player(w[1]), PacketType.Play.Client.LOOK);
                case "flying" -> packet(player(w[1]), PacketType.Play.Client.FLYING);
                case "swing" -> packet(player(w[1]), PacketType.Play.Client.ARM_ANIMATION);
                case "use" -> packet(player(w[1]), PacketType.Play.Client.USE_ITEM);
                case "attack" -> attack(player(w[1]), player(w[2]));
                case "release" -> dig(player(w[1]), EnumWrappers.PlayerDigType.RELEASE_USE_ITEM);
                case "dig" -> {
                    player(w[1]).setTargetBlock(block(w, 3));
                    dig(player(w[1]), EnumWrappers.PlayerDigType.valueOf(w[2].toUpperCase() + "_DESTROY_BLOCK"));
                }
                case "place" -> place(player(w[1]), block(w, 2), Material.valueOf(w[5].toUpperCase()));
                case "break" -> {
                    Block block = block(w, 2);
                    if (!pluginManager.callEvent(new BlockBreakEvent(block, player(w[1]))).isCancelled()) block.setType(Material.AIR);
                }
                case "click" -> {
                    PacketContainer packet = new PacketContainer(PacketType.Play.Client.WINDOW_CLICK);
                    packet.getIntegers().write(0, 0).write(1, Integer.parseInt(w[2]));
                    protocolManager.pass(player(w[1]), packet);
                }
                case "eat" -> pluginManager.callEvent(new PlayerItemConsumeEvent(player(w[1])));
                case "regen" -> {
                    Player player = player(w[1]);
                    // Health rises before the event fires, and handlers cannot cancel or change
                    // it; Bukkit fires the event first, with the amount, and lets it be cancelled.
                    player.setHealth(Math.min(player.getMaxHealth(), player.getHealth() + Double.parseDouble(w[2])));
                    pluginManager.callEvent(new EntityRegainHealthEvent(player));
                }
                case "velocity" -> player(w[1]).setVelocity(new Vector(Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4])));
                case "set" -> player(w[1]).set(w[2], w[3]);
                case "block" -> block(w, 1).setType(Material.valueOf(w[4].toUpperCase()));
                case "tick" -> {
                    for (int i = w.length > 1 ? Integer.parseInt(w[1]) : 1; i > 0; i--) scheduler.tick();
                }
                case "sleep" -> Thread.sleep(Long.parseLong(w[1]));
                case "stop" -> stop();
                default -> print("[server] ", "Unknown line: " + line);
            }
        } catch (RuntimeException | InterruptedException e) {
            print("[server] ", "Cannot run '" + line + "': " + e);
        }
    }

    private Player player(String name) {
        Player player = getPlayerExact(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    private void join(String name, String ip) {
        Player player = new Player(this, name, ip, new Location(world, 0.5, 64, 0.5));
        PlayerLoginEvent login = pluginManager.callEvent(new PlayerLoginEvent(player, new InetSocketAddress(ip, 25565).getAddress()));
        if (login.getResult() != PlayerLoginEvent.Result.ALLOWED) {
            print("[refused " + name + "] ", login.getKickMessage());
            return;
        }
        online.put(name.toLowerCase(), player);
        PlayerJoinEvent event = pluginManager.callEvent(new PlayerJoinEvent(player, name + " joined the game"));
        if (event.getJoinMessage() != null) broadcastMessage(event.getJoinMessage());
    }

    private Block block(String[] w, int from) {
        return world.getBlockAt(Integer.parseInt(w[from]), Integer.parseInt(w[from + 1]), Integer.parseInt(w[from + 2]));
    }

    /** A client packet with no fields the plug-ins read; true unless cancelled. */
    private boolean packet(Player player, PacketType type) {
        return protocolManager.pass(player, new PacketContainer(type));
    }

    private void attack(Player player, Player target) {
        PacketContainer packet = new PacketContainer(PacketType.Play.Client.USE_ENTITY);
        packet.getIntegers().write(0, target.getEntityId());
        packet.getEntityUseActions().write(0, EnumWrappers.EntityUseAction.ATTACK);
        // No health is taken here, whatever the handlers do.
        if (protocolManager.pass(player, packet)) pluginManager.callEvent(new EntityDamageByEntityEvent(player, target));
    }

    private void dig(Player player, EnumWrappers.PlayerDigType type) {
        PacketContainer packet = new PacketContainer(PacketType.Play.Client.BLOCK_DIG);
        packet.getPlayerDigTypes().write(0, type);
        protocolManager.pass(player, packet);
    }

    private void place(Player player, Block block, Material type) {
        if (!packet(player, PacketType.Play.Client.BLOCK_PLACE)) return;
        // The block below always stands for the one placed against, while in Bukkit it is the
        // block the player clicked.
        BlockPlaceEvent event = new BlockPlaceEvent(block, block.getRelative(BlockFace.DOWN), player);
        if (!pluginManager.callEvent(event).isCancelled()) block.setType(type);
    }

    private void chat(Player player, String message) {
        // Handlers can only cancel the line here: Bukkit's event also lets them change the text,
        // format and recipients, and it is usually fired off the main thread.
        if (pluginManager.callEvent(new AsyncPlayerChatEvent(player, message)).isCancelled()) return;
        for (Player recipient : getOnlinePlayers()) {
            recipient.sendMessage("<" + player.getName() + "> " + message);
        }
    }

    private void move(Player player, double x, double y, double z) {
        PacketContainer packet = new PacketContainer(PacketType.Play.Client.POSITION);
        packet.getDoubles().write(0, x).write(1, y).write(2, z);
        if (!protocolManager.pass(player, packet)) return;
        PlayerMoveEvent event = new PlayerMoveEvent(player, player.getLocation(), new Location(world, x, y, z));
        if (!pluginManager.callEvent(event).isCancelled()) {
            player.teleport(event.getTo());
        }
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.strip().split("\\s+");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        try {
            command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException e) {
            command.getPlugin().getLogger().log(Level.SEVERE, "Unhandled exception executing command '" + words[0] + "': " + e, e);
            sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
        }
    }
}
