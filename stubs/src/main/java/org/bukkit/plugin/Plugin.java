// Stand-in for the Bukkit API (no registry serves it): only the members BoneAntiCheat, bStats and XSeries call.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

public interface Plugin {
    String getName();
    PluginDescriptionFile getDescription();
    File getDataFolder();
    Logger getLogger();
    Server getServer();
    boolean isEnabled();
    FileConfiguration getConfig();
    void reloadConfig();
    void saveDefaultConfig();
    void saveResource(String resourcePath, boolean replace);
    InputStream getResource(String filename);
    void onLoad();
    void onEnable();
    void onDisable();
}
