/*
 * Runs the plugin's lifecycle: onLoad writes the default config files, creates the language
 * manager and makes sure the XSeries jar in the data folder's lib directory is present and
 * loadable, downloading it if needed. The result is stored in dependenciesLoaded and
 * dependencyError, and onEnable reads both: on failure it logs a localized message and disables
 * the plugin, and on success it creates the ground record, command handler, aim, fly and back
 * modules, registers listeners, starts metrics and prints a startup banner. The class also listens
 * for player quits and forwards them to the aim and back modules. onDisable releases modules and
 * the custom class loader, and the static instance is only non-null between onLoad and onDisable.
 */
package dalretia.spigot.boneanticheat;

import dalretia.spigot.boneanticheat.Commands.CMD;
import dalretia.spigot.boneanticheat.Listener.FlyDetectionListener;
import dalretia.spigot.boneanticheat.Listener.PlayerOnGroundRecord;
import dalretia.spigot.boneanticheat.Module.Aim.AimCheck;
import dalretia.spigot.boneanticheat.Module.Fly.FlyCheck;
import dalretia.spigot.boneanticheat.Utils.LanguageManager;
import dalretia.spigot.boneanticheat.Utils.Metrics;
import dalretia.spigot.boneanticheat.back.BackModule;
import dalretia.spigot.boneanticheat.back.BackPacketListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.util.Objects;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public final class BoneAntiCheat extends JavaPlugin implements Listener {

    private static BoneAntiCheat instance;

    // === 管理器 ===
    private PlayerOnGroundRecord groundRecord;
    /**
     * Created in onLoad before the dependency check, because both the failure messages there and
     * the ones in onEnable read their text from it.
     */
    private LanguageManager languageManager;

    //aim module
    private AimCheck aimCheck;

    //FlyCheckModule
    private FlyDetectionListener flyDetectionListener;
    private FlyCheck flyCheck;

    //BackCheckModule
    private BackModule backModule;
    private BackPacketListener backPacketListener;

    // 依赖状态
    private boolean dependenciesLoaded = false;
    // 依赖错误信息
    private String dependencyError = null;
    // 自定义类加载器
    private URLClassLoader pluginClassLoader;
    
    /**
     * 设置上下文类加载器为插件类加载器
     * 这样可以确保插件类可以正确加载
     */
    public void setContextClassLoader() {
        // No-op while no custom loader exists, for example when loading failed before it was
        // created.
        if (pluginClassLoader != null) {
            Thread.currentThread().setContextClassLoader(pluginClassLoader);
        }
    }

    @Override
    public void onLoad() {
        // Assigned first so that getInstance works during the rest of loading.
        instance = this;
        // 创建默认配置文件
        saveDefaultConfig();
        // 保存model.yml到data folder
        saveDefaultModelConfig();
        
        // 初始化语言管理器，确保在依赖检查之前初始化
        languageManager = new LanguageManager(this);
        
        // 检查并下载XSeries依赖
        if (checkAndDownloadXSeries()) {
            dependenciesLoaded = true;
            getLogger().info("XSeries dependency loaded successfully");
        } else {
            // The message template holds a %error% placeholder, filled with the stored reason or
            // removed.
            String message = languageManager.getMessage("messages.dependency-failed");
            
            // 如果有具体的错误信息，添加到消息中
            if (dependencyError != null) {
                // For example, a stored reason of "Download failed: timeout" becomes " Reason:
                // Download failed: timeout" inside the message.
                message = message.replace("%error%", " Reason: " + dependencyError);
            } else {
                message = message.replace("%error%", "");
            }
            getLogger().severe(message);
            dependenciesLoaded = false;
        }
    }
    
    /**
     * 保存默认model.yml到data folder
     */
    private void saveDefaultModelConfig() {
        // Written only when absent, so an edited model.yml already in the data folder is kept.
        File modelFile = new File(getDataFolder(), "model.yml");
        if (!modelFile.exists()) {
            try (InputStream input = getResource("model.yml")) {
                // If the jar has no bundled model.yml, nothing is written and loading goes on.
                if (input != null) {
                    FileConfiguration config = org.bukkit.configuration.file.YamlConfiguration.loadConfiguration(new InputStreamReader(input));
                    config.save(modelFile);
                }
            } catch (IOException e) {
                // A write failure is only logged; it does not stop loading or affect
                // dependenciesLoaded.
                getLogger().warning("Failed to save default model configuration: " + e.getMessage());
            }
        }
    }

    @Override
    public void onEnable() {
        // 检查依赖是否加载成功
        if (!dependenciesLoaded) {
            // onLoad already logged this; repeating it here goes with disabling the plugin and
            // returning before any module is built, so every module getter stays null.
            String message = languageManager.getMessage("messages.dependency-failed");
            
            // 如果有具体的错误信息，添加到消息中
            if (dependencyError != null) {
                message = message.replace("%error%", " Reason: " + dependencyError);
            } else {
                message = message.replace("%error%", "");
            }
            getLogger().severe(message);
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        
        // 设置上下文类加载器为插件类加载器
        if (pluginClassLoader != null) {
            Thread.currentThread().setContextClassLoader(pluginClassLoader);
        }
        
        // Start of the interval reported as load time in the startup banner.
        long startTime = System.currentTimeMillis();
        try {
            // === 初始化管理器 ===
            groundRecord = new PlayerOnGroundRecord(this);
            
            // === 注册监听器 ===
            PluginManager pm = getServer().getPluginManager();
            pm.registerEvents(groundRecord, this);
            // Registers this class so onPlayerQuit below receives quit events.
            pm.registerEvents(this, this);

            try {
                // requireNonNull turns a command missing from plugin.yml into the
                // NullPointerException caught below; executor and tab completer are two separate
                // CMD instances.
                Objects.requireNonNull(getCommand("bone")).setExecutor(new CMD(this));
                Objects.requireNonNull(getCommand("bone")).setTabCompleter(new CMD(this));
            } catch (NullPointerException e) {
                getLogger().warning("Command 'bone' not registered in plugin.yml");
            }

            // === 初始化反作弊模块 ===
            aimCheck = new AimCheck("1.0", this);

            // === 初始化飞行检测模块 ===
            flyCheck = new FlyCheck(this);
            // The fly listener shares the ground record with the listener registered above, so its
            // pull-backs use the same last-ground positions.
            flyDetectionListener = new FlyDetectionListener(this, flyCheck, groundRecord);
            pm.registerEvents(flyDetectionListener, this);

            // === 初始化后视检测模块 ===
            backModule = new BackModule(this);
            backPacketListener = new BackPacketListener(this, backModule);

            // === 初始化 bStats ===
            initializeMetrics();

            // === 输出美化格式的启动信息 ===
            logStartupInfo(startTime);
            
        } catch (Exception e) {
            // The plugin stays enabled after this, with only the modules created before the
            // exception.
            getLogger().severe("Error during plugin enable: " + e.getMessage());
            e.printStackTrace();
        }
    }
    

    @EventHandler
    public void onPlayerQuit(org.bukkit.event.player.PlayerQuitEvent event) {
        // Null checks cover quits that arrive when onEnable returned early or failed before these
        // modules were assigned.
        if (aimCheck != null) {
            aimCheck.onPlayerQuit(event);
        }
        if (backModule != null) {
            backModule.onPlayerQuit(event.getPlayer());
        }
    }

    /**
     * 检查并下载XSeries依赖
     *
     * @return 是否成功加载依赖
     */
    private boolean checkAndDownloadXSeries() {
        // 重置错误信息
        dependencyError = null;
        
        // 检查lib文件夹是否存在jar
        File libFolder = new File(getDataFolder(), "lib");
        if (!libFolder.exists()) {
            // Creates the lib folder and any missing parent folders on first run.
            libFolder.mkdirs();
        }

        // The jar is only downloaded when this exact file is missing. It is written to a .part file
        // and moved here only once complete, so a failed copy never leaves a truncated jar here.
        File xSeriesFile = new File(libFolder, "XSeries-13.6.0.jar");
        // Only the file's existence is checked; an existing jar is loaded as it is.
        if (!xSeriesFile.exists()) {
            // 下载XSeries-13.6.0.jar
            getLogger().info(languageManager.getMessage("messages.dependency-not-found"));
            File partFile = new File(libFolder, "XSeries-13.6.0.jar.part");
            try {
                URL url = new URL("https://repo1.maven.org/maven2/com/github/cryptomorin/XSeries/13.6.0/XSeries-13.6.0.jar");
                URLConnection connection = url.openConnection();
                // A stalled connection fails after these timeouts instead of hanging the server start.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(30000);
                try (InputStream in = connection.getInputStream()) {
                    // A .part file left by an earlier failed copy is overwritten.
                    java.nio.file.Files.copy(in, partFile.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
                // Plain move with no replace option, reached only when the final jar did not
                // exist.
                java.nio.file.Files.move(partFile.toPath(), xSeriesFile.toPath());
                getLogger().info(languageManager.getMessage("messages.dependency-downloaded"));
            } catch (IOException e) {
                String message = languageManager.getMessage("messages.dependency-failed-download");
                message = message.replace("%error%", e.getMessage());
                getLogger().severe(message);
                dependencyError = "Download failed: " + e.getMessage();
                // A failed download ends the check; no load is attempted.
                return false;
            }
        }

        // 加载依赖
        try {
            // 使用URLClassLoader加载jar
            URL jarUrl = xSeriesFile.toURI().toURL();
            URL[] urls = new URL[]{jarUrl};
            
            // 使用自定义类加载器加载XSeries
            try {
                // Child loader whose parent is the plugin's own loader, so XSeries classes resolve
                // through it while plugin classes still resolve through the parent.
                pluginClassLoader = new URLClassLoader(urls, this.getClass().getClassLoader());
                
                // 设置当前线程的上下文类加载器为插件类加载器
                Thread.currentThread().setContextClassLoader(pluginClassLoader);
                
                // 测试是否可以加载XSeries类
                Class<?> xMaterialClass = pluginClassLoader.loadClass("com.cryptomorin.xseries.XMaterial");
                getLogger().info("XSeries-13.6.0.jar loaded successfully using context class loader");
                
                // 注册XMaterial类定义，确保它在需要时可用
                try {
                    java.lang.reflect.Method registerMethod = xMaterialClass.getMethod("register");
                    registerMethod.invoke(null);
                    getLogger().info("XMaterial registered successfully");
                } catch (Exception e) {
                    // A missing or failing register method is logged at info level and does not
                    // change the result.
                    getLogger().info("XMaterial registration not needed or failed: " + e.getMessage());
                }
                
                // 测试是否可以在当前类加载器上下文中加载XMaterial类
                try {
                    // Passing true runs XMaterial's static initializers now rather than on first
                    // use.
                    Class.forName("com.cryptomorin.xseries.XMaterial", true, pluginClassLoader);
                    getLogger().info("XMaterial class found in context class loader");
                } catch (ClassNotFoundException e) {
                    getLogger().warning("XMaterial class not found in context class loader: " + e.getMessage());
                }
                
                // Success here means the custom loader works, even if registration above failed.
                return true;
            } catch (Exception e) {
                getLogger().warning("Failed to load XSeries using context class loader: " + e.getMessage());
                
                // 尝试通过反射调用插件类加载器的addURL方法
                try {
                    ClassLoader classLoader = this.getClass().getClassLoader();
                    // Fallback: reflectively calls the protected addURL so the jar joins the
                    // plugin's own loader; this only works when that loader is a URLClassLoader
                    // and reflective access is granted.
                    java.lang.reflect.Method method = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
                    method.setAccessible(true);
                    method.invoke(classLoader, jarUrl);
                    
                    // 测试是否可以加载XSeries类
                    Class.forName("com.cryptomorin.xseries.XMaterial");
                    getLogger().info("XSeries-13.6.0.jar loaded successfully using addURL");
                    return true;
                } catch (Exception e2) {
                    getLogger().warning("Failed to load XSeries using addURL: " + e2.getMessage());
                    String errorMsg = "Failed to load XSeries using all available methods";
                    getLogger().severe(errorMsg);
                    dependencyError = errorMsg;
                    return false;
                }
            }
        } catch (Exception e) {
            // Catches failures building the jar URL, before either load path is tried.
            String errorMsg = "Failed to load XSeries: " + e.getMessage();
            getLogger().severe(errorMsg);
            dependencyError = errorMsg;
            return false;
        }
    }

    @Override
    public void onDisable() {
        // === 清理资源 ===
        if (aimCheck != null) {
            // The aim module is the only one given an explicit shutdown call here; the others are
            // just dropped.
            aimCheck.disable();
        }
        // 清理后视检测模块引用
        backModule = null;
        instance = null;
        
        // 清理自定义类加载器
        if (pluginClassLoader != null) {
            try {
                // Closing the custom loader releases its open handle on the jar.
                pluginClassLoader.close();
            } catch (Exception e) {
                getLogger().warning("Failed to close plugin class loader: " + e.getMessage());
            }
            pluginClassLoader = null;
        }
    }

    /**
     * 输出美化格式的启动信息
     */
    private void logStartupInfo(long startTime) {
        // Milliseconds between the start of onEnable's module setup and this banner.
        long startupTime = System.currentTimeMillis() - startTime;
        
        sendColoredMessage("");
        sendColoredMessage("&fBoneAntiCheat &7enabled &f| &aVersion: " + getDescription().getVersion());
        sendColoredMessage("&fServer: " + getServer().getName() + " " + getServer().getVersion());
        sendColoredMessage("&fLoad time: " + startupTime + "ms");
        sendColoredMessage("&fModules: AimDetection v1.0, FlyDetection v1.0");
        sendColoredMessage("");
        sendColoredMessage("&f@@@@@@@   @@@@@@  @@@  @@@ @@@@@@@@  @@@@@@  @@@  @@@ @@@@@@@ @@@  @@@@@@@ @@@  @@@ @@@@@@@@  @@@@@@  @@@@@@@");
        sendColoredMessage("&f@@!  @@@ @@!  @@@ @@!@!@@@ @@!      @@!  @@@ @@!@!@@@   @!!   @@! !@@      @@!  @@@ @@!      @@!  @@@   @!!");
        sendColoredMessage("&f@!@!@!@  @!@  !@! @!@@!!@! @!!!:!   @!@!@!@! @!@@!!@!   @!!   !!@ !@!      @!@!@!@! @!!!:!   @!@!@!@!   @!!");
        sendColoredMessage("&f!!:  !!! !!:  !!! !!:  !!! !!:      !!:  !!! !!:  !!!   !!:   !!: :!!      !!:  !!! !!:      !!:  !!!   !!:");
        sendColoredMessage("&f:: : ::   : :. :  ::    :  : :: ::   :   : : ::    :     :    :    :: :: :  :   : : : :: ::   :   : :    :");
        sendColoredMessage("");

    }
    
    /**
     * 发送带颜色的消息到控制台
     */
    private void sendColoredMessage(String message) {
        // The prefix is added to every line, blank ones included, before '&' colour codes are
        // translated.
        String prefix = languageManager.getMessage("messages.prefix");
        org.bukkit.Bukkit.getConsoleSender().sendMessage(
            org.bukkit.ChatColor.translateAlternateColorCodes('&', prefix + message)
        );
    }

    /**
     * 初始化 bStats 统计
     */
    private void initializeMetrics() {
        // Any metrics failure is swallowed so it cannot stop the plugin from enabling.
        try {
            int pluginId = 27503;
            new Metrics(this, pluginId);
        } catch (Exception e) {
        }
    }

    // === Getter ===
    public static BoneAntiCheat getInstance() { return instance; }
    /**
     * These getters return null until onEnable has created the module, and also after it aborted.
     */
    public PlayerOnGroundRecord getGroundRecord() { return groundRecord; }
    public LanguageManager getLanguageManager() { return languageManager; }
    public AimCheck getAimCheck() { return aimCheck; }
    public FlyCheck getFlyCheck() { return flyCheck; }
    public BackModule getBackModule() { return backModule; }
}
