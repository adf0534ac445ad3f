package dalretia.spigot.boneanticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class DetectionTest extends ServerHarness {

    @Test
    void hoveringIsFlaggedAlertedAndPulledBackToTheGround() throws Exception {
        start();
        steve = server.join("Steve", true);
        alex = server.join("Alex", false);
        // Ground at z 3.5, then three air moves two blocks higher; the alert shows zero speeds and
        // level 3, and the setback lands on 0.5 64.0 3.5.
        hover(alex);

        assertTrue(has(steve.getMessages(), "Alex failed Fly (FlyCheat - Horizontal: 0.00, Vertical: 0.00, Violations: 3) [x1/"));
        // Alex is not staff, so he does not see his own alert.
        assertFalse(has(alex.getMessages(), "failed Fly"));
        assertTrue(has(server.getOutput(), "Teleported Alex to 0.5 64.0 3.5"));
    }

    @Test
    void operatorsAndPlayersOnStairsOrSlabsAreExemptFromFly() throws Exception {
        start();
        steve = server.join("Steve", true);
        StandInPlayer op = server.join("Olga", true);
        alex = server.join("Alex", false);
        // The slab block at 0 65 3 sits just below the hover spot 0.5 66 3.5, which exempts Alex;
        // Olga is exempt as an operator.
        server.setBlock(0, 65, 3, Material.STONE_SLAB);
        hover(op, alex);

        assertFalse(has(steve.getMessages(), "failed Fly"));
        assertFalse(has(server.getOutput(), "Teleported"));
    }

    @Test
    void jumpingUpBlocksIsNotFlagged() throws Exception {
        start();
        joinAll();
        double z = 0.5;
        for (int step = 0; step < 4; step++) {
            // One tick a move: 0.42 up, then (v - 0.08) * 0.98 each tick, landing on the next block
            double y = 64 + step, velocity = 0.42;
            // From 64 the air moves go 64.42, 64.75, 65.00, 65.17, 65.25, 65.25, 65.18 and 65.02;
            // the next would fall below 65, so the loop ends and the ground move lands on 65.
            while (velocity > 0 || y + velocity > 65 + step) {
                y += velocity;
                velocity = (velocity - 0.08) * 0.98;
                server.move(alex, 0.5, y, z += 0.2, false);
                // 50 ms is one tick, so the moves arrive at a real jump's pace.
                Thread.sleep(50);
            }
            server.move(alex, 0.5, 65 + step, z += 0.2, true);
            Thread.sleep(50);
        }
        settle();

        assertFalse(has(steve.getMessages(), "failed Fly"));
    }

    @Test
    void aimASweepThenAttackIsFlaggedAlsoWhileMoving() throws Exception {
        start();
        joinAll();
        aimA(bob, alex);
        server.look(alex, 0, 0);
        // The sweep is carried by moves with rotation, so AimA must read yaw from these packets
        // too.
        server.move(alex, 0.5, 64, 0.8, 100, 0, true); // position-and-look packets
        server.move(alex, 0.5, 64, 1.1, 200, 0, true);
        server.attack(alex, bob);
        settle();

        assertTrue(has(steve.getMessages(), "Bob failed Aim (A) (AimA - Attack after abnormal rotation (locking)) [x1/"));
        assertTrue(has(steve.getMessages(), "Alex failed Aim (A) (AimA - Attack after abnormal rotation (locking)) [x1/"));
    }

    @Test
    void aimAIsExemptForTwoSecondsAfterATeleport() throws Exception {
        start();
        joinAll();
        // Teleporting in place starts the two-second exemption without moving Bob.
        bob.teleport(bob.getLocation());
        aimA(bob, alex);
        assertFalse(has(steve.getMessages(), "failed Aim (A)"));

        Thread.sleep(2000);
        aimA(bob, alex);
        assertTrue(has(steve.getMessages(), "Bob failed Aim (A) (AimA - Attack after abnormal rotation (locking)) [x1/"));
    }

    @Test
    void aimAMeasuresARejoinedPlayersFirstTurnFresh() throws Exception {
        start();
        joinAll();
        // If yaw 0 survived the rejoin, 0, 100 and 200 plus the attack would form AimA's sweep; no
        // alert shows the new session starts fresh.
        server.look(bob, 0, 0);
        server.quit("Bob");
        bob = server.join("Bob", false);
        server.look(bob, 100, 0);
        server.look(bob, 200, 0);
        server.attack(bob, alex);
        settle();

        assertFalse(has(steve.getMessages(), "failed Aim (A)"));
    }

    @Test
    void aimBNearEqualTinyYawStepsAfterAnAttackAreFlagged() throws Exception {
        start();
        joinAll();
        server.attack(bob, alex);
        // Steps of 0.05 degrees, each nearly the same, right after an attack make AimB's pattern.
        for (float yaw : new float[]{10f, 10.05f, 10.1f, 10.15f}) {
            server.look(bob, yaw, 0);
        }
        settle();

        assertTrue(has(steve.getMessages(), "Bob failed Aim (B) (AimB - "));
    }

    @Test
    void aimCTurnOntoAPlayerThenStopIsFlagged() throws Exception {
        start();
        joinAll();
        server.move(alex, 0.5, 64, 3.5, true);
        server.attack(bob, alex);
        // A 90-degree turn, then two ticks held at yaw 0, which faces positive z where Alex was
        // moved.
        for (float yaw : new float[]{90f, 0f, 0f}) {
            server.look(bob, yaw, 0);
            server.tick();
        }
        settle();

        assertTrue(has(steve.getMessages(), "Bob failed Aim (C) (AimC - Abnormal rotation before target lock) [x1/"));
        // Exactly one message, so the turn trips AimC alone.
        assertEquals(1, steve.getMessages().size());
    }
}
