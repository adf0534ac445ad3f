/*
 * Keeps, per player UUID, the destination of the latest move made while the server reported the
 * player on the ground. teleportToLastGround sends the player back there later. The map is
 * concurrent because the teleport method may be called off the main thread, while the move handler
 * writes on it. The teleport itself is deferred to the main thread.
 */
package dalretia.spigot.boneanticheat.Listener;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * 记录玩家最后一次站在地面上的位置，用于飞行作弊后的回弹
 */
public class PlayerOnGroundRecord implements Listener {

    private final JavaPlugin plugin;
    // 最后的地面位置
    private final Map<UUID, Location> lastGroundLocation = new ConcurrentHashMap<>();

    public PlayerOnGroundRecord(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent e) {
        Player p = e.getPlayer();
        if (p.isOnGround()) {
            // Cloned so later changes to the event's Location object cannot shift the stored spot.
            lastGroundLocation.put(p.getUniqueId(), e.getTo().clone());
        }
    }

    /**
     * 清除玩家的地面记录
     */
    public void clearRecord(Player player) {
        lastGroundLocation.remove(player.getUniqueId());
    }

    /**
     * 可在异步线程调用：在主线程把玩家传送回最后的地面位置，然后执行回调
     */
    public void teleportToLastGround(Player player, Runnable callback) {
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            Location location = lastGroundLocation.get(player.getUniqueId());
            // With no record, or once the player is offline, there is no teleport, but the
            // callback still runs.
            if (location != null && player.isOnline()) {
                player.teleport(location);
            }
            if (callback != null) {
                callback.run();
            }
        });
    }
}
