// Stand-in for the Minecraft server that hosts Bukkit plug-ins: it loads each plug-in named by a plugin.yml on its
// classpath, enables them, runs 20 ticks a second and dispatches the command lines typed at its console.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class StandInServer implements PluginManager, BukkitScheduler {

    private static final Logger LOG = Logger.getLogger("Minecraft");

    /** The console: an operator whose messages also go to standard output. */
    public final Console console = new Console();
    final List<Player> players = new ArrayList<>();
    final BanList banList = new BanList() {
        private final Map<String, BanEntry> entries = new HashMap<>();

        @Override
        public BanEntry addBan(String target, String reason, Date expires, String source) {
            BanEntry entry = () -> reason;
            entries.put(target.toLowerCase(Locale.ROOT), entry);
            return entry;
        }

        @Override
        public boolean isBanned(String target) {
            return entries.containsKey(target.toLowerCase(Locale.ROOT));
        }
    };
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<Method, Listener> handlers = new LinkedHashMap<>();
    private final List<Map.Entry<Long, Runnable>> tasks = new ArrayList<>();
    private long currentTick;

    /**
     * Loads the plug-ins whose plugin.yml is on the classpath (only those named, when names are given), each with
     * the data folder pluginsFolder/name, and enables them, a plug-in named in another's softdepend first.
     */
    public static StandInServer start(File pluginsFolder, String... only) throws Exception {
        StandInServer server = new StandInServer();
        Bukkit.server = server;
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        List<PluginDescriptionFile> found = new ArrayList<>();
        Set<String> softDepended = new HashSet<>();
        for (URL url : Collections.list(loader.getResources("plugin.yml"))) {
            try (InputStream in = url.openStream()) {
                PluginDescriptionFile description = new PluginDescriptionFile(in);
                if (only.length > 0 && !Arrays.asList(only).contains(description.getName())) continue;
                found.add(description);
                softDepended.addAll(description.getSoftDepend());
            }
        }
        // Only soft dependencies order enabling here; Bukkit also honours depend and loadbefore,
        // and loads plug-ins from jars in the plugins folder.
        found.sort(Comparator.comparing((PluginDescriptionFile d) -> !softDepended.contains(d.getName())));
        for (PluginDescriptionFile description : found) {
            JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
            plugin.init(description, new File(pluginsFolder, description.getName()));
            server.plugins.put(description.getName(), plugin);
        }
        for (Plugin plugin : server.plugins.values()) {
            LOG.info("Enabling " + plugin.getDescription().getName() + " v" + plugin.getDescription().getVersion());
            // An exception from onEnable propagates out of start, whereas Bukkit logs it and
            // disables that plug-in.
            plugin.onEnable();
        }
        return server;
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = start(new File("plugins"));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException ignored) {
                // the end of input stops the server below
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        for (long nextTick = System.currentTimeMillis(); ; nextTick += 50) {
            String line;
            while ((line = lines.poll(Math.max(0, nextTick - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null) {
                if (line.trim().equals("stop")) {
                    server.stop();
                    return;
                }
                if (!line.trim().isEmpty()) server.dispatchCommand(server.console, line);
            }
            server.tick(1);
        }
    }

    /** Disables the plug-ins, the last enabled first. */
    public void stop() {
        List<Plugin> enabled = new ArrayList<>(plugins.values());
        Collections.reverse(enabled);
        for (Plugin plugin : enabled) plugin.onDisable();
        handlers.clear();
    }

    /** A player joins with these items in its inventory: it is online and the join event is fired. */
    public StandInPlayer join(String name, ItemStack... items) {
        StandInPlayer player = new StandInPlayer(this, name);
        for (int i = 0; i < items.length; i++) player.getInventory().setItem(i, items[i]);
        players.add(player);
        callEvent(new PlayerJoinEvent(player));
        return player;
    }

    /** Runs the given number of ticks, each running the tasks that are due. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            currentTick++;
            List<Map.Entry<Long, Runnable>> due = new ArrayList<>();
            for (Map.Entry<Long, Runnable> task : tasks) {
                if (task.getKey() <= currentTick) due.add(task);
            }
            tasks.removeAll(due);
            for (Map.Entry<Long, Runnable> task : due) task.getValue().run();
        }
    }

    /** Routes a command line by a command name or alias of a plug-in's plugin.yml to its onCommand. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().replaceFirst("^/", "").split("\\s+");
        String label = words[0].toLowerCase(Locale.ROOT);
        for (Plugin plugin : plugins.values()) {
            for (Map.Entry<String, Map<String, Object>> command : plugin.getDescription().getCommands().entrySet()) {
                Object aliases = command.getValue() == null ? null : command.getValue().get("aliases");
                if (command.getKey().equals(label) || aliases instanceof List && ((List<?>) aliases).contains(label)) {
                    // No command permission is checked, and a false return sends no usage text,
                    // unlike Bukkit's plug-in commands.
                    return plugin.onCommand(sender, new Command(command.getKey()) { }, label, Arrays.copyOfRange(words, 1, words.length));
                }
            }
        }
        LOG.info("Unknown command: " + commandLine);
        return false;
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned and the plugin argument is dropped; Bukkit also finds
        // non-public handlers and ties them to their plug-in.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class)) handlers.put(method, listener);
        }
    }

    @Override
    public void callEvent(Event event) {
        // Handlers run in registration order regardless of priority or ignoreCancelled, and a
        // handler's exception is rethrown. Bukkit instead orders handlers by priority, skips
        // cancelled events where asked and logs handler exceptions.
        for (Map.Entry<Method, Listener> handler : handlers.entrySet()) {
            if (!handler.getKey().getParameterTypes()[0].isInstance(event)) continue;
            try {
                handler.getKey().invoke(handler.getValue(), event);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskLater(plugin, task, 1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        tasks.add(new AbstractMap.SimpleEntry<>(currentTick + Math.max(1, delay), task));
        return new BukkitTask() { };
    }

    public static final class Console extends StandInSender implements ConsoleCommandSender {

        Console() {
            super("CONSOLE", true);
        }

        @Override
        public void sendMessage(String message) {
            super.sendMessage(message);
            System.out.println(message);
        }
    }
}
