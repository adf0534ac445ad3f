/*
 * Tracks a last safe location from movement and teleports the player back to it on fly or movement
 * violations. The point only moves forward once the player has gone at least the configured
 * minimum distance from it, so it trails slightly behind the player's current position.
 */
package dalretia.spigot.boneanticheat.back;

import dalretia.spigot.boneanticheat.Check.Check;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class MovementBackHandler implements BackHandler {

    private final JavaPlugin plugin;
    private final BackModule backModule;

    public MovementBackHandler(JavaPlugin plugin, BackModule backModule) {
        this.plugin = plugin;
        this.backModule = backModule;
    }

    @Override
    public boolean shouldHandle(Check check, String details) {
        String checkName = check.getName().toLowerCase();
        return checkName.equals("fly") ||
                checkName.equals("movement") ||
                details.toLowerCase().contains("movement") ||
                details.toLowerCase().contains("fly");
    }

    @Override
    public void handleViolation(Player player, Check check, String details) {
        if (!backModule.getConfig().isMovementEnabled()) {
            return;
        }

        BackModule.BackData data = backModule.getPlayerData(player);
        if (data.lastSafeLocation != null) {
            // The safe location is taken now, so moves made before the task runs do not replace it.
            Location safeLocation = data.lastSafeLocation;
            // 首先确保在同步线程中执行传送
            plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, () -> {
                if (player.isOnline()) {
                    // Facing comes from the stored location, so the player is turned back to where
                    // they were looking when that point was saved.
                    player.teleport(safeLocation);
                }
            }, 0L);
        }
    }

    @Override
    public void onPlayerMove(Player player) {
        BackModule.BackData data = backModule.getPlayerData(player);
        Location currentLocation = player.getLocation();

        // 如果没有记录过安全位置或已切换世界，则设置为当前位置
        if (data.lastSafeLocation == null || data.lastSafeLocation.getWorld() != currentLocation.getWorld()) {
            data.lastSafeLocation = currentLocation.clone();
            return;
        }

        // 检查距离上一个安全位置是否超过最小距离
        double distance = data.lastSafeLocation.distance(currentLocation);
        // With the 0.5 default and the safe point at x=0, moving to x=0.3 keeps it, while moving
        // to x=0.6 replaces it.
        if (distance >= backModule.getConfig().getMinDistance()) {
            data.lastSafeLocation = currentLocation.clone();
        }
    }

    @Override
    public void onPlayerAttack(Player player) {
        // 移动检测不需要处理攻击事件
    }
}
