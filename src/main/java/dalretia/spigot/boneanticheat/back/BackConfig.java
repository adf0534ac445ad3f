/*
 * Reads the back-module settings once from the plugin's configuration and keeps them in final
 * fields, so changing the configuration later does not change an existing instance.
 */
package dalretia.spigot.boneanticheat.back;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class BackConfig {

    private final FileConfiguration config;
    private final long violationInterval;
    private final boolean movementEnabled;
    private final boolean combatEnabled;
    private final double minDistance;

    public BackConfig(JavaPlugin plugin) {
        this.config = plugin.getConfig();

        // 读取配置
        this.violationInterval = config.getLong("back.violation-interval", 1000L);
        this.movementEnabled = config.getBoolean("back.movement.enabled", true);
        this.combatEnabled = config.getBoolean("back.combat.enabled", true);
        // Clamped to at least 0.1: a configured 0.05 or a negative value becomes 0.1, while the
        // 0.5 default passes through unchanged.
        this.minDistance = Math.max(config.getDouble("back.movement.min-distance", 0.5), 0.1);
    }

    // Getter方法
    public long getViolationInterval() { return violationInterval; }
    public boolean isMovementEnabled() { return movementEnabled; }
    public boolean isCombatEnabled() { return combatEnabled; }
    public double getMinDistance() { return minDistance; }
}
