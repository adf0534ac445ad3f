/*
 * Runs the fly check on each player move and resets its state on teleports and quits. Moves that
 * pass the exemption list and a 500 ms cooldown since the last hit are tested with
 * FlyDetectionUtils.isFlyCheat: hits raise a per-player violation count kept in FlyPlayerState,
 * misses lower it by one. At three the player is flagged: a violation is added on the main thread,
 * the player is pulled back to the last ground held by the shared PlayerOnGroundRecord, and a 3
 * second stair/slab exemption starts. Teleports and quits clear the count, ground record and
 * exemption data so old positions are not reused.
 */
package dalretia.spigot.boneanticheat.Listener;

import dalretia.spigot.boneanticheat.BoneAntiCheat;
import dalretia.spigot.boneanticheat.Check.Check;
import dalretia.spigot.boneanticheat.Module.Fly.FlyDetectionUtils;
import dalretia.spigot.boneanticheat.Module.Fly.FlyPlayerState;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class FlyDetectionListener implements Listener {

    /**
     * Held as JavaPlugin; the BoneAntiCheat-specific call below is guarded by an instanceof check.
     */
    private final JavaPlugin plugin;
    private final Check flyCheck;
    private final PlayerOnGroundRecord groundRecord;

    private static final int REQUIRED_VIOLATIONS = 3;
    /**
     * Milliseconds after a hit during which moves are skipped entirely.
     */
    private static final long COOLDOWN = 500;

    public FlyDetectionListener(JavaPlugin plugin, Check flyCheck, PlayerOnGroundRecord groundRecord) {
        this.plugin = plugin;
        this.flyCheck = flyCheck;
        this.groundRecord = groundRecord;
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent e) {
        if (plugin instanceof BoneAntiCheat) {
            ((BoneAntiCheat) plugin).setContextClassLoader();
        }
        Player p = e.getPlayer();
        FlyPlayerState.FlyData state = FlyPlayerState.getPlayerData(p);

        if (isExempt(p)) {
            // An exempt move wipes the count and returns before the cooldown check and the lastY
            // update.
            state.violationCount = 0;
            return;
        }

        long now = System.currentTimeMillis();
        // During the cooldown nothing runs, not even the decay below; with hits at 0, 500 and 1000
        // ms the third reaches the threshold, but a clean move in between drops the count back by
        // one.
        if (now - state.lastViolationTime < COOLDOWN) return;

        if (FlyDetectionUtils.isFlyCheat(p)) {
            state.violationCount++;
            state.lastViolationTime = now;

            if (state.violationCount >= REQUIRED_VIOLATIONS) {
                // The details string is built with the count still at its threshold value, before
                // the reset below.
                flagFlyCheat(p, state);
                state.violationCount = 0;
                setStairSlabExemption(p);
            }
        } else {
            // Each clean move outside the cooldown takes one off the count, never below zero.
            if (state.violationCount > 0) state.violationCount--;
        }

        // Updated only for moves that got past the exemption and cooldown checks.
        state.lastY = p.getLocation().getY();
    }

    @EventHandler
    public void onPlayerTeleport(PlayerTeleportEvent e) {
        Player p = e.getPlayer();
        FlyPlayerState.FlyData state = FlyPlayerState.getPlayerData(p);
        // Only the count is reset; lastViolationTime is kept, so a cooldown still in progress
        // continues.
        state.violationCount = 0;

        groundRecord.clearRecord(p);
        FlyDetectionUtils.clearAllExemptData(p);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent e) {
        Player p = e.getPlayer();
        FlyPlayerState.removePlayerData(p);
        groundRecord.clearRecord(p);
        FlyDetectionUtils.clearAllExemptData(p);
    }

    private void flagFlyCheat(Player p, FlyPlayerState.FlyData state) {
        double horizontal = FlyDetectionUtils.getHorizontalSpeed(p);
        double vertical = FlyDetectionUtils.getVerticalSpeed(p);
        String details = String.format(
                "FlyCheat - Horizontal: %.2f, Vertical: %.2f, Violations: %d",
                horizontal, vertical, state.violationCount
        );

        // Adds the violation on the main server thread, skipped if the player left in the
        // meantime.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (!p.isOnline()) return;
            flyCheck.addVl(p, 1, details);
        });

        // The pull-back is requested from an asynchronous task; the callback logs it only when the
        // config's debug flag is true.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            if (!p.isOnline()) return;
            groundRecord.teleportToLastGround(p, () -> {
                if (plugin.getConfig().getBoolean("debug", false)) {
                    plugin.getLogger().info(p.getName() + " 因飞行作弊被回弹至最近地面");
                }
            });
        });
    }

    private boolean isExempt(Player p) {
        // Any single condition exempts the move, such as a walk speed above 0.4 or a fall distance
        // over 3 blocks.
        return p.isFlying()
                || p.isInsideVehicle()
                || p.isDead()
                || flyCheck.isExempt(p)
                || p.getWalkSpeed() > 0.4f
                || p.getFallDistance() > 3.0f
                || p.getLocation().getBlock().isLiquid()
                || FlyDetectionUtils.isOnBufferItem(p)
                || FlyDetectionUtils.isExemptForBufferItems(p)
                || FlyDetectionUtils.isOnStairSlab(p)
                || FlyDetectionUtils.isExemptForStairSlab(p)
                || p.isGliding()
                || p.getVehicle() != null
                || p.isSleeping()
                || (p.isSneaking() && FlyDetectionUtils.isOnClimbable(p));
    }

    private void setStairSlabExemption(Player player) {
        // Exemption ends 3000 ms from the moment of flagging, stored under the player's UUID.
        long exemptEndTime = System.currentTimeMillis() + 3000;
        FlyDetectionUtils.stairSlabExemptTime.put(player.getUniqueId(), exemptEndTime);
        FlyPlayerState.FlyData state = FlyPlayerState.getPlayerData(player);
        state.violationCount = 0;
    }
}
