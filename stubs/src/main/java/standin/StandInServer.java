/*
 * Stand-in for a Bukkit game server, which no registry serves here: it loads one plug-in, enables it, runs
 * its scheduled tasks on one main thread and turns typed lines into joins, deaths, quits and commands.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server, BukkitScheduler, PluginManager {
    private static final Logger LOG = Logger.getLogger("Server");

    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final ScheduledExecutorService timers = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "Server-timers");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, StandInPlayer> online = new LinkedHashMap<>();
    private final Set<String> ops = new HashSet<>(Set.of("console"));
    private final List<Listener> listeners = new ArrayList<>();
    private final File root;
    private JavaPlugin plugin;
    public final Sender console = new Sender("console");

    /** The plug-in's data folder is plugins/NAME under root. */
    public StandInServer(File root) {
        this.root = root;
    }

    /** Loads the plug-in jar given, then runs the lines typed (see exec) until stop or the end of the input. */
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: java -jar stubs-1.0.0-server.jar PLUGIN.jar");
            System.exit(2);
        }
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %4$s: %5$s%6$s%n");
        StandInServer server = new StandInServer(new File("."));
        URL jar = new File(args[0]).toURI().toURL();
        server.load(new URLClassLoader(new URL[] {jar}, StandInServer.class.getClassLoader()));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)).lines().forEach(lines::add);
            lines.add("stop");
        }, "Server-input");
        reader.setDaemon(true);
        reader.start();
        while (true) {
            // A line runs once the tasks that the previous one started have settled, as when typed by hand.
            server.settle();
            String line = lines.poll(50, TimeUnit.MILLISECONDS);
            if (line == null || line.isBlank()) {
                continue;
            }
            if (line.trim().equals("stop")) {
                break;
            }
            try {
                server.exec(line);
            } catch (RuntimeException | UnknownHostException e) {
                System.out.println("Cannot run '" + line + "': " + e);
            }
        }
        server.stop();
        System.exit(0);
    }

    /** Reads plugin.yml through the loader, creates the main class and enables it. */
    public JavaPlugin load(ClassLoader loader) throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        Map<?, ?> commands = (Map<?, ?>) description.getOrDefault("commands", Map.of());
        plugin.init(this, new File(root, "plugins/" + name), name, commands.keySet());
        plugin.setEnabled(true);
        return plugin;
    }

    /**
     * One typed line: join NAME IP, death NAME [KILLER], quit NAME, op NAME, or NAME|console /COMMAND [ARGS].
     */
    public void exec(String line) throws UnknownHostException {
        String[] w = line.trim().split("\\s+");
        switch (w[0]) {
            case "join" -> {
                StandInPlayer p = new StandInPlayer(w[1], w[2]);
                online.put(w[1], p);
                fire(new PlayerJoinEvent(p));
            }
            case "death" -> {
                StandInPlayer p = player(w[1]);
                p.killer = w.length > 2 ? player(w[2]) : null;
                fire(new PlayerDeathEvent(p));
            }
            case "quit" -> {
                StandInPlayer p = player(w[1]);
                fire(new PlayerQuitEvent(p));
                online.remove(w[1]);
                p.online = false;
            }
            case "op" -> ops.add(w[1]);
            default -> {
                Sender sender = w[0].equals("console") ? console : player(w[0]);
                String label = w[1].substring(1);
                PluginCommand command = plugin.isEnabled() ? plugin.getCommand(label) : null;
                if (command == null) {
                    sender.sendMessage("Unknown command: " + w[1]);
                } else {
                    command.execute(sender, label, Arrays.copyOfRange(w, 2, w.length));
                }
            }
        }
    }

    public StandInPlayer player(String name) {
        StandInPlayer p = online.get(name);
        if (p == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return p;
    }

    /** Runs the main thread's tasks until none has come for 100 ms. */
    public void settle() throws InterruptedException {
        for (Runnable task; (task = tasks.poll(100, TimeUnit.MILLISECONDS)) != null; ) {
            try {
                task.run();
            } catch (RuntimeException e) {
                LOG.log(Level.SEVERE, "A scheduled task failed", e);
            }
        }
    }

    public void stop() {
        plugin.setEnabled(false);
        timers.shutdownNow();
    }

    private void fire(Object event) {
        if (!plugin.isEnabled()) {
            return;
        }
        for (Listener listener : listeners) {
            // Only public handler methods are found here, and they run in this order with no
            // priorities, where Bukkit also calls non-public handlers and sorts them by priority.
            for (Method m : listener.getClass().getMethods()) {
                if (m.isAnnotationPresent(EventHandler.class) && m.getParameterTypes()[0].isInstance(event)) {
                    try {
                        m.invoke(listener, event);
                    } catch (ReflectiveOperationException e) {
                        LOG.log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName(), e);
                    }
                }
            }
        }
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return new ArrayList<>(online.values());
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
    public BukkitTask runTask(Plugin owner, Runnable task) {
        // Queued tasks run only when settle drains the queue, not on a game tick. The returned
        // task has no members, so it cannot be cancelled as a Bukkit task can.
        tasks.add(task);
        return new BukkitTask() { };
    }

    @Override
    public BukkitTask runTaskTimer(Plugin owner, Runnable task, long delay, long period) {
        timers.scheduleAtFixedRate(() -> tasks.add(task), delay * 50, Math.max(1, period) * 50, TimeUnit.MILLISECONDS);
        return new BukkitTask() { };
    }

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        listeners.add(listener);
    }

    /**
     * The owner's timers keep firing after this, unlike Bukkit, which cancels a disabled plug-in's
     * tasks; only the enabled check in fire stops its listeners.
     */
    @Override
    public void disablePlugin(Plugin owner) {
        ((JavaPlugin) owner).setEnabled(false);
    }

    /** The console, or a player: prints each message as [NAME] TEXT and keeps it in messages. */
    public class Sender implements CommandSender {
        public final List<String> messages = new CopyOnWriteArrayList<>();
        private final String name;

        Sender(String name) {
            this.name = name;
        }

        @Override
        public void sendMessage(String message) {
            messages.add(message);
            System.out.println("[" + name + "] " + message);
        }

        @Override
        public boolean hasPermission(String permission) {
            // Every permission is granted to ops and refused to everyone else, where Bukkit
            // resolves each permission's own default and grants.
            return ops.contains(name);
        }

        @Override
        public String getName() {
            return name;
        }
    }

    public final class StandInPlayer extends Sender implements Player {
        private final InetSocketAddress address;
        private boolean online = true;
        private Player killer;

        StandInPlayer(String name, String ip) throws UnknownHostException {
            super(name);
            this.address = new InetSocketAddress(InetAddress.getByName(ip), 0);
        }

        /** As an offline-mode server derives it from the name. */
        @Override
        public UUID getUniqueId() {
            return UUID.nameUUIDFromBytes(("OfflinePlayer:" + getName()).getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public boolean isOnline() {
            return online;
        }

        @Override
        public InetSocketAddress getAddress() {
            // The port is always 0 here, where Bukkit gives the port of the player's connection.
            return address;
        }

        @Override
        public Player getKiller() {
            return killer;
        }
    }
}
