package dalretia.spigot.boneanticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class StatsUploadTest extends ServerHarness {

    @Test
    void detectionsAndPunishmentsAreUploaded() throws Exception {
        start();
        // A maximum of 1 makes the one AimA flag a punishment too, so both counters reach 1.
        model("checks.aima.max-vl", 1);
        alex = server.join("Alex", false);
        bob = server.join("Bob", false);
        aimA(bob, alex);

        assertEquals(1, stats.getDetections("Bob"));
        assertEquals(1, stats.getPunishments("Bob"));
    }

    @Test
    void aFailedUploadIsLoggedAfterTheLastAttempt() throws Exception {
        start();
        // With the stats server stopped, every attempt fails; the log line records one detection
        // and no punishment.
        stats.stop();
        alex = server.join("Alex", false);
        bob = server.join("Bob", false);
        aimA(bob, alex);

        File log = new File(dataFolder, "logs/upload_errors.log");
        assertTrue(log.isFile());
        String text = Files.readString(log.toPath());
        assertTrue(text.contains("Detections: 1, Punishments: 0, Error: "), text);
        assertTrue(has(server.getOutput(), "Upload exception (Retry 2)"));
    }
}
