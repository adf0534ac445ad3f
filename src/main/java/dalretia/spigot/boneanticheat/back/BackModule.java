/*
 * Keeps one BackData per player UUID, created on first use, and passes events on to registered
 * handlers. A violation is throttled per player by the configured interval, then given to each
 * handler whose shouldHandle accepts it; move and attack events stamp a time and go to every
 * handler. Handlers read and write the same BackData object through getPlayerData, so they share
 * its safe location and facing. Quitting drops the record, and the next event for that player
 * creates a fresh one.
 */
package dalretia.spigot.boneanticheat.back;

import dalretia.spigot.boneanticheat.Check.Check;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class BackModule {

    private final JavaPlugin plugin;
    private final Map<UUID, BackData> playerData = new ConcurrentHashMap<>();
    /**
     * Keyed by lower-cased name; being a HashMap, it does not fix the order in which handlers are
     * called.
     */
    private final Map<String, BackHandler> handlers = new HashMap<>();
    private final BackConfig config;

    public BackModule(JavaPlugin plugin) {
        this.plugin = plugin;
        this.config = new BackConfig(plugin);

        // 注册默认的处理模块
        registerDefaultHandlers();
    }

    /**
     * 注册默认的后置模块
     */
    private void registerDefaultHandlers() {
        registerHandler("movement", new MovementBackHandler(plugin, this));
        registerHandler("combat", new CombatBackHandler(plugin, this));
    }

    /**
     * 注册一个新的后置模块
     */
    public void registerHandler(String moduleName, BackHandler handler) {
        // Lower-casing makes "Movement" and "movement" the same key, and the later registration
        // replaces the earlier one.
        handlers.put(moduleName.toLowerCase(), handler);
    }

    /**
     * 玩家作弊后调用
     */
    public void onViolation(Player player, Check check, String details) {
        UUID uuid = player.getUniqueId();
        BackData data = playerData.computeIfAbsent(uuid, k -> new BackData());

        long currentTime = System.currentTimeMillis();
        // 检查是否在违规间隔内
        if (currentTime - data.lastViolationTime < config.getViolationInterval()) {
            return;
        }

        // Stamped before any handler is asked, so even a violation that no handler accepts starts
        // a new quiet interval.
        data.lastViolationTime = currentTime;

        // 调用所有相关的处理模块
        for (Map.Entry<String, BackHandler> entry : handlers.entrySet()) {
            BackHandler handler = entry.getValue();
            if (handler.shouldHandle(check, details)) {
                handler.handleViolation(player, check, details);
            }
        }
    }

    /**
     * 玩家移动事件
     */
    public void onPlayerMove(Player player) {
        UUID uuid = player.getUniqueId();
        BackData data = playerData.computeIfAbsent(uuid, k -> new BackData());
        data.lastMoveTime = System.currentTimeMillis();

        // 通知所有处理模块
        for (BackHandler handler : handlers.values()) {
            handler.onPlayerMove(player);
        }
    }

    /**
     * 玩家攻击事件
     */
    public void onPlayerAttack(Player player) {
        UUID uuid = player.getUniqueId();
        BackData data = playerData.computeIfAbsent(uuid, k -> new BackData());
        data.lastAttackTime = System.currentTimeMillis();

        // 通知所有处理模块
        for (BackHandler handler : handlers.values()) {
            handler.onPlayerAttack(player);
        }
    }

    /**
     * 玩家退出
     */
    public void onPlayerQuit(Player player) {
        UUID uuid = player.getUniqueId();
        playerData.remove(uuid);
    }

    /**
     * 获取配置
     */
    public BackConfig getConfig() {
        return config;
    }

    /**
     * 获取玩家数据
     */
    public BackData getPlayerData(Player player) {
        return playerData.computeIfAbsent(player.getUniqueId(), k -> new BackData());
    }

    /**
     * 玩家数据类
     */
    public static class BackData {
        public long lastViolationTime = 0;
        public long lastMoveTime = 0;
        public long lastAttackTime = 0;
        public Location lastSafeLocation = null;
        public float lastYaw = 0;
        public float lastPitch = 0;
    }
}
