// Stand-in server (no registry serves a Minecraft server): the plug-in manager. Loads plug-ins through
// the stand-in loader, keeps their commands and permission defaults from plugin.yml, and calls the
// @EventHandler methods whose single parameter is exactly the event's class.
package standin;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.StandInPluginLoader;

public final class StandInPluginManager implements PluginManager {
    /** Dependencies that the stand-in itself provides. */
    private static final Set<String> BUILT_IN = Set.of("ProtocolLib");

    private record Handler(Listener listener, Method method, Plugin plugin, Class<?> eventClass, boolean ignoreCancelled) {
    }

    private final StandInServer server;
    private final StandInPluginLoader loader;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    StandInPluginManager(StandInServer server) {
        this.server = server;
        this.loader = new StandInPluginLoader(server, server.getPluginsFolder(), server::print);
    }

    /** Loads every jar or folder of the plugins folder that holds a plugin.yml (dependencies first). */
    public Plugin[] loadPlugins(File directory) {
        File[] files = directory.listFiles();
        if (files == null) return new Plugin[0];
        Arrays.sort(files);
        Map<File, PluginDescriptionFile> found = new LinkedHashMap<>();
        for (File file : files) {
            if (!file.isDirectory() && !file.getName().endsWith(".jar")) continue;
            try {
                PluginDescriptionFile description = StandInPluginLoader.readDescription(file);
                if (description != null) found.put(file, description);
            } catch (Exception e) {
                server.print("[SEVERE] Could not load '" + file + "': " + e);
            }
        }
        List<Plugin> loaded = new ArrayList<>();
        boolean progress = true;
        while (!found.isEmpty() && progress) {
            progress = false;
            for (var it = found.entrySet().iterator(); it.hasNext(); ) {
                var entry = it.next();
                // Only depend decides the load order here; softdepend and loadbefore are never
                // read. Bukkit also orders plug-ins by those two entries.
                if (!entry.getValue().getDepend().stream().allMatch(this::dependencyPresent)) continue;
                it.remove();
                progress = true;
                Plugin plugin = loadPlugin(entry.getKey());
                if (plugin != null) loaded.add(plugin);
            }
        }
        found.keySet().forEach(this::loadPlugin); // reports the missing dependency
        return loaded.toArray(new Plugin[0]);
    }

    private boolean dependencyPresent(String name) {
        synchronized (plugins) {
            return BUILT_IN.contains(name) || plugins.containsKey(name);
        }
    }

    /** Reads plugin.yml, builds the plug-in, registers its commands and permissions, calls onLoad. Null on failure. */
    public Plugin loadPlugin(File source) {
        JavaPlugin plugin;
        try {
            PluginDescriptionFile description = StandInPluginLoader.readDescription(source);
            if (description == null) throw new IllegalArgumentException("no plugin.yml");
            for (String dependency : description.getDepend()) {
                if (!dependencyPresent(dependency)) throw new IllegalStateException("Unknown dependency " + dependency);
            }
            if (getPlugin(description.getName()) != null) throw new IllegalStateException("Duplicate plugin " + description.getName());
            plugin = loader.load(source, description);
        } catch (Throwable t) {
            report("[SEVERE] Could not load '" + source + "'", t);
            return null;
        }
        PluginDescriptionFile description = plugin.getDescription();
        synchronized (plugins) {
            plugins.put(description.getName(), plugin);
        }
        description.getPermissionSections().forEach((permission, section) -> {
            Object def = section.get("default");
            if (def != null) permissionDefaults.put(permission.toLowerCase(Locale.ROOT), def.toString());
        });
        description.getCommands().forEach((name, section) -> registerCommand(plugin, name, section));
        plugin.getLogger().info("Loading " + description.getFullName());
        try {
            plugin.onLoad();
        } catch (Throwable t) {
            report("[SEVERE] Error initializing plugin " + description.getFullName(), t);
        }
        return plugin;
    }

    private void registerCommand(Plugin plugin, String name, Map<String, Object> section) {
        PluginCommand command = new PluginCommand(name, plugin);
        Object usage = section.get("usage");
        Object aliases = section.get("aliases");
        if (usage != null) command.setUsage(usage.toString());
        List<String> aliasList = new ArrayList<>();
        if (aliases instanceof List) ((List<?>) aliases).forEach(alias -> aliasList.add(String.valueOf(alias)));
        else if (aliases != null) aliasList.add(aliases.toString());
        command.setAliases(aliasList);
        commands.put(name.toLowerCase(Locale.ROOT), command);
        for (String alias : aliasList) commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command);
    }

    /** The command with this name or alias, or null. */
    public PluginCommand getCommand(String label) {
        return commands.get(label.toLowerCase(Locale.ROOT));
    }

    /** Names and aliases of the commands of enabled plug-ins. */
    public Set<String> getCommandLabels() {
        Set<String> labels = new LinkedHashSet<>();
        commands.forEach((label, command) -> {
            if (command.getPlugin().isEnabled()) labels.add(label);
        });
        return labels;
    }

    /** The "default:" a plugin.yml declares for this permission (true, false, op, not op), or null. */
    public String getPermissionDefault(String permission) {
        return permissionDefaults.get(permission.toLowerCase(Locale.ROOT));
    }

    public void enablePlugins() {
        for (Plugin plugin : getPlugins()) {
            if (!plugin.isEnabled()) enablePlugin(plugin);
        }
    }

    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) return;
        plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        loader.enable((JavaPlugin) plugin);
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        loader.disable((JavaPlugin) plugin);
        server.getScheduler().cancelTasks(plugin);
        handlers.removeIf(handler -> handler.plugin() == plugin);
    }

    /** Disables every plug-in (last loaded first) and closes their class loaders. */
    public void disablePlugins() {
        Plugin[] all = getPlugins();
        for (int i = all.length - 1; i >= 0; i--) disablePlugin(all[i]);
        for (Plugin plugin : all) loader.close((JavaPlugin) plugin);
    }

    @Override
    public Plugin getPlugin(String name) {
        synchronized (plugins) {
            return plugins.get(name);
        }
    }

    @Override
    public Plugin[] getPlugins() {
        synchronized (plugins) {
            return plugins.values().toArray(new Plugin[0]);
        }
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    @Override
    public boolean isPluginEnabled(Plugin plugin) {
        return plugin != null && plugin == getPlugin(plugin.getName()) && plugin.isEnabled();
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Bukkit throws IllegalPluginAccessException here, but this stub throws
        // IllegalStateException, so code that catches the Bukkit type will not catch this.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.isBridge() || method.isSynthetic()) continue;
            if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                server.print("[SEVERE] " + plugin.getName() + " attempted to register an invalid EventHandler method signature \"" + method + "\"");
                continue;
            }
            method.setAccessible(true);
            handlers.add(new Handler(listener, method, plugin, method.getParameterTypes()[0], annotation.ignoreCancelled()));
        }
    }

    @Override
    public void callEvent(Event event) {
        // Handlers run in registration order, and only those whose parameter is exactly the
        // event's class. EventHandler priority is never read. Bukkit instead calls handlers from
        // LOWEST to MONITOR and also reaches handlers declared for a superclass that shares the
        // event's handler list. For example, an EntityDamageEvent handler gets
        // EntityDamageByEntityEvent in Bukkit but not here.
        for (Handler handler : handlers) {
            if (handler.eventClass() != event.getClass() || !handler.plugin().isEnabled()) continue;
            if (handler.ignoreCancelled() && event instanceof Cancellable && ((Cancellable) event).isCancelled()) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException e) {
                report("[SEVERE] Could not pass event " + event.getEventName() + " to " + handler.plugin().getDescription().getFullName(), e.getCause());
            } catch (IllegalAccessException e) {
                report("[SEVERE] Could not pass event " + event.getEventName() + " to " + handler.plugin().getDescription().getFullName(), e);
            }
        }
    }

    private void report(String message, Throwable t) {
        StringWriter trace = new StringWriter();
        t.printStackTrace(new PrintWriter(trace));
        server.print(message);
        server.print(trace.toString().stripTrailing());
    }
}
