// Stand-in for Bukkit's plug-in loader: reads plugin.yml from a jar or a folder, builds the plug-in
// in its own class loader and switches it on and off. Used by the stand-in server (package standin).
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Consumer;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;

public final class StandInPluginLoader {
    /** What the next JavaPlugin built on this thread receives in its constructor. */
    private record Init(Server server, PluginDescriptionFile description, File dataFolder, URLClassLoader classLoader, Logger logger) {
    }

    private static final ThreadLocal<Init> PENDING = new ThreadLocal<>();

    private final Server server;
    private final File pluginsFolder;
    private final Consumer<String> out;

    /** out receives every line the plug-ins log. */
    public StandInPluginLoader(Server server, File pluginsFolder, Consumer<String> out) {
        this.server = server;
        this.pluginsFolder = pluginsFolder;
        this.out = out;
    }

    /** The plugin.yml of a jar or folder, or null when it has none. */
    public static PluginDescriptionFile readDescription(File source) throws IOException {
        if (source.isDirectory()) {
            File yml = new File(source, "plugin.yml");
            if (!yml.isFile()) return null;
            try (Reader reader = Files.newBufferedReader(yml.toPath(), StandardCharsets.UTF_8)) {
                return new PluginDescriptionFile(reader);
            }
        }
        try (JarFile jar = new JarFile(source)) {
            ZipEntry entry = jar.getEntry("plugin.yml");
            if (entry == null) return null;
            try (Reader reader = new InputStreamReader(jar.getInputStream(entry), StandardCharsets.UTF_8)) {
                return new PluginDescriptionFile(reader);
            }
        }
    }

    /** Builds the plug-in's main class (onLoad is not called here). Its parent class loader is the server's. */
    public JavaPlugin load(File source, PluginDescriptionFile description) throws Exception {
        URLClassLoader classLoader = new URLClassLoader(new URL[] {source.toURI().toURL()}, StandInPluginLoader.class.getClassLoader());
        try {
            File dataFolder = new File(pluginsFolder, description.getName());
            PENDING.set(new Init(server, description, dataFolder, classLoader, newLogger(description.getName())));
            Class<? extends JavaPlugin> main = Class.forName(description.getMain(), true, classLoader).asSubclass(JavaPlugin.class);
            return main.getDeclaredConstructor().newInstance();
        } catch (Exception | Error e) {
            classLoader.close();
            throw e;
        } finally {
            PENDING.remove();
        }
    }

    /** Called by the JavaPlugin constructor. */
    static void initialize(JavaPlugin plugin) {
        Init init = PENDING.get();
        if (init == null) throw new IllegalStateException("JavaPlugin requires the plug-in loader");
        PENDING.remove();
        plugin.init(init.server(), init.description(), init.dataFolder(), init.classLoader(), init.logger());
    }

    /** onEnable; a plug-in whose onEnable throws is reported and disabled. */
    public void enable(JavaPlugin plugin) {
        try {
            plugin.setEnabled(true);
        } catch (Throwable t) {
            report("[SEVERE] Error occurred while enabling " + plugin.getDescription().getFullName(), t);
            disable(plugin);
        }
    }

    public void disable(JavaPlugin plugin) {
        try {
            plugin.setEnabled(false);
        } catch (Throwable t) {
            report("[SEVERE] Error occurred while disabling " + plugin.getDescription().getFullName(), t);
        }
    }

    public void close(JavaPlugin plugin) {
        try {
            ((URLClassLoader) plugin.getClassLoader()).close();
        } catch (IOException ignored) {
        }
    }

    private void report(String message, Throwable t) {
        out.accept(message);
        StringWriter trace = new StringWriter();
        t.printStackTrace(new PrintWriter(trace));
        out.accept(trace.toString().stripTrailing());
    }

    /** A logger of its own (not registered globally) that prints "[LEVEL] [Name] message". */
    private Logger newLogger(String name) {
        Logger logger = new Logger(name, null) {
        };
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (!isLoggable(record)) return;
                String text = "[" + record.getLevel().getName() + "] [" + name + "] " + new java.util.logging.SimpleFormatter().formatMessage(record);
                if (record.getThrown() == null) out.accept(text);
                else report(text, record.getThrown());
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
}
