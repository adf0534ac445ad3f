/*
 * Base class for anti-cheat checks. Subclasses detect cheating and call addVl, which keeps a
 * violation level for each module and player, fires a cancellable FlagEvent, alerts staff and
 * uploads counts. Once the module's max-vl from model.yml is reached, it runs punishment commands,
 * a broadcast and optional lightning, then resets that module's level. Settings are read from the
 * plugin config and model.yml in the constructor and again in reloadConfig. A repeating sync task
 * lowers levels over time, and the join and quit handlers seed and clear per-player alert and
 * violation state.
 */
package dalretia.spigot.boneanticheat.Check;

import dalretia.spigot.boneanticheat.BoneAntiCheat;
import dalretia.spigot.boneanticheat.Utils.LanguageManager;
import dalretia.spigot.boneanticheat.api.FlagEvent;
import dalretia.spigot.boneanticheat.back.BackModule;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public abstract class Check {
    protected final String name;
    public final String version;
    /**
     * Violation levels keyed by lower-cased module name, then player UUID; addVl creates the inner
     * maps lazily, so a module that has never flagged has no entry.
     */
    protected final Map<String, Map<UUID, Integer>> vl = new ConcurrentHashMap<>();
    /**
     * Read from model.yml for this check's name and used only as %max_vl% in alert text, while
     * addVl compares against getModuleMaxVl.
     */
    protected int maxVl;
    /**
     * Milliseconds between decay runs; startAutoReduceTask divides it by 50 to get server ticks.
     */
    protected long autoReduceInterval;
    protected int autoReduceAmount;
    /**
     * Per-player alert toggle; a player without an entry falls back to alerts.enabled in
     * hasAlertEnabled.
     */
    protected final Map<UUID, Boolean> playerAlerts = new ConcurrentHashMap<>();
    public FileConfiguration config;
    protected final JavaPlugin plugin;
    protected boolean lightningEnabled;
    protected boolean lightningDamage;
    protected boolean broadcastToAll;
    protected final LanguageManager languageManager;
    protected boolean alertsDetailed;
    protected int alertsNotifyInterval;
    /**
     * The level at which each player was last alerted, per module, used to space out alerts when
     * alertsDetailed is off; cleared on reset, punishment and quit.
     */
    protected final Map<String, Map<UUID, Integer>> lastNotifyVl = new ConcurrentHashMap<>();
    protected List<String> punishmentCommands;
    /**
     * Set once per class load by probing World for strikeLightningEffect, so spawnLightning can
     * avoid a real strike on servers that lack that method.
     */
    private static boolean supportsLightningEffect;
    /**
     * Guards startAutoReduceTask so each instance schedules at most one repeating task.
     */
    private boolean isAutoReduceTaskRegistered = false;

    private String baseUrl;
    private final String authKey = "YOUR_AUTH_KEY";
    /**
     * Extra attempts after the first, so uploadStats tries at most twice.
     */
    private static final int UPLOAD_RETRY_TIMES = 1;
    /**
     * Pause in milliseconds between upload attempts.
     */
    private static final long UPLOAD_RETRY_DELAY = 1000L;

    static {
        try {
            // getMethod throws NoSuchMethodException when the method is absent, which selects the
            // fallback.
            World.class.getMethod("strikeLightningEffect", Location.class);
            supportsLightningEffect = true;
        } catch (NoSuchMethodException e) {
            supportsLightningEffect = false;
        }
    }

    public Check(String name, String version, JavaPlugin plugin) {
        this.name = name;
        this.version = version;
        this.plugin = plugin;
        this.config = plugin.getConfig();
        // The cast requires the plugin to be a BoneAntiCheat; any other JavaPlugin throws
        // ClassCastException here.
        this.languageManager = ((BoneAntiCheat) plugin).getLanguageManager();

        File modelFile = new File(plugin.getDataFolder(), "model.yml");
        FileConfiguration modelConfig = YamlConfiguration.loadConfiguration(modelFile);

        // On first run the bundled model.yml is copied into the data folder and loaded again,
        // since the first load found no file.
        if (!modelFile.exists()) {
            saveDefaultModelConfig(plugin, modelFile);
            modelConfig = YamlConfiguration.loadConfiguration(modelFile);
        }

        this.maxVl = getMaxVlFromConfig(modelConfig, name);
        this.autoReduceInterval = config.getLong("vl-reduction.interval", 150000L);
        this.autoReduceAmount = config.getInt("vl-reduction.amount", 1);
        this.punishmentCommands = config.getStringList("punishment.commands");
        // An empty command list gets one default message, so punish always has something to run.
        if (punishmentCommands.isEmpty()) {
            punishmentCommands.add("msg %player% Potential cheat detected");
        }
        this.lightningEnabled = config.getBoolean("punishment-effects.lightning.enabled", true);
        this.lightningDamage = config.getBoolean("punishment-effects.lightning.damage", false);
        this.broadcastToAll = config.getBoolean("punishment.broadcast-to-all", true);
        this.alertsDetailed = config.getBoolean("alerts.detailed", true);
        this.alertsNotifyInterval = config.getInt("alerts.notify-interval", 5);
        this.baseUrl = config.getString("stats.url", "https://stats.example/api.php");

        // Seeds alert states for players already online at construction, since they won't fire a
        // join event.
        initializeDefaultAlertStates();
        // Called last so that scheduling uses the interval read above.
        startAutoReduceTask();
    }

    /**
     * Looks up checks.<lower-case name>.max-vl first. If the name is Aim and that key is missing,
     * it takes the first of aima, aimb and aimc that exists; for example, with only aimb set to 20
     * it returns 20. Anything else falls back to 15.
     */
    private int getMaxVlFromConfig(FileConfiguration modelConfig, String name) {
        if (modelConfig.contains("checks." + name.toLowerCase() + ".max-vl")) {
            return modelConfig.getInt("checks." + name.toLowerCase() + ".max-vl", 15);
        }
        if (name.equalsIgnoreCase("Aim")) {
            if (modelConfig.contains("checks.aima.max-vl")) {
                return modelConfig.getInt("checks.aima.max-vl", 15);
            } else if (modelConfig.contains("checks.aimb.max-vl")) {
                return modelConfig.getInt("checks.aimb.max-vl", 15);
            } else if (modelConfig.contains("checks.aimc.max-vl")) {
                return modelConfig.getInt("checks.aimc.max-vl", 15);
            }
        }
        return 15;
    }

    /**
     * Copies the jar's model.yml resource by parsing and re-saving it; if the resource is absent,
     * nothing is written and the defaults apply.
     */
    private void saveDefaultModelConfig(JavaPlugin plugin, File modelFile) {
        File modelDir = modelFile.getParentFile();
        if (!modelDir.exists()) {
            modelDir.mkdirs();
        }

        try (InputStream input = plugin.getResource("model.yml")) {
            if (input != null) {
                FileConfiguration modelConfig = YamlConfiguration.loadConfiguration(new InputStreamReader(input));
                modelConfig.save(modelFile);
            }
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to save default model configuration: " + e.getMessage());
        }
    }

    private void initializeDefaultAlertStates() {
        boolean defaultEnabled = plugin.getConfig().getBoolean("alerts.enabled", true);
        for (Player player : new ArrayList<>(Bukkit.getOnlinePlayers())) {
            if (player == null || !player.isOnline()) continue;

            if (hasAlertPermission(player)) {
                playerAlerts.putIfAbsent(player.getUniqueId(), defaultEnabled);
            } else {
                playerAlerts.putIfAbsent(player.getUniqueId(), false);
            }
        }
    }

    /**
     * Staff test shared by alert seeding, toggling and delivery; operators qualify even without
     * the permission node.
     */
    protected boolean hasAlertPermission(Player player) {
        if (player == null || !player.isOnline()) return false;
        return player.hasPermission("anticheat.alert") || player.isOp();
    }

    /**
     * Implemented by each detection, which calls addVl when it flags.
     */
    public abstract void check(Player player);

    /**
     * Uses the check's own name as the module key.
     */
    public void addVl(Player player, int amount, String details) {
        addVl(player, amount, details, this.name);
    }

    /**
     * The module name selects the VL bucket, the max-vl and the back setting, while alerts and
     * punishment still name this check.
     */
    public void addVl(Player player, int amount, String details, String moduleName) {
        if (player == null || !player.isOnline()) return;

        UUID uuid = player.getUniqueId();
        String moduleKey = moduleName.toLowerCase();

        // Both per-module maps are created first, so the get calls below never return null.
        vl.computeIfAbsent(moduleKey, k -> new ConcurrentHashMap<>());
        lastNotifyVl.computeIfAbsent(moduleKey, k -> new ConcurrentHashMap<>());

        // The level is stored before the FlagEvent fires, so a cancelled event keeps the added
        // amount but skips the alert, upload, punishment and setback.
        int current = vl.get(moduleKey).getOrDefault(uuid, 0) + amount;
        vl.get(moduleKey).put(uuid, current);

        FlagEvent flagEvent = new FlagEvent(player, this, current, details);
        Bukkit.getPluginManager().callEvent(flagEvent);
        if (flagEvent.isCancelled()) return;

        // Reads model.yml from disk on every flag, so edits to the file take effect without
        // reloadConfig.
        int moduleMaxVl = getModuleMaxVl(moduleName);

        boolean shouldNotify = false;
        if (alertsDetailed) {
            shouldNotify = true;
        } else {
            // In throttled mode an alert is sent when the level has grown by notify-interval since
            // the last alert, or has reached max. For example, with interval 5 and the last alert
            // at 0, levels 3 and 4 stay silent, while 5 alerts and records 5; the next alert comes
            // at 10 or at max.
            int lastVl = lastNotifyVl.get(moduleKey).getOrDefault(uuid, 0);
            if (current - lastVl >= alertsNotifyInterval || current >= moduleMaxVl) {
                shouldNotify = true;
                lastNotifyVl.get(moduleKey).put(uuid, current);
            }
        }

        if (shouldNotify) {
            sendAlert(player, current, details);
        }

        // Only positive additions count as detections; the upload runs off the main thread because
        // it blocks on network I/O.
        if (amount > 0) {
            plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
                uploadStats(amount, 0, player.getName(), details);
            });
        }

        // After punishing, this module's level drops to 0 and its notify marker is cleared, so
        // counting starts fresh.
        if (current >= moduleMaxVl) {
            punish(player, details);
            resetVl(player, moduleName);
            lastNotifyVl.get(moduleKey).remove(uuid);
        }
        
        // The setback still runs right after a punishment, as long as the module's back setting
        // isn't false.
        if (amount > 0) {
            if (plugin instanceof BoneAntiCheat) {
                boolean shouldBack = getModuleBackConfig(moduleName);
                if (shouldBack) {
                    BoneAntiCheat bonePlugin = (BoneAntiCheat) plugin;
                    BackModule backModule = bonePlugin.getBackModule();
                    if (backModule != null) {
                        backModule.onViolation(player, this, details);
                    }
                }
            }
        }
    }

    /**
     * Returns the module's checks.<name>.back value, or true when the file or key is missing.
     */
    private boolean getModuleBackConfig(String moduleName) {
        File modelFile = new File(plugin.getDataFolder(), "model.yml");
        FileConfiguration modelConfig = YamlConfiguration.loadConfiguration(modelFile);

        if (modelFile.exists()) {
            String path = "checks." + moduleName.toLowerCase() + ".back";
            if (modelConfig.contains(path)) {
                return modelConfig.getBoolean(path, true);
            }
        }

        return true;
    }

    /**
     * Unlike getMaxVlFromConfig, there is no Aim fallback and no cached value: a missing file or
     * key gives 15.
     */
    private int getModuleMaxVl(String moduleName) {
        File modelFile = new File(plugin.getDataFolder(), "model.yml");
        FileConfiguration modelConfig = YamlConfiguration.loadConfiguration(modelFile);

        if (modelFile.exists() && modelConfig.contains("checks." + moduleName.toLowerCase() + ".max-vl")) {
            return modelConfig.getInt("checks." + moduleName.toLowerCase() + ".max-vl", 15);
        }

        return 15;
    }

    /**
     * Lowers every module's level for the player and clamps at 0; for example, levels 3 and 1
     * minus 2 become 1 and 0. Writes 0 entries even in modules where the player had none.
     */
    protected void removeVl(Player player, int amount) {
        if (player == null || !player.isOnline()) return;

        UUID uuid = player.getUniqueId();
        for (Map<UUID, Integer> moduleVl : vl.values()) {
            int current = Math.max(0, moduleVl.getOrDefault(uuid, 0) - amount);
            moduleVl.put(uuid, current);
        }
    }

    /**
     * Does nothing when the module has never flagged, so no empty bucket is created.
     */
    protected void removeVl(Player player, int amount, String moduleName) {
        if (player == null || !player.isOnline()) return;

        UUID uuid = player.getUniqueId();
        String moduleKey = moduleName.toLowerCase();

        if (vl.containsKey(moduleKey)) {
            int current = Math.max(0, vl.get(moduleKey).getOrDefault(uuid, 0) - amount);
            vl.get(moduleKey).put(uuid, current);
        }
    }

    /**
     * Zeroes the VL entries rather than removing them, but drops the notify markers so throttled
     * alerts restart from 0.
     */
    public void resetVl(Player player) {
        if (player == null || !player.isOnline()) return;

        UUID uuid = player.getUniqueId();
        for (Map<UUID, Integer> moduleVl : vl.values()) {
            moduleVl.put(uuid, 0);
        }
        for (Map<UUID, Integer> moduleLastNotifyVl : lastNotifyVl.values()) {
            moduleLastNotifyVl.remove(uuid);
        }
    }

    public void resetVl(Player player, String moduleName) {
        if (player == null || !player.isOnline()) return;

        UUID uuid = player.getUniqueId();
        String moduleKey = moduleName.toLowerCase();

        if (vl.containsKey(moduleKey)) {
            vl.get(moduleKey).put(uuid, 0);
        }
        if (lastNotifyVl.containsKey(moduleKey)) {
            lastNotifyVl.get(moduleKey).remove(uuid);
        }
    }

    /**
     * Returns the highest level across all modules, or 0 when there are none.
     */
    protected int getVl(Player player) {
        if (player == null || !player.isOnline()) return 0;

        UUID uuid = player.getUniqueId();
        int maxVl = 0;
        for (Map<UUID, Integer> moduleVl : vl.values()) {
            int currentVl = moduleVl.getOrDefault(uuid, 0);
            if (currentVl > maxVl) {
                maxVl = currentVl;
            }
        }
        return maxVl;
    }

    protected int getVl(Player player, String moduleName) {
        if (player == null || !player.isOnline()) return 0;

        UUID uuid = player.getUniqueId();
        String moduleKey = moduleName.toLowerCase();

        if (vl.containsKey(moduleKey)) {
            return vl.get(moduleKey).getOrDefault(uuid, 0);
        }
        return 0;
    }

    /**
     * Commands run on the main thread on the next tick, as Bukkit requires for dispatching; the
     * online check is repeated inside because the player may leave before the task runs.
     */
    public void punish(Player player, String details) {
        if (player == null || !player.isOnline()) return;
        if (punishmentCommands == null || punishmentCommands.isEmpty()) return;

        plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, () -> {
            try {
                if (player.isOnline()) {
                    for (String cmdTemplate : punishmentCommands) {
                        // Placeholders are filled before the tag is checked, so a template like
                        // "[console] kick %player%" becomes a console command with the player's
                        // name.
                        String cmd = cmdTemplate
                                .replace("%player%", player.getName())
                                .replace("%check%", name)
                                .replace("%details%", details)
                                .trim();

                        if (!cmd.isEmpty()) {
                            // "[player]" is eight characters and "[console]" nine, so substring
                            // strips the tag; untagged commands go to the console.
                            if (cmd.startsWith("[player]")) {
                                String playerCmd = cmd.substring(8).trim();
                                if (!playerCmd.isEmpty()) {
                                    player.performCommand(playerCmd);
                                }
                            } else if (cmd.startsWith("[console]")) {
                                String consoleCmd = cmd.substring(9).trim();
                                if (!consoleCmd.isEmpty()) {
                                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), consoleCmd);
                                }
                            } else {
                                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // One failing command stops the rest of the list for this punishment, and the
                // error is logged instead of reaching the scheduler.
                plugin.getLogger().log(Level.WARNING, "Error executing punishment command: " + e.getMessage(), e);
            }
        }, 0L);

        // A punishment is uploaded as punish_add 1 with no detection count.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            uploadStats(0, 1, player.getName(), details);
        });

        // For BadPackets and Aim, derives a sub-module label from the text before " - " in
        // details, taking the part from the first capital letter after index 0. For example, "AimB
        // - snap" gives checkPart AimB with capital B at index 3, so %module% becomes " (B)".
        String module = "";
        if (details.contains(" - ")) {
            String checkPart = details.split(" - ")[0];
            if (checkPart.contains("BadPackets") || checkPart.contains("Aim")) {
                for (int i = 0; i < checkPart.length(); i++) {
                    char c = checkPart.charAt(i);
                    if (Character.isLetter(c) && Character.isUpperCase(c) && i > 0) {
                        module = checkPart.substring(i);
                        break;
                    }
                }
            }
        }

        String broadcastMsg = languageManager.getMessage("messages.punishment-broadcast");
        // A result equal to the key is treated as a missing translation, and the English fallback
        // is used.
        if (broadcastMsg.equals("messages.punishment-broadcast")) {
            broadcastMsg = "%player% has been punished for Unfair advantage";
        }
        broadcastMsg = broadcastMsg
                .replace("%player%", player.getName())
                .replace("%check%", this.name)
                .replace("%module%", module.isEmpty() ? "" : " (" + module + ")")
                .replace("%details%", details);
        String coloredBroadcast = translateColor(broadcastMsg);
        sendPunishmentBroadcast(coloredBroadcast);

        // Strikes at the player's location at the moment of punishment, before the queued commands
        // run.
        if (lightningEnabled) {
            spawnLightning(player.getLocation());
        }
    }

    /**
     * Posts the detection and punishment counts as a URL-encoded form. Returns true on success or
     * when both counts are 0, and false on negative input, on interruption, or once all attempts
     * fail. It blocks on I/O, so callers run it asynchronously.
     */
    private boolean uploadStats(int detectAdd, int punishAdd, String playerName, String details) {
        if (detectAdd < 0 || punishAdd < 0) {
            plugin.getLogger().log(Level.WARNING, "Upload data cannot be negative");
            return false;
        }
        if (detectAdd == 0 && punishAdd == 0) {
            return true;
        }

        // Runs with retry 0 and 1, giving two attempts one second apart; each attempt opens a new
        // connection, and finally always disconnects it.
        for (int retry = 0; retry <= UPLOAD_RETRY_TIMES; retry++) {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(baseUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setUseCaches(false);

                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36");
                // Three-second connect and read limits keep a single upload from holding an async
                // thread for long.
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(3000);
                conn.setInstanceFollowRedirects(false);

                // Every free-text field is URL-encoded, and a null version is sent as 1.0.0.
                String postData = "action=upload"
                        + "&auth_key=" + URLEncoder.encode(authKey, StandardCharsets.UTF_8.name())
                        + "&detect_add=" + detectAdd
                        + "&punish_add=" + punishAdd
                        + "&player_name=" + URLEncoder.encode(playerName != null ? playerName : "", StandardCharsets.UTF_8.name())
                        + "&details=" + URLEncoder.encode(details != null ? details : "", StandardCharsets.UTF_8.name())
                        + "&plugin_version=" + URLEncoder.encode(version != null ? version : "1.0.0", StandardCharsets.UTF_8.name());

                byte[] postDataBytes = postData.getBytes(StandardCharsets.UTF_8);

                try (OutputStream out = conn.getOutputStream()) {
                    out.write(postDataBytes);
                    out.flush();
                }

                int responseCode = conn.getResponseCode();
                // Only 200 and 201 count as success; redirects are not followed, so they land in
                // the failure branch.
                if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) {
                    StringBuilder response = new StringBuilder();
                    try (BufferedReader reader = new BufferedReader(
                            new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            response.append(line);
                        }
                    }
                    
                    String responseStr = response.toString().trim();
                    // The body is accepted if it contains "code":200, contains the word success
                    // anywhere, or is empty; any other body is logged and retried.
                    if (responseStr.contains("\"code\":200") || responseStr.contains("success") || responseStr.isEmpty()) {
                        return true;
                    } else {
                        plugin.getLogger().warning("Abnormal upload response: " + responseStr);
                        if (retry < UPLOAD_RETRY_TIMES) {
                            Thread.sleep(UPLOAD_RETRY_DELAY);
                        }
                    }
                } else {
                    plugin.getLogger().warning("Upload failed, response code: " + responseCode + " (Retry " + (retry + 1) + ")");
                    if (retry < UPLOAD_RETRY_TIMES) {
                        Thread.sleep(UPLOAD_RETRY_DELAY);
                    }
                }

            } catch (InterruptedException e) {
                // Restores the interrupt flag and gives up without further attempts.
                Thread.currentThread().interrupt();
                plugin.getLogger().warning("Upload interrupted");
                return false;
            } catch (IOException e) {
                plugin.getLogger().warning("Upload exception (Retry " + (retry + 1) + "): " + e.getMessage());
                // The error file is written only after the final attempt fails, and only for I/O
                // errors, not for bad status codes.
                if (retry >= UPLOAD_RETRY_TIMES) {
                    saveUploadErrorLog(detectAdd, punishAdd, e.getMessage());
                }
                try {
                    if (retry < UPLOAD_RETRY_TIMES) {
                        Thread.sleep(UPLOAD_RETRY_DELAY);
                    }
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                }
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
        return false;
    }

    /**
     * Appends one timestamped line per failed upload to logs/upload_errors.log in the data folder,
     * creating the directory and file as needed.
     */
    private void saveUploadErrorLog(int detectAdd, int punishAdd, String error) {
        try {
            File logDir = new File(plugin.getDataFolder(), "logs");
            if (!logDir.exists()) logDir.mkdirs();
            File logFile = new File(logDir, "upload_errors.log");
            if (!logFile.exists()) logFile.createNewFile();

            try (FileWriter writer = new FileWriter(logFile, true)) {
                writer.write("[" + new Date() + "] Detections: " + detectAdd + ", Punishments: " + punishAdd +
                        ", Error: " + error + "\n");
            }
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save upload error log: " + e.getMessage());
        }
    }

    private void spawnLightning(Location location) {
        if (location == null || location.getWorld() == null) return;
        // The strike runs as a main-thread task; any exception is swallowed, so a failed effect
        // cannot disturb the punishment.
        plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, () -> {
            World world = location.getWorld();
            try {
                // With damage on, this is a real strike. Otherwise the visual-only method is used
                // when present, or else a real strike whose entity is removed one tick later.
                if (lightningDamage) {
                    world.strikeLightning(location);
                } else if (supportsLightningEffect) {
                    world.strikeLightningEffect(location);
                } else {
                    LightningStrike strike = world.strikeLightning(location);
                    plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, strike::remove, 1L);
                }
            } catch (Exception ignored) {
            }
        }, 0L);
    }

    protected void sendAlert(Player player, int currentVl, String details) {
        if (player == null || !player.isOnline()) return;

        // Uses messages.alert-message, or a built-in template behind the prefix when that message
        // is missing.
        String message = languageManager.getMessage("messages.alert-message");
        if (message.equals("messages.alert-message")) {
            String prefix = languageManager.getMessage("messages.prefix");
            if (prefix.equals("messages.prefix")) {
                prefix = "&7[&fBone&7] &f ";
            }
            message = prefix + "&f%player% &7failed to &b%check%%module% &7[x&b%current_vl%&7]";
        }

        // Applies the same sub-module label rule as punish.
        String module = "";
        if (details.contains(" - ")) {
            String checkPart = details.split(" - ")[0];
            if (checkPart.contains("BadPackets") || checkPart.contains("Aim")) {
                for (int i = 0; i < checkPart.length(); i++) {
                    char c = checkPart.charAt(i);
                    if (Character.isLetter(c) && Character.isUpperCase(c) && i > 0) {
                        module = checkPart.substring(i);
                        break;
                    }
                }
            }
        }

        // %max_vl% uses the maxVl field, which can differ from the module limit addVl checks when
        // a module name is passed.
        message = message.replace("%player%", player.getName())
                .replace("%check%", this.name)
                .replace("%module%", module.isEmpty() ? "" : " (" + module + ")")
                .replace("%details%", details)
                .replace("%current_vl%", String.valueOf(currentVl))
                .replace("%max_vl%", String.valueOf(maxVl))
                .replace("%prefix%", languageManager.getMessage("messages.prefix"));

        String coloredMessage = translateColor(message);
        sendToAlertRecipients(coloredMessage);
    }

    /**
     * Sends only to online players who have alert permission and alerts turned on.
     */
    private void sendToAlertRecipients(String message) {
        for (Player recipient : new ArrayList<>(Bukkit.getOnlinePlayers())) {
            if (recipient == null || !recipient.isOnline()) continue;
            if (!hasAlertPermission(recipient)) continue;
            
            if (hasAlertEnabled(recipient)) {
                recipient.sendMessage(message);
            }
        }
    }

    /**
     * When broadcast-to-all is off, the punishment message reaches only the players who receive
     * alerts.
     */
    private void sendPunishmentBroadcast(String message) {
        if (broadcastToAll) {
            for (Player player : new ArrayList<>(Bukkit.getOnlinePlayers())) {
                if (player != null && player.isOnline()) {
                    player.sendMessage(message);
                }
            }
        } else {
            sendToAlertRecipients(message);
        }
    }

    /**
     * The period is interval/50 ticks, since a tick is 50 ms; the default 150000 ms gives 3000
     * ticks. Once the task is registered, later calls return early, so a changed interval from
     * reloadConfig doesn't reschedule the running task.
     */
    private void startAutoReduceTask() {
        if (autoReduceInterval <= 0 || isAutoReduceTaskRegistered) return;

        plugin.getServer().getScheduler().scheduleSyncRepeatingTask(plugin, () -> {
            // The enabled flag and the type are read on every run, so they follow config changes
            // at once.
            if (!config.getBoolean("vl-reduction.enabled", true)) return;

            String reductionType = config.getString("vl-reduction.type", "linear");
            for (Player player : new ArrayList<>(Bukkit.getOnlinePlayers())) {
                UUID uuid = player.getUniqueId();
                boolean hasVl = false;
                for (Map<UUID, Integer> moduleVl : vl.values()) {
                    if (moduleVl.getOrDefault(uuid, 0) > 0) {
                        hasVl = true;
                        break;
                    }
                }

                if (hasVl) {
                    if (reductionType.equalsIgnoreCase("nonlinear")) {
                        for (Map.Entry<String, Map<UUID, Integer>> entry : vl.entrySet()) {
                            String moduleName = entry.getKey();
                            Map<UUID, Integer> moduleVl = entry.getValue();
                            int currentVl = moduleVl.getOrDefault(uuid, 0);
                            if (currentVl > 0) {
                                // Nonlinear decay removes the amount plus level/5, but never more
                                // than the level. For example, amount 1 at level 12 removes 3,
                                // leaving 9, while at level 3 it removes 1.
                                int reduceAmount = Math.min(autoReduceAmount + (currentVl / 5), currentVl);
                                removeVl(player, reduceAmount, moduleName);
                            }
                        }
                    } else {
                        // Linear decay subtracts the amount from every module at once, clamped at
                        // 0.
                        removeVl(player, autoReduceAmount);
                    }
                }
            }
        }, 0L, autoReduceInterval / 50L);
        isAutoReduceTaskRegistered = true;
    }

    public void setAlertEnabled(Player player, boolean enabled) {
        if (player == null || !player.isOnline()) return;
        // Ignored for players without alert permission, so their toggle cannot be switched on.
        if (!hasAlertPermission(player)) return;
        playerAlerts.put(player.getUniqueId(), enabled);
    }

    public boolean hasAlertEnabled(Player player) {
        if (player == null || !player.isOnline()) return false;
        if (!hasAlertPermission(player)) return false;

        // A missing entry falls back to alerts.enabled from the current config.
        return playerAlerts.getOrDefault(player.getUniqueId(), plugin.getConfig().getBoolean("alerts.enabled", true));
    }

    protected String translateColor(String message) {
        // Turns & into the section sign used by Minecraft colour codes; every & is replaced,
        // including ones not meant as codes.
        return message.replace("&", "§");
    }

    public abstract boolean isExempt(Player player);

    public String getName() {
        return name;
    }

    /**
     * Returns str repeated the given number of times; 0 or a negative count gives an empty string.
     */
    protected static String repeat(String str, int times) {
        if (times <= 0) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < times; i++) {
            sb.append(str);
        }
        return sb.toString();
    }

    public void onPlayerJoin(PlayerJoinEvent event) {
        if (event.getPlayer() == null || !event.getPlayer().isOnline()) return;

        boolean defaultEnabled = plugin.getConfig().getBoolean("alerts.enabled", true);
        if (hasAlertPermission(event.getPlayer())) {
            // putIfAbsent keeps a toggle already set for this UUID; staff default to
            // alerts.enabled and everyone else to false.
            playerAlerts.putIfAbsent(event.getPlayer().getUniqueId(), defaultEnabled);
        } else {
            playerAlerts.putIfAbsent(event.getPlayer().getUniqueId(), false);
        }
    }

    public void onPlayerQuit(PlayerQuitEvent event) {
        if (event.getPlayer() == null) return;

        // Drops all per-player state, so nothing carries over into the player's next session.
        UUID uuid = event.getPlayer().getUniqueId();
        for (Map<UUID, Integer> moduleVl : vl.values()) {
            moduleVl.remove(uuid);
        }
        playerAlerts.remove(uuid);
        for (Map<UUID, Integer> moduleLastNotifyVl : lastNotifyVl.values()) {
            moduleLastNotifyVl.remove(uuid);
        }
    }

    public void reloadConfig() {
        // Re-reads the same settings as the constructor, but does not re-seed alert states for
        // players already online.
        this.config = plugin.getConfig();

        File modelFile = new File(plugin.getDataFolder(), "model.yml");
        FileConfiguration modelConfig = YamlConfiguration.loadConfiguration(modelFile);

        if (!modelFile.exists()) {
            saveDefaultModelConfig(plugin, modelFile);
            modelConfig = YamlConfiguration.loadConfiguration(modelFile);
        }

        this.maxVl = getMaxVlFromConfig(modelConfig, name);
        this.autoReduceInterval = config.getLong("vl-reduction.interval", 150000L);
        this.autoReduceAmount = config.getInt("vl-reduction.amount", 1);
        this.punishmentCommands = config.getStringList("punishment.commands");
        if (punishmentCommands.isEmpty()) {
            punishmentCommands.add("msg %player% Potential cheat detected");
        }
        this.lightningEnabled = config.getBoolean("punishment-effects.lightning.enabled", true);
        this.lightningDamage = config.getBoolean("punishment-effects.lightning.damage", false);
        this.broadcastToAll = config.getBoolean("punishment.broadcast-to-all", true);
        this.alertsDetailed = config.getBoolean("alerts.detailed", true);
        this.alertsNotifyInterval = config.getInt("alerts.notify-interval", 5);
        this.baseUrl = config.getString("stats.url", "https://stats.example/api.php");

        startAutoReduceTask();
    }
}
