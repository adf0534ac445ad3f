/*
 * Sends a player back to where they last attacked when an aim or combat violation is reported,
 * facing the way they last looked. Attacks record position and facing, moves refresh only the
 * facing, and the teleport runs later on the server thread. The position is the shared
 * lastSafeLocation, which the movement handler also rewrites on moves.
 */
package dalretia.spigot.boneanticheat.back;

import dalretia.spigot.boneanticheat.Check.Check;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class CombatBackHandler implements BackHandler {

    private final JavaPlugin plugin;
    private final BackModule backModule;

    public CombatBackHandler(JavaPlugin plugin, BackModule backModule) {
        this.plugin = plugin;
        this.backModule = backModule;
    }

    @Override
    public boolean shouldHandle(Check check, String details) {
        // The check name must match exactly, while details only need to contain the word, both
        // ignoring case; details reading "AimAssist" therefore match.
        String checkName = check.getName().toLowerCase();
        return checkName.equals("aim") ||
                checkName.equals("combat") ||
                details.toLowerCase().contains("aim") ||
                details.toLowerCase().contains("combat");
    }

    @Override
    public void handleViolation(Player player, Check check, String details) {
        if (!backModule.getConfig().isCombatEnabled()) {
            return;
        }

        BackModule.BackData data = backModule.getPlayerData(player);
        if (data.lastSafeLocation != null) {
            // 将玩家送回安全位置并恢复朝向
            // Both are taken now, so moves made before the task runs do not replace them.
            Location backLocation = data.lastSafeLocation.clone();
            backLocation.setYaw(data.lastYaw);
            backLocation.setPitch(data.lastPitch);
            // 首先确保在同步线程中执行传送
            plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, () -> {
                // The player may have left before the scheduled task runs.
                if (player.isOnline()) {
                    player.teleport(backLocation);
                }
            }, 0L);
        }
    }

    @Override
    public void onPlayerMove(Player player) {
        // 记录玩家朝向
        BackModule.BackData data = backModule.getPlayerData(player);
        Location currentLocation = player.getLocation();
        data.lastYaw = currentLocation.getYaw();
        data.lastPitch = currentLocation.getPitch();
    }

    @Override
    public void onPlayerAttack(Player player) {
        // 记录攻击时的安全位置和朝向
        BackModule.BackData data = backModule.getPlayerData(player);
        Location currentLocation = player.getLocation();
        data.lastSafeLocation = currentLocation.clone();
        data.lastYaw = currentLocation.getYaw();
        data.lastPitch = currentLocation.getPitch();
    }
}
