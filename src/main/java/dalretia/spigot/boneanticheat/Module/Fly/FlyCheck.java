/*
 * Registers the "Fly" check and decides exemption from permissions, operator status, or a
 * temporary window kept as an expiry timestamp in a static map shared by every instance.
 */
package dalretia.spigot.boneanticheat.Module.Fly;

import dalretia.spigot.boneanticheat.Check.Check;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class FlyCheck extends Check {

    /**
     * Maps each player's UUID to an expiry time in epoch milliseconds.
     */
    private static final Map<UUID, Long> exemptPlayers = new HashMap<>();

    public FlyCheck(JavaPlugin plugin) {
        super("Fly", "1.0", plugin);
    }

    @Override
    public void check(Player player) {
    }

    @Override
    public boolean isExempt(Player player) {
        // 包含临时免疫检查
        return player.hasPermission("boneanticheat.exempt.fly") ||
                player.hasPermission("boneanticheat.exempt.all") ||
                player.isOp() ||
                isTemporarilyExempt(player);
    }

    /**
     * 免疫玩家，时间不大于0时移除免疫
     * @param player 玩家
     * @param durationMillis 时间（毫秒）
     */
    public static void addExemption(Player player, long durationMillis) {
        // A zero or negative duration cancels any existing exemption instead of granting one.
        if (durationMillis <= 0) {
            exemptPlayers.remove(player.getUniqueId());
        } else {
            exemptPlayers.put(player.getUniqueId(), System.currentTimeMillis() + durationMillis);
        }
    }

    /**
     * 移除玩家免疫
     * @param player 玩家
     */
    public static void removeExemption(Player player) {
        exemptPlayers.remove(player.getUniqueId());
    }

    /**
     * 是否免疫
     * @param player 玩家
     * @return 是/否
     */
    public static boolean isTemporarilyExempt(Player player) {
        UUID uuid = player.getUniqueId();
        if (!exemptPlayers.containsKey(uuid)) {
            return false;
        }

        long expiryTime = exemptPlayers.get(uuid);
        // An expired entry is removed lazily when queried. At exactly the expiry millisecond the
        // player still counts as exempt.
        if (System.currentTimeMillis() > expiryTime) {
            exemptPlayers.remove(uuid); // 如果过期，直接移除
            return false;
        }

        return true;
    }

    public static void clearExpiredExemptions() {
        long currentTime = System.currentTimeMillis();
        // Drops entries whose expiry is strictly before now, so an entry expiring this exact
        // millisecond survives, which matches isTemporarilyExempt.
        exemptPlayers.entrySet().removeIf(entry -> entry.getValue() < currentTime);
    }
}
