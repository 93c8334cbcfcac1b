// Stand-in for the Paper server: Bukkit's Server, and the host that loads the plugins in plugins/,
// ticks 20 times a second and reads console lines (see the README).
package org.bukkit;

import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;

import com.aquacore.api.AquaCoreAPI;

import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.event.player.*;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {

    private final File pluginsDir;
    private final World world = new World();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    public final Map<String, Player> players = new LinkedHashMap<>();
    public final CommandSender console = new CommandSender("console");

    public Server(File pluginsDir, boolean aquaCore) {
        this.pluginsDir = pluginsDir;
        AquaCoreAPI.load(aquaCore);
    }

    public PluginManager getPluginManager() { return pluginManager; }

    public BukkitScheduler getScheduler() { return scheduler; }

    /** Loads and enables the plugin whose plugin.yml is at that address, its classes from cl. */
    public JavaPlugin load(ClassLoader cl, URL pluginYml) throws Exception {
        PluginDescriptionFile description;
        try (InputStream in = pluginYml.openStream()) {
            description = new PluginDescriptionFile(new Yaml().load(in));
        }
        JavaPlugin plugin = (JavaPlugin) cl.loadClass(description.getMain()).getConstructor().newInstance();
        plugin.init(this, description, new File(pluginsDir, description.getName()), pluginYml);
        plugins.add(plugin);
        plugin.setEnabled(true);
        return plugin;
    }

    /** Pre-login, then join; null when refused. */
    public Player join(String name, String ip) throws Exception {
        // Pre-login and join run back to back on the calling thread; Bukkit fires the pre-login
        // event on its own async thread before a player exists.
        InetAddress address = InetAddress.getByName(ip);
        AsyncPlayerPreLoginEvent login = new AsyncPlayerPreLoginEvent(name, address);
        pluginManager.callEvent(login);
        if (login.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            System.out.println(name + " was refused: " + login.getKickMessage().replaceAll("\u00a7.", ""));
            return null;
        }
        Player player = new Player(this, name, new InetSocketAddress(address, 25565), new Location(world, 0, 64, 0));
        players.put(name, player);
        System.out.println(name + " joined");
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    /** Chat is seen by every player; a text starting with / is a command. */
    public void chat(Player player, String text) {
        if (text.startsWith("/")) {
            dispatch(player, text.substring(1));
            return;
        }
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, text);
        pluginManager.callEvent(event);
        if (event.isCancelled()) return;
        // Every player gets the line; in Bukkit the event's recipients and format decide.
        for (Player p : new ArrayList<>(players.values())) p.sendMessage("<" + player.getName() + "> " + text);
    }

    public void move(Player player, double x, double y, double z) {
        PlayerMoveEvent event = new PlayerMoveEvent(player, new Location(world, x, y, z));
        pluginManager.callEvent(event);
        player.location = event.getTo();
        System.out.println(player.getName() + " stands at " + player.location.x() + " " + player.location.y() + " "
                + player.location.z());
    }

    /** Also the end of a kick, as on a real server. */
    public void quit(Player player) {
        if (players.remove(player.getName()) == null) return;
        player.online = false;
        System.out.println(player.getName() + " left");
        pluginManager.callEvent(new PlayerQuitEvent(player));
    }

    /** A command line without its slash, routed by the plugins' plugin.yml. */
    public void dispatch(CommandSender sender, String line) {
        String[] words = line.trim().split(" +");
        for (JavaPlugin plugin : plugins) {
            // Matches only the exact plugin.yml name, with no aliases and no permission check,
            // unlike Bukkit's plugin commands.
            if (!plugin.getDescription().getCommands().containsKey(words[0])) continue;
            if (plugin.isEnabled()) {
                plugin.onCommand(sender, new Command(words[0]), words[0], Arrays.copyOfRange(words, 1, words.length));
            } else {
                sender.sendMessage("Plugin " + plugin.getDescription().getName() + " is disabled.");
            }
            return;
        }
        sender.sendMessage("Unknown command.");
    }

    public void stop() {
        for (JavaPlugin plugin : plugins) pluginManager.disablePlugin(plugin);
    }

    /** One console line; false on stop. */
    private boolean console(String line) throws Exception {
        String[] w = line.trim().split(" ", 3);
        Player p = w.length > 1 ? players.get(w[1]) : null;
        switch (w[0]) {
            case "join" -> join(w[1], w[2]);
            case "chat" -> chat(p, w[2]);
            case "move" -> {
                String[] xyz = w[2].split(" ");
                move(p, Double.parseDouble(xyz[0]), Double.parseDouble(xyz[1]), Double.parseDouble(xyz[2]));
            }
            case "quit" -> quit(p);
            case "map" -> ((MapMeta) p.getInventory().getItemInMainHand().getItemMeta()).getMapView().render(p)
                    .write(new File(w[2]));
            case "stop" -> {
                return false;
            }
            default -> dispatch(console, line);
        }
        return true;
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %5$s%n");
        Server server = new Server(new File("plugins"), !Arrays.asList(args).contains("--no-aquacore"));
        File[] jars = server.pluginsDir.listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            URLClassLoader cl = new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader());
            server.load(cl, cl.findResource("plugin.yml"));
        }
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            new BufferedReader(new InputStreamReader(System.in)).lines().forEach(lines::add);
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        for (boolean running = true; running; Thread.sleep(50)) {
            try {
                for (String line; running && (line = lines.poll()) != null; ) running = server.console(line);
                server.scheduler.tick(1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        server.stop();
    }
}
