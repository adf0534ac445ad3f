/*
 * Flags a snap-then-freeze aim pattern: a player who attacked within the last second, turned more
 * than 15 degrees in one rotation update, and then held still while facing the same other player
 * gets one violation on the shared check. Rotation samples enter through processRotation, while
 * the damage handler and onAttack refresh the attack time that gates it. Quitting, or a second
 * with no attack, clears every per-player map through resetData. Delta bookkeeping happens at once
 * inside processRotation, but the target test runs in a task on the server's main thread, and all
 * state sits in concurrent maps keyed by UUID.
 */
package dalretia.spigot.boneanticheat.Module.Aim.Module;

import dalretia.spigot.boneanticheat.Check.Check;
import dalretia.spigot.boneanticheat.Module.Aim.AimModule;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

public class AimModuleC implements Listener, AimModule {
    private final JavaPlugin plugin;
    private final Check aimCheck;
    // 最后攻击时间
    private final Map<UUID, Long> lastAttackTime = new ConcurrentHashMap<>();
    // 记录玩家方向数据
    private final Map<UUID, Float> lastYaw = new ConcurrentHashMap<>();
    private final Map<UUID, Float> lastPitch = new ConcurrentHashMap<>();
    // 上次转动量
    private final Map<UUID, Float> lastDeltaYaw = new ConcurrentHashMap<>();
    private final Map<UUID, Float> lastDeltaPitch = new ConcurrentHashMap<>();
    // 是否已看到目标及第一次看到目标时间
    private final Map<UUID, Boolean> sawTargetFirstTime = new ConcurrentHashMap<>();
    private final Map<UUID, Long> sawTargetTime = new ConcurrentHashMap<>();
    // 当前目标
    private final Map<UUID, Entity> currentTarget = new ConcurrentHashMap<>();
    // 是否零转动量
    private final Map<UUID, Boolean> hasStopped = new ConcurrentHashMap<>();
    // 零转动量前转动量
    private final Map<UUID, Float> preStopDeltaYaw = new ConcurrentHashMap<>();
    /**
     * Deltas from the most recent moving sample against the locked target, paired with the yaw map
     * above; they are compared with 15 degrees once the player stops.
     */
    private final Map<UUID, Float> preStopDeltaPitch = new ConcurrentHashMap<>();

    public AimModuleC(JavaPlugin plugin, Check aimCheck) {
        this.plugin = plugin;
        this.aimCheck = aimCheck;
        // Registering here means the damage and quit handlers are live as soon as the object is
        // constructed.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    public void processRotation(Player player, float currentYaw, float currentPitch) {
        UUID uuid = player.getUniqueId();
        long currentTime = System.currentTimeMillis();

        // A player who never attacked defaults to 0, so they always take the reset path. Because
        // the reset returns before storing angles, the first sample after a new attack compares
        // against itself and yields a delta of 0.
        long lastAttack = lastAttackTime.getOrDefault(uuid, 0L);
        if (currentTime - lastAttack > 1000) {
            resetData(player);
            return;
        }

        // Defaulting to the current angle makes the first sample after a reset produce zero turn
        // on both axes.
        float previousYaw = lastYaw.getOrDefault(uuid, currentYaw);
        float previousPitch = lastPitch.getOrDefault(uuid, currentPitch);
        float deltaYaw = calculateDelta(currentYaw, previousYaw);
        float deltaPitch = calculateDelta(currentPitch, previousPitch);

        // The deltas and timestamp are captured from this call, but the raytrace runs when the
        // task does (a later main-thread tick), so it sees the view and positions at that moment.
        plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, () -> {
            if (!player.isOnline()) return;

            Entity target = raytraceTarget(player);
            if (target instanceof Player) {
                // A different player seen while a target is already held matches neither branch,
                // so the lock stays on the first target until the view leaves every player.
                if (!sawTargetFirstTime.getOrDefault(uuid, false)) {
                    // 第一次看到目标
                    sawTargetFirstTime.put(uuid, true);
                    sawTargetTime.put(uuid, currentTime);
                    currentTarget.put(uuid, target);
                    hasStopped.put(uuid, false);
                    preStopDeltaYaw.put(uuid, deltaYaw);
                    preStopDeltaPitch.put(uuid, deltaPitch);
                } else if (currentTarget.get(uuid) == target) {
                    // 已经看到过目标，检查是否停止
                    if (Math.abs(deltaYaw) < 0.1f && Math.abs(deltaPitch) < 0.1f) {
                        // The check fires only on the moving-to-stopped transition, and repeated
                        // still samples stay quiet until movement resumes. For example, deltas
                        // (20, 0) are stored as the pre-stop reference; a following sample of
                        // (0.05, 0.02) counts as stopped, and 20 > 15 flags.
                        if (!hasStopped.getOrDefault(uuid, false)) {
                            hasStopped.put(uuid, true);
                            float preYaw = preStopDeltaYaw.getOrDefault(uuid, 0.0f);
                            float prePitch = preStopDeltaPitch.getOrDefault(uuid, 0.0f);
                            if (Math.abs(preYaw) > 15.0f || Math.abs(prePitch) > 15.0f) {
                                flagAndAlert(player, "AimC - Abnormal rotation before target lock");
                            }
                        }
                    } else {
                        // Any turn of 0.1 or more on either axis rearms the stop test and makes
                        // this sample the new pre-stop reference.
                        hasStopped.put(uuid, false);
                        preStopDeltaYaw.put(uuid, deltaYaw);
                        preStopDeltaPitch.put(uuid, deltaPitch);
                    }
                }
            } else {
                // 目标消失
                if (sawTargetFirstTime.getOrDefault(uuid, false)) {
                    // Losing sight of every player releases the lock, so the next player seen
                    // becomes a fresh target with new pre-stop deltas.
                    sawTargetFirstTime.put(uuid, false);
                    currentTarget.remove(uuid);
                    hasStopped.put(uuid, false);
                }
            }
        }, 0L);

        // The angles are stored right away rather than inside the task, so the next call measures
        // its delta against this sample even if the task has not run yet.
        lastDeltaYaw.put(uuid, deltaYaw);
        lastDeltaPitch.put(uuid, deltaPitch);
        lastYaw.put(uuid, currentYaw);
        lastPitch.put(uuid, currentPitch);
    }

    /**
     * The difference is wrapped the short way round, and the result is returned as a magnitude in
     * 0..180 with the direction discarded. For example, current 350 and previous 10 give 340,
     * which wraps to -20 and returns 20.
     */
    private float calculateDelta(float current, float previous) {
        float delta = current - previous;
        // 将角度差归一到 -180 到 180 度之间
        if (delta > 180.0f) {
            delta -= 360.0f;
        } else if (delta < -180.0f) {
            delta += 360.0f;
        }
        return Math.abs(delta);
    }

    /**
     * Returns the first other player, in the order getNearbyEntities lists them and not the
     * nearest, whose point 1.6 above the feet lies within 5 blocks of the eyes and inside the cone
     * where the cosine with the look direction exceeds 0.95 (about 18 degrees).
     */
    private Entity raytraceTarget(Player player) {
        Location eyeLoc = player.getEyeLocation();
        Vector direction = eyeLoc.getDirection();
        double maxDistance = 5.0; // 5格

        for (Entity entity : player.getNearbyEntities(maxDistance, maxDistance, maxDistance)) {
            if (!(entity instanceof Player) || entity == player) continue;

            Location entityLoc = entity.getLocation().add(0, 1.6, 0); // 为了算头部碰撞箱
            Vector toEntity = entityLoc.toVector().subtract(eyeLoc.toVector());
            double distance = toEntity.length();

            if (distance > maxDistance) continue;

            toEntity.normalize();
            double dotProduct = direction.dot(toEntity);

            // 容错
            if (dotProduct > 0.95) {
                return entity;
            }
        }

        return null;
    }

    /**
     * Adds one violation tagged "AimC" with the given details, and does nothing once the player is
     * offline.
     */
    private void flagAndAlert(Player player, String details) {
        if (player.isOnline()) {
            aimCheck.addVl(player, 1, details, "AimC");
        }
    }

    @EventHandler
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        // Cancelled hits do not open the one-second window.
        if (event.isCancelled()) return;

        // Only direct player damagers count; for an arrow the damager is the projectile, so ranged
        // hits do not refresh the attack time.
        if (event.getDamager() instanceof Player) {
            Player player = (Player) event.getDamager();
            lastAttackTime.put(player.getUniqueId(), System.currentTimeMillis());
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        resetData(player);
    }

    /**
     * Gives other code the same effect as the damage handler: it opens or extends the one-second
     * rotation window.
     */
    public void onAttack(Player player) {
        UUID uuid = player.getUniqueId();
        lastAttackTime.put(uuid, System.currentTimeMillis());
    }

    /**
     * Also serves as the timeout path in processRotation, so after it runs the player is treated
     * as brand new.
     */
    public void resetData(Player player) {
        UUID uuid = player.getUniqueId();
        lastAttackTime.remove(uuid);
        lastYaw.remove(uuid);
        lastPitch.remove(uuid);
        lastDeltaYaw.remove(uuid);
        lastDeltaPitch.remove(uuid);
        sawTargetFirstTime.remove(uuid);
        sawTargetTime.remove(uuid);
        currentTarget.remove(uuid);
        hasStopped.remove(uuid);
        preStopDeltaYaw.remove(uuid);
        preStopDeltaPitch.remove(uuid);
    }

    public void onTick() {
        // 本检测不需要周期性任务
    }

    /**
     * Logs only when the plugin config sets debug.enabled to true; a missing key counts as false.
     */
    public void debug(String message) {
        if (plugin.getConfig().getBoolean("debug.enabled", false)) {
            plugin.getLogger().info("[Debug] AimC: " + message);
        }
    }
}
