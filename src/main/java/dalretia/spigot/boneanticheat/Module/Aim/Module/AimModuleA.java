/*
 * Flags a player when an attack arrives within 500 ms of a large one-way yaw swing. Each rotation
 * packet yields wrapped yaw and pitch deltas. Exempt players and alternating back-and-forth motion
 * only update the last-seen values. Otherwise the yaw delta enters a 60 ms window, and if the
 * window's latest same-sign run lies between 165 and 240 degrees and is not wobbling, it stamps an
 * abnormal-rotation time that onAttack checks. All state lives in per-UUID concurrent maps that
 * resetData clears.
 */
package dalretia.spigot.boneanticheat.Module.Aim.Module;

import dalretia.spigot.boneanticheat.Check.Check;
import dalretia.spigot.boneanticheat.Module.Aim.AimModule;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class AimModuleA implements AimModule {
    private final JavaPlugin plugin;
    private final Check aimCheck;

    private final Map<UUID, Float> lastDeltaYaw = new ConcurrentHashMap<>();
    private final Map<UUID, Float> lastYaw = new ConcurrentHashMap<>();
    private final Map<UUID, Float> lastPitch = new ConcurrentHashMap<>();

    /**
     * Start of a 2000 ms exemption window, read in isExempt; a missing entry counts as time zero,
     * which is never within the window.
     */
    private final Map<UUID, Long> lastTeleportTime = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastVehicleSwitchTime = new ConcurrentHashMap<>();

    private final Map<UUID, ArrayList<Boolean>> yawDirections = new ConcurrentHashMap<>();
    private final Map<UUID, ArrayList<Boolean>> pitchDirections = new ConcurrentHashMap<>();

    private final Map<UUID, Long> lastAttackTime = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastLockDetectTime = new ConcurrentHashMap<>();

    private final Map<UUID, Long> lastAbnormalRotationTime = new ConcurrentHashMap<>();

    /**
     * Parallel lists: entry i of the yaw changes was recorded at entry i of the times, so both
     * must be appended and trimmed together.
     */
    private final Map<UUID, ArrayList<Float>> recentYawChanges = new ConcurrentHashMap<>();
    private final Map<UUID, ArrayList<Long>> recentYawChangeTimes = new ConcurrentHashMap<>();

    public AimModuleA(JavaPlugin plugin, Check aimCheck) {
        this.plugin = plugin;
        this.aimCheck = aimCheck;
    }

    public void processRotation(Player player, float currentYaw, float currentPitch) {
        UUID uuid = player.getUniqueId();

        // On a player's first packet the previous value defaults to the current one, giving a
        // delta of zero.
        float previousYaw = lastYaw.getOrDefault(uuid, currentYaw);
        float previousPitch = lastPitch.getOrDefault(uuid, currentPitch);

        float deltaYaw = calculateDelta(currentYaw, previousYaw);
        float deltaPitch = calculateDelta(currentPitch, previousPitch);

        // Exempt packets still update the last values, so the next delta after the exemption spans
        // one packet, not the whole exempt period.
        if (isExempt(player)) {
            lastDeltaYaw.put(uuid, deltaYaw);
            lastYaw.put(uuid, currentYaw);
            lastPitch.put(uuid, currentPitch);
            return;
        }

        // Pitch outside this open range skips analysis but still updates the last values below.
        if (currentPitch < 360.0f && currentPitch > -360.0f) {
            // A back-and-forth pattern returns before the window update, so those deltas never
            // count toward a swing.
            if (detectRepeatingMovement(player, deltaYaw, deltaPitch)) {
                lastDeltaYaw.put(uuid, deltaYaw);
                lastYaw.put(uuid, currentYaw);
                lastPitch.put(uuid, currentPitch);
                return;
            }

            long currentTime = System.currentTimeMillis();

            recentYawChanges.putIfAbsent(uuid, new ArrayList<>());
            recentYawChangeTimes.putIfAbsent(uuid, new ArrayList<>());

            ArrayList<Float> yawChanges = recentYawChanges.get(uuid);
            ArrayList<Long> yawChangeTimes = recentYawChangeTimes.get(uuid);

            yawChanges.add(deltaYaw);
            yawChangeTimes.add(currentTime);

            // Keep only the yaw changes of the last 60 ms
            while (!yawChangeTimes.isEmpty() && (currentTime - yawChangeTimes.get(0)) > 60) {
                yawChanges.remove(0);
                yawChangeTimes.remove(0);
            }

            float currentDirectionChange = 0;
            int currentDirection = 0;

            // Walks the window keeping the sum of the latest run of same-sign changes; zero
            // changes neither end nor extend a run. For +30, -5, +90, +100 the run restarts at -5
            // and again at +90, ending at 190.
            for (int i = 0; i < yawChanges.size(); i++) {
                float change = yawChanges.get(i);
                int direction = change > 0 ? 1 : (change < 0 ? -1 : 0);

                if (direction == 0) continue;

                if (currentDirection == 0 || currentDirection != direction) {
                    currentDirection = direction;
                    currentDirectionChange = Math.abs(change);
                } else {
                    currentDirectionChange += Math.abs(change);
                }
            }

            float maxDirectionalChange = currentDirectionChange;
            boolean isWobbling = false;

            // Wobbling needs more sign flips between neighbours than half the window size, using
            // integer division; for +30, -5, +90, +100 there are two flips, and 2 is not above 4 /
            // 2.
            if (yawChanges.size() >= 3) {
                int directionChanges = 0;
                float lastDirection = yawChanges.get(0);

                for (int i = 1; i < yawChanges.size(); i++) {
                    float currChange = yawChanges.get(i);
                    if ((lastDirection > 0 && currChange < 0) || (lastDirection < 0 && currChange > 0)) {
                        directionChanges++;
                    }
                    lastDirection = currChange;
                }

                isWobbling = directionChanges > (yawChanges.size() / 2);
            }

            // With the example above, a 190-degree run and no wobble stamps the abnormal-rotation
            // time that onAttack reads.
            if (!isWobbling && maxDirectionalChange > 165 && maxDirectionalChange < 240) {
                lastAbnormalRotationTime.put(uuid, currentTime);
                lastLockDetectTime.put(uuid, currentTime);
            }
        }

        lastDeltaYaw.put(uuid, deltaYaw);
        lastYaw.put(uuid, currentYaw);
        lastPitch.put(uuid, currentPitch);
    }

    private boolean detectRepeatingMovement(Player player, float deltaYaw, float deltaPitch) {
        UUID uuid = player.getUniqueId();

        yawDirections.putIfAbsent(uuid, new ArrayList<>());
        pitchDirections.putIfAbsent(uuid, new ArrayList<>());

        ArrayList<Boolean> yawDirs = yawDirections.get(uuid);
        ArrayList<Boolean> pitchDirs = pitchDirections.get(uuid);

        // Changes of 1 degree or less are not recorded, so small jitter neither builds nor breaks
        // a pattern; each list holds at most the 4 latest directions.
        if (Math.abs(deltaYaw) > 1.0f) {
            yawDirs.add(deltaYaw > 0);
            if (yawDirs.size() > 4) {
                yawDirs.remove(0);
            }
        }

        if (Math.abs(deltaPitch) > 1.0f) {
            pitchDirs.add(deltaPitch > 0);
            if (pitchDirs.size() > 4) {
                pitchDirs.remove(0);
            }
        }

        // True when the 3 or 4 recorded directions strictly alternate.
        if (yawDirs.size() >= 3) {
            boolean alternating = true;

            for (int i = 0; i < yawDirs.size() - 1; i++) {
                // Comparing Boolean objects by reference works here because autoboxing yields the
                // shared TRUE and FALSE instances. Deltas of +5, -3, +4 record true, false, true,
                // which alternates.
                if (yawDirs.get(i) == yawDirs.get(i + 1)) {
                    alternating = false;
                    break;
                }
            }

            if (alternating) {
                return true;
            }
        }

        if (pitchDirs.size() >= 3) {
            boolean alternating = true;

            for (int i = 0; i < pitchDirs.size() - 1; i++) {
                if (pitchDirs.get(i) == pitchDirs.get(i + 1)) {
                    alternating = false;
                    break;
                }
            }

            if (alternating) {
                return true;
            }
        }

        return false;
    }

    /**
     * Wraps the difference into -180 to 180 with one correction: current -170 and previous 170
     * give -340, which becomes 20.
     */
    private float calculateDelta(float current, float previous) {
        float delta = current - previous;

        if (delta > 180.0f) {
            delta -= 360.0f;
        } else if (delta < -180.0f) {
            delta += 360.0f;
        }

        return delta;
    }

    private boolean isExempt(Player player) {
        UUID uuid = player.getUniqueId();
        long currentTime = System.currentTimeMillis();

        // Riding also refreshes the vehicle time, so the 2000 ms grace keeps running after the
        // player dismounts.
        if (player.isInsideVehicle()) {
            lastVehicleSwitchTime.put(uuid, currentTime);
            return true;
        }

        if (lastTeleportTime.getOrDefault(uuid, 0L) > (currentTime - 2000)) {
            return true;
        }

        if (lastVehicleSwitchTime.getOrDefault(uuid, 0L) > (currentTime - 2000)) {
            return true;
        }

        // Falls through to the owning check's own exemption test.
        return aimCheck.isExempt(player);
    }

    private void flagAndAlert(Player player, String details) {
        // Queues the violation on the server scheduler for the next tick; the online check drops
        // it if the player left before it runs.
        plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, () -> {
            if (player.isOnline()) {
                aimCheck.addVl(player, 1, details, "AimA");
            }
        }, 0L);
    }

    public void onPlayerTeleport(Player player) {
        UUID uuid = player.getUniqueId();
        lastTeleportTime.put(uuid, System.currentTimeMillis());
    }

    /**
     * Starts the same 2000 ms vehicle grace that isExempt applies.
     */
    public void onVehicleSwitch(Player player) {
        UUID uuid = player.getUniqueId();
        lastVehicleSwitchTime.put(uuid, System.currentTimeMillis());
    }

    public void onAttack(Player player) {
        UUID uuid = player.getUniqueId();
        long currentTime = System.currentTimeMillis();
        lastAttackTime.put(uuid, currentTime);

        long lastAbnormalRotation = lastAbnormalRotationTime.getOrDefault(uuid, 0L);
        // Removing the timestamp after flagging means one abnormal swing gives at most one flag,
        // even with several hits inside 500 ms.
        if ((currentTime - lastAbnormalRotation) < 500) {
            flagAndAlert(player, "AimA - Attack after abnormal rotation (locking)");
            lastAbnormalRotationTime.remove(uuid);
        }
    }

    public void resetData(Player player) {
        UUID uuid = player.getUniqueId();
        lastDeltaYaw.remove(uuid);
        lastYaw.remove(uuid);
        lastPitch.remove(uuid);
        lastTeleportTime.remove(uuid);
        lastVehicleSwitchTime.remove(uuid);
        yawDirections.remove(uuid);
        pitchDirections.remove(uuid);
        lastAttackTime.remove(uuid);
        lastLockDetectTime.remove(uuid);
        lastAbnormalRotationTime.remove(uuid);
        recentYawChanges.remove(uuid);
        recentYawChangeTimes.remove(uuid);
    }

    public void onTick() {
    }

    public void debug(String message) {
        // Reads the config flag on every call, defaulting to off.
        if (plugin.getConfig().getBoolean("debug.enabled", false)) {
            plugin.getLogger().info("[Debug] AimA: " + message);
        }
    }
}
