package dalretia.spigot.boneanticheat;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.StandInServer;
import standin.StatsServer;

/**
 * Loads the plug-in from target/classes through the stand-in server's own loader, with the XSeries
 * jar already in lib/ and stats.url pointed at a stats stand-in on this machine.
 */
public abstract class ServerHarness {
    @TempDir
    protected Path dir;
    protected StandInServer server;
    protected BoneAntiCheat plugin;
    protected StatsServer stats;
    protected File dataFolder;
    protected StandInPlayer steve;
    protected StandInPlayer alex;
    protected StandInPlayer bob;

    /** Starts the server; settings are config.yml key/value pairs written before the plug-in loads. */
    protected void start(Object... settings) throws Exception {
        stats = new StatsServer(0);
        stats.start();
        server = new StandInServer(dir.toFile());
        dataFolder = new File(server.getPluginsFolder(), "BoneAntiCheat");
        Files.createDirectories(dataFolder.toPath().resolve("lib"));
        Files.copy(Path.of("target/test-lib/XSeries-13.6.0.jar"), dataFolder.toPath().resolve("lib/XSeries-13.6.0.jar"));
        YamlConfiguration config = YamlConfiguration.loadConfiguration(new File("target/classes/config.yml"));
        config.set("stats.url", stats.getUrl());
        for (int i = 0; i < settings.length; i += 2) {
            config.set((String) settings[i], settings[i + 1]);
        }
        config.save(new File(dataFolder, "config.yml"));
        plugin = (BoneAntiCheat) server.loadPlugin(new File("target/classes"));
        server.enablePlugins();
    }

    @AfterEach
    void stop() throws Exception {
        if (server == null) return;
        for (StandInPlayer player : server.getOnlinePlayers()) {
            server.quit(player.getName());
        }
        server.shutdown();
        server.awaitAsync(5000);
        stats.stop();
    }

    /** Steve (an operator, so staff), Alex and Bob join. */
    protected void joinAll() {
        steve = server.join("Steve", true);
        alex = server.join("Alex", false);
        bob = server.join("Bob", false);
    }

    /** Sets a model.yml value; the checks read that file on every flag. */
    protected void model(String path, Object value) throws Exception {
        File file = new File(dataFolder, "model.yml");
        YamlConfiguration model = YamlConfiguration.loadConfiguration(file);
        model.set(path, value);
        model.save(file);
    }

    /** Lets scheduled main-thread and async work (flags, setbacks, uploads) run out. */
    protected void settle() throws Exception {
        for (int i = 0; i < 3; i++) {
            server.awaitAsync(5000);
            server.runTicks(2);
        }
        server.awaitAsync(5000);
    }

    /** Moves onto the ground at z 3.5, then three air moves 510 ms apart: the fly check counts each. */
    protected void hover(StandInPlayer... players) throws Exception {
        for (StandInPlayer player : players) {
            server.move(player, 0.5, 64, 3.5, true);
        }
        for (int i = 0; i < 3; i++) {
            if (i > 0) Thread.sleep(510);
            for (StandInPlayer player : players) {
                server.move(player, 0.5, 66, 3.5, false);
            }
        }
        settle();
    }

    /** A one-way yaw sweep of 200 degrees within 60 ms, then an attack on the target: AimA's pattern. */
    protected void aimA(StandInPlayer player, StandInPlayer target) throws Exception {
        float yaw = player.getLocation().getYaw();
        server.look(player, yaw, 0);
        Thread.sleep(70); // earlier rotations leave AimA's 60 ms window
        server.look(player, yaw + 100, 0);
        server.look(player, yaw + 200, 0);
        server.attack(player, target);
        settle();
    }

    protected static boolean has(List<String> lines, String text) {
        return lines.stream().anyMatch(line -> line.contains(text));
    }
}
