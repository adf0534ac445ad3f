/*
 * Keeps one mutable FlyData per player UUID in a static concurrent map; each record is created on
 * first request and dropped by removePlayerData.
 */
package dalretia.spigot.boneanticheat.Module.Fly;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * 存储玩家的Fly检测状态数据
 */
public class FlyPlayerState {
    private static final ConcurrentHashMap<UUID, FlyData> playerData = new ConcurrentHashMap<>();
    
    /**
     * 获取或创建玩家的Fly数据
     */
    public static FlyData getPlayerData(Player player) {
        UUID uuid = player.getUniqueId();
        // putIfAbsent keeps the first stored instance, so every call returns that same object and
        // changes to its public fields persist between calls.
        playerData.putIfAbsent(uuid, new FlyData());
        return playerData.get(uuid);
    }
    
    /**
     * 移除玩家数据
     */
    public static void removePlayerData(Player player) {
        playerData.remove(player.getUniqueId());
    }
    
    /**
     * 玩家Fly数据类
     */
    public static class FlyData {
        // 违规计数
        public int violationCount = 0;
        // 最后违规时间
        public long lastViolationTime = 0;
        // 最后记录的Y坐标
        public double lastY = 0;
        // 是否处于免疫状态
        public boolean isExempt = false;
    }
}
