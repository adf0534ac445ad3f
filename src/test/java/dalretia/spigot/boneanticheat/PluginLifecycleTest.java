/*
 * Checks the plugin's start and stop. On enable it writes its data files, logs its banner and adds
 * four packet listeners. An XSeries jar in lib that cannot be read keeps it disabled. Quitting
 * clears a player's violation levels, and shutdown leaves no packet listeners.
 */
package dalretia.spigot.boneanticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import standin.StandInServer;
import standin.StatsServer;

class PluginLifecycleTest extends ServerHarness {

    @Test
    void loadsAndEnablesWithItsFilesAndBanner() throws Exception {
        start();
        assertTrue(plugin.isEnabled());
        // config.yml comes from the harness; model.yml and lang/en_US.yml must be written by the
        // plugin itself.
        for (String name : new String[]{"config.yml", "model.yml", "lang/en_US.yml"}) {
            assertTrue(new File(dataFolder, name).isFile(), name);
        }
        assertTrue(has(server.getOutput(), "XSeries dependency loaded successfully"));
        assertTrue(has(server.getOutput(), "BoneAntiCheat enabled | Version: 1.0"));
        // two aim adapters and two setback adapters
        assertEquals(4, server.getProtocolManager().getListeners().size());
    }

    @Test
    void corruptXSeriesJarDisablesThePlugin() throws Exception {
        // Builds the server by hand instead of through start(), so lib holds a text file in place
        // of the XSeries jar.
        stats = new StatsServer(0);
        server = new StandInServer(dir.toFile());
        Path lib = server.getPluginsFolder().toPath().resolve("BoneAntiCheat/lib");
        Files.createDirectories(lib);
        Files.writeString(lib.resolve("XSeries-13.6.0.jar"), "not a jar");
        plugin = (BoneAntiCheat) server.loadPlugin(new File("target/classes"));
        server.enablePlugins();

        assertFalse(plugin.isEnabled());
        assertTrue(has(server.getOutput(), "Dependencies could not be loaded, BoneAntiCheat is disabled. Reason: Failed to load XSeries"));
        assertFalse(has(server.getOutput(), "BoneAntiCheat enabled"));
    }

    @Test
    void quitClearsViolationsAndDisableRemovesPacketListeners() throws Exception {
        start();
        // A high maximum so two flags neither punish nor reset.
        model("checks.aima.max-vl", 100);
        joinAll();
        aimA(bob, alex);
        Thread.sleep(2100); // past AimA's 2 s exemption after the setback
        aimA(bob, alex);
        assertTrue(has(steve.getMessages(), "Bob failed Aim (A) (AimA - Attack after abnormal rotation (locking)) [x2/"));

        server.quit("Bob");
        steve.clearMessages();
        bob = server.join("Bob", false);
        aimA(bob, alex);
        // After the rejoin the count starts again at x1.
        assertTrue(has(steve.getMessages(), "[x1/"));

        // Waits out the exemption, so a missing alert below can only come from the removed
        // listeners.
        Thread.sleep(2100);
        server.shutdown();
        assertTrue(server.getProtocolManager().getListeners().isEmpty());
        steve.clearMessages();
        aimA(bob, alex);
        assertTrue(steve.getMessages().isEmpty());
    }
}
