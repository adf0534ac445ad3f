package dalretia.spigot.boneanticheat.Check;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dalretia.spigot.boneanticheat.ServerHarness;
import dalretia.spigot.boneanticheat.api.FlagEvent;

import java.util.List;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class ViolationTest extends ServerHarness {

    @Test
    void reachingMaxVlRunsEachCommandKindBroadcastsStrikesAndResets() throws Exception {
        start("punishment.commands", List.of("[console] say %player% punished for %check%", "[player] spawn", "kick %player%"));
        // A maximum of 1 lets the single AimA flag reach it.
        model("checks.aima.max-vl", 1);
        alex = server.join("Alex", false);
        bob = server.join("Bob", false);
        aimA(bob, alex);

        List<String> output = server.getOutput();
        assertTrue(has(output, "Unknown console command: say Bob punished for Aim"));
        assertTrue(has(bob.getMessages(), "Unknown command."));
        assertTrue(has(output, "Unknown console command: kick Bob"));
        assertTrue(has(alex.getMessages(), "Bob has been punished for Unfair advantage (Aim (A))"));
        assertTrue(has(output, "Lightning at 0.5 64.0 0.5"));
        // Once the punishment has run, Bob's AimA level is back at 0.
        assertEquals(0, plugin.getAimCheck().getVl(bob, "AimA"));
    }

    @Test
    void aCancelledFlagEventKeepsTheLevelButStopsAlertAndSetback() throws Exception {
        start();
        // Cancels every FlagEvent; the level still rises to 1, but Steve gets no alert, nobody is
        // teleported and nothing is uploaded.
        server.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void onFlag(FlagEvent event) {
                event.setCancelled(true);
            }
        }, plugin);
        joinAll();
        aimA(bob, alex);

        assertEquals(1, plugin.getAimCheck().getVl(bob, "AimA"));
        assertTrue(steve.getMessages().isEmpty());
        assertFalse(has(server.getOutput(), "Teleported"));
        assertEquals(0, stats.getUploads());
    }

    @Test
    void withoutDetailedAlertsStaffHearOnlyEveryNotifyInterval() throws Exception {
        // With interval 2 and detailed alerts off, the counts 1, 2 and 3 give one alert, the one
        // at count 2.
        start("alerts.detailed", false, "alerts.notify-interval", 2);
        StandInPlayer steve = server.join("Steve", true);
        StandInPlayer bob = server.join("Bob", false);
        for (int i = 0; i < 3; i++) {
            plugin.getAimCheck().addVl(bob, 1, "AimA - test", "AimA");
        }

        assertEquals(1, steve.getMessages().size());
        assertTrue(has(steve.getMessages(), "[x2/"));
    }

    @Test
    void withoutALanguageFileAlertsUseTheBuiltInText() throws Exception {
        // No lang/xx_XX.yml exists in the jar or the data folder, so the expected line, double
        // space included, is the text the check produces without a language file.
        start("language", "xx_XX");
        joinAll();
        aimA(bob, alex);

        assertTrue(has(steve.getMessages(), "[Bone]  Bob failed to Aim (A) [x1]"));
    }

    @Test
    void levelsDecayLinearlyAndNonlinearly() throws Exception {
        // Linear decay: one tick takes 15 down by the amount 1, to 14.
        start("vl-reduction.interval", 50, "vl-reduction.amount", 1);
        // A high maximum keeps level 15 from triggering a punishment and a reset.
        model("checks.aima.max-vl", 100);
        StandInPlayer bob = server.join("Bob", false);
        Check aim = plugin.getAimCheck();
        aim.addVl(bob, 15, "AimA - test", "AimA");
        server.tick();
        assertEquals(14, aim.getVl(bob, "AimA"));

        // Changed at run time with no reload, so the next tick's drop from 14 to 11 shows the type
        // is read from the live config.
        plugin.getConfig().set("vl-reduction.type", "nonlinear");
        server.tick();
        assertEquals(11, aim.getVl(bob, "AimA"));
    }

    @Test
    void setbacksGoToTheAttackSpotOrTheLastSafeLocation() throws Exception {
        start();
        alex = server.join("Alex", false);
        bob = server.join("Bob", false);
        // Rotations of 0, 100 and 200 followed by an attack from x 0.8 make AimA's pattern.
        server.look(bob, 0, 0);
        server.look(bob, 100, 0);
        server.look(bob, 200, 0);
        server.move(bob, 0.8, 64, 0.5, true);
        server.attack(bob, alex);
        server.runTicks(1); // the violation is reported; the setback runs next tick
        // These moves come after the flag, so the setback brings Bob back to the attack spot, x
        // 0.8.
        server.move(bob, 3.5, 64, 0.5, true);
        server.move(bob, 4.5, 64, 0.5, true);
        settle();
        assertEquals(0.8, bob.getLocation().getX());

        // Ground moves to z 3.5, 3.7 and 6.5, then a fly flag; the expected setback is z 3.5, not
        // any later position.
        server.move(alex, 0.5, 64, 3.5, true);
        server.move(alex, 0.5, 64, 3.7, true);
        server.move(alex, 0.5, 64, 6.5, true);
        plugin.getFlyCheck().addVl(alex, 1, "FlyCheat - test");
        server.move(alex, 0.5, 64, 9.5, true);
        settle();
        assertEquals(3.5, alex.getLocation().getZ());
    }
}
