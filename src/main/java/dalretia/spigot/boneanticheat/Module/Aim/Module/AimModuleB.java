/*
 * Scores unnaturally steady yaw shortly after an attack. Attack times come from Bukkit damage
 * events and from use-entity packets through onAttack, and teleport times from its own teleport
 * handler. A rotation packet inside 1000 ms after an attack and more than 1000 ms after a teleport
 * adds a point when its yaw change is tiny and close to the previous one. Other packets shrink the
 * score, and a score above 2 flags the player and resets to zero.
 */
package dalretia.spigot.boneanticheat.Module.Aim.Module;

import dalretia.spigot.boneanticheat.Check.Check;
import dalretia.spigot.boneanticheat.Module.Aim.AimModule;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class AimModuleB implements Listener, AimModule {
    private final JavaPlugin plugin;
    private final Check aimCheck;

    private final Map<UUID, Long> lastAttackTime = new ConcurrentHashMap<>();
    private final Map<UUID, Boolean> possiblyTeleporting = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastTeleportTime = new ConcurrentHashMap<>();
    private final Map<UUID, Float> lastYaw = new ConcurrentHashMap<>();
    private final Map<UUID, Float> lastPitch = new ConcurrentHashMap<>();
    private final Map<UUID, Float> lastDeltaYaw = new ConcurrentHashMap<>();
    private final Map<UUID, Float> violations = new ConcurrentHashMap<>();

    public AimModuleB(JavaPlugin plugin, Check aimCheck) {
        this.plugin = plugin;
        this.aimCheck = aimCheck;
        // Registers its own damage and teleport handlers, separate from the listener that forwards
        // packets.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    public void processRotation(Player player, float currentYaw, float currentPitch) {
        UUID uuid = player.getUniqueId();

        float previousYaw = lastYaw.getOrDefault(uuid, currentYaw);

        float previousPitch = lastPitch.getOrDefault(uuid, currentPitch);

        // The difference is not wrapped at ±180, so a turn from 179 to -179 gives 358 and counts
        // as a large change.
        float deltaYaw = Math.abs(currentYaw - previousYaw);

        long currentTime = System.currentTimeMillis();
        // Missing entries default to zero, which puts a player who never attacked outside the
        // window and a player who never teleported outside the teleport block.
        long lastAttack = lastAttackTime.getOrDefault(uuid, 0L);
        long lastTeleport = lastTeleportTime.getOrDefault(uuid, 0L);

        if ((currentTime - lastAttack) < 1000 && (currentTime - lastTeleport) > 1000) {
            // Yaw steps of 0.05 following a previous step of 0.05 score 1, 2, then 3, and 3 above
            // 2 flags and resets the score; a first packet counts too, as both deltas default to
            // zero.
            if (deltaYaw < 0.1 && Math.abs(deltaYaw - lastDeltaYaw.getOrDefault(uuid, 0.0f)) < 0.01) {
                float currentViolations = violations.getOrDefault(uuid, 0.0f);
                currentViolations += 1.0f;
                violations.put(uuid, currentViolations);

                if (currentViolations > 2.0f) {
                    flagAndAlert(player, "AimB - 异常平滑的视角旋转");
                    violations.put(uuid, 0.0f);
                }
            } else {
                float currentViolations = violations.getOrDefault(uuid, 0.0f);
                // Inside the window a non-steady packet keeps 80% of the score, so 2 becomes 1.6;
                // this decay approaches zero without reaching it.
                currentViolations *= 0.8;
                violations.put(uuid, currentViolations);
            }
        } else {
            float currentViolations = violations.getOrDefault(uuid, 0.0f);
            // Outside the window the score keeps 90%, a slower decay.
            currentViolations *= 0.9;
            violations.put(uuid, currentViolations);
        }

        lastDeltaYaw.put(uuid, deltaYaw);
        lastYaw.put(uuid, currentYaw);
        lastPitch.put(uuid, currentPitch);
    }

    private void flagAndAlert(Player player, String details) {
        // Runs the violation on the next server tick, dropped if the player has left by then.
        plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, () -> {
            if (player.isOnline()) {
                aimCheck.addVl(player, 1, details, "AimB");
            }
        }, 0L);
    }

    @EventHandler
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        // Cancelled damage is not counted as an attack.
        if (event.isCancelled()) {
            return;
        }

        // Only a Player damager counts, so projectile damage is not recorded here.
        if (event.getDamager() instanceof Player) {
            Player player = (Player) event.getDamager();
            lastAttackTime.put(player.getUniqueId(), System.currentTimeMillis());
        }
    }

    @EventHandler
    public void onPlayerTeleport(PlayerTeleportEvent event) {
        if (event.isCancelled()) {
            return;
        }

        Player player = event.getPlayer();
        // This timestamp, not the flag below, is what blocks scoring for 1000 ms.
        lastTeleportTime.put(player.getUniqueId(), System.currentTimeMillis());

        possiblyTeleporting.put(player.getUniqueId(), true);

        // Clears the flag after 60 ticks, about 3 seconds; the flag does not affect scoring.
        plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, () -> {
            if (player.isOnline()) {
                possiblyTeleporting.put(player.getUniqueId(), false);
            }
        }, 60L);
    }

    public void onPlayerQuit(Player player) {
        // Unlike resetData, tolerates a null player; both remove the same entries.
        if (player == null) {
            return;
        }
        UUID uuid = player.getUniqueId();
        lastAttackTime.remove(uuid);
        possiblyTeleporting.remove(uuid);
        lastTeleportTime.remove(uuid);
        lastYaw.remove(uuid);
        lastPitch.remove(uuid);
        lastDeltaYaw.remove(uuid);
        violations.remove(uuid);
    }

    public void onAttack(Player player) {
        UUID uuid = player.getUniqueId();
        // Packet-driven counterpart of the damage handler; either source refreshes the 1000 ms
        // window.
        lastAttackTime.put(uuid, System.currentTimeMillis());
    }

    public void debug(String message) {
        if (plugin.getConfig().getBoolean("debug.enabled", false)) {
            plugin.getLogger().info("[Debug] AimB: " + message);
        }
    }

    public void resetData(Player player) {
        UUID uuid = player.getUniqueId();
        lastAttackTime.remove(uuid);
        possiblyTeleporting.remove(uuid);
        lastTeleportTime.remove(uuid);
        lastYaw.remove(uuid);
        lastPitch.remove(uuid);
        lastDeltaYaw.remove(uuid);
        violations.remove(uuid);
    }

    public void onTick() {
    }
}
