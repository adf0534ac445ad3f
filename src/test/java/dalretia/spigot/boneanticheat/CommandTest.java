package dalretia.spigot.boneanticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class CommandTest extends ServerHarness {

    @Test
    void alertsToggleReloadAndTabCompletion() throws Exception {
        start();
        joinAll();

        server.dispatchCommand(steve, "bone");
        assertTrue(has(steve.getMessages(), "Usage: /bone <alerts|reload>"));
        // Steve is an operator and his alerts start enabled, so the first toggle disables them.
        server.dispatchCommand(steve, "bone alerts");
        assertTrue(has(steve.getMessages(), "Alerts disabled."));
        steve.clearMessages();
        aimA(bob, alex);
        // One flag from each check; the toggle covers the aim and fly checks alike, so neither
        // reaches Steve.
        plugin.getFlyCheck().addVl(bob, 1, "FlyCheat - test");
        assertTrue(steve.getMessages().isEmpty());
        server.dispatchCommand(steve, "bone alerts");
        assertTrue(has(steve.getMessages(), "Alerts enabled."));

        // Edits the file on disk, not plugin.getConfig(), so only the reload can make the change
        // visible.
        File configFile = new File(dataFolder, "config.yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(configFile);
        config.set("alerts.detailed", false);
        config.save(configFile);
        server.dispatchCommand(server.getConsoleSender(), "bone reload");
        assertTrue(has(server.getOutput(), "Configuration reloaded."));
        steve.clearMessages();
        Thread.sleep(2100); // past AimA's 2 s exemption after the setback
        aimA(bob, alex);
        // After the reload detailed alerts are off, and this single flag sends Steve nothing.
        assertTrue(steve.getMessages().isEmpty());

        // Steve, as an operator, gets both names; the console is not a player, so it gets only
        // reload.
        assertEquals(List.of("alerts", "reload"), server.tabComplete(steve, "bone "));
        assertEquals(List.of("reload"), server.tabComplete(steve, "bone re"));
        assertEquals(List.of("reload"), server.tabComplete(server.getConsoleSender(), "bone "));
    }

    @Test
    void commandsNeedPermissionAndAlertsNeedAPlayer() throws Exception {
        start();
        alex = server.join("Alex", false);
        server.dispatchCommand(alex, "bone alerts");
        server.dispatchCommand(alex, "bone reload");
        // Alex has neither the permissions nor operator status, so both subcommands are refused.
        assertEquals(2, alex.getMessages().stream().filter(m -> m.contains("You do not have permission")).count());
        assertFalse(has(server.getOutput(), "Configuration reloaded."));
        assertTrue(server.tabComplete(alex, "bone ").isEmpty());

        // anticheat.alert alone is enough for the toggle.
        alex.addPermission("anticheat.alert");
        server.dispatchCommand(alex, "bone alerts");
        assertTrue(has(alex.getMessages(), "Alerts disabled."));

        server.dispatchCommand(server.getConsoleSender(), "bone alerts");
        assertTrue(has(server.getOutput(), "Only players can use this command."));
    }
}
