/*
 * Loads chat messages from lang/<language>.yml in the data folder. The language comes from
 * config.yml and defaults to en_US. reload copies the bundled file out of the jar only when no
 * file exists yet, so an edited file is kept.
 */
package dalretia.spigot.boneanticheat.Utils;

import java.io.File;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * 语言管理器：读取 config.yml 中的 language，加载数据文件夹中的 lang/<language>.yml。
 */
public class LanguageManager {

    private final JavaPlugin plugin;
    private FileConfiguration messages;

    public LanguageManager(JavaPlugin plugin) {
        this.plugin = plugin;
        reload();
    }

    /**
     * 重新加载语言文件，文件不存在时先从插件jar中保存默认文件
     */
    public void reload() {
        String path = "lang/" + plugin.getConfig().getString("language", "en_US") + ".yml";
        File langFile = new File(plugin.getDataFolder(), path);
        if (!langFile.exists() && plugin.getResource(path) != null) {
            plugin.saveResource(path, false);
        }
        // With neither a data file nor a bundled one, this gives an empty configuration, and
        // getMessage then returns each key unchanged.
        messages = YamlConfiguration.loadConfiguration(langFile);
    }

    /**
     * 获取消息，缺失时返回键本身
     */
    public String getMessage(String key) {
        return messages.getString(key, key);
    }
}
