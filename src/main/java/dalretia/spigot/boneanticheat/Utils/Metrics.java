package dalretia.spigot.boneanticheat.Utils;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * bStats 统计，交给 bStats 的 Metrics 处理
 */
public class Metrics extends org.bstats.bukkit.Metrics {

    public Metrics(JavaPlugin plugin, int serviceId) {
        super(plugin, serviceId);
    }
}
