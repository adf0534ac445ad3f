// Stand-in server (no registry serves a Minecraft server): one world, players driven by client input,
// a scheduler, a plug-in manager with plugin.yml commands, and the ProtocolLib stand-in. Everything it
// prints goes through print(), which writes to System.out and keeps the line (getOutput()).
package standin;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.PacketContainer;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

public final class StandInServer implements Server {
    private final File pluginsFolder;
    private final List<String> output = new ArrayList<>();
    private final StandInWorld world = new StandInWorld(this, "world");
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final StandInScheduler scheduler = new StandInScheduler(this);
    private final StandInProtocolManager protocolManager = new StandInProtocolManager(this);
    private final StandInPluginManager pluginManager;
    private final ConsoleCommandSender console = new Console();

    /** A server in this folder (plug-ins in folder/plugins); it becomes the Bukkit server and the ProtocolLib host. */
    public StandInServer(File folder) {
        this.pluginsFolder = new File(folder, "plugins");
        pluginsFolder.mkdirs();
        this.pluginManager = new StandInPluginManager(this);
        Bukkit.setServer(this);
        ProtocolLibrary.setProtocolManager(protocolManager);
    }

    // ---- output ----

    /** Prints a line (each line of a multi-line text) to System.out and keeps it. */
    public void print(String text) {
        synchronized (output) {
            for (String line : text.split("\n", -1)) {
                System.out.println(line);
                output.add(line);
            }
        }
    }

    /** Everything printed so far. */
    public List<String> getOutput() {
        synchronized (output) {
            return new ArrayList<>(output);
        }
    }

    static String format(Location l) {
        return String.format(Locale.ROOT, "%.1f %.1f %.1f", l.getX(), l.getY(), l.getZ());
    }

    // ---- plug-ins ----

    public File getPluginsFolder() { return pluginsFolder; }

    /** Loads every jar or folder in folder/plugins that holds a plugin.yml and calls onLoad. */
    public Plugin[] loadPlugins() { return pluginManager.loadPlugins(pluginsFolder); }

    /** Loads one plug-in jar or folder (data folder: folder/plugins/<name>) and calls onLoad; null on failure. */
    public Plugin loadPlugin(File jarOrFolder) { return pluginManager.loadPlugin(jarOrFolder); }

    /** Calls onEnable of each loaded plug-in that is not enabled. */
    public void enablePlugins() { pluginManager.enablePlugins(); }

    /** Calls onDisable of each enabled plug-in and stops the scheduler. */
    public void shutdown() {
        pluginManager.disablePlugins();
        scheduler.stop();
    }

    // ---- ticks ----

    /** One tick: runs the main-thread tasks that are due. */
    public void tick() { scheduler.tick(); }

    public void runTicks(int ticks) {
        for (int i = 0; i < ticks; i++) tick();
    }

    /** Waits until no asynchronous task runs (false on timeout). */
    public boolean awaitAsync(long timeoutMillis) throws InterruptedException { return scheduler.awaitAsync(timeoutMillis); }

    // ---- world and players ----

    public StandInWorld getWorld() { return world; }

    public void setBlock(int x, int y, int z, Material type) { world.setBlock(x, y, z, type); }

    /** A player joins at (0.5, 64, 0.5), on the ground; fires PlayerJoinEvent. */
    public StandInPlayer join(String name, boolean op) {
        StandInPlayer player;
        synchronized (players) {
            if (players.containsKey(name.toLowerCase(Locale.ROOT))) throw new IllegalStateException(name + " is already online");
            player = new StandInPlayer(this, name, op, new Location(world, 0.5, 64, 0.5));
            players.put(name.toLowerCase(Locale.ROOT), player);
        }
        PlayerJoinEvent event = new PlayerJoinEvent(player, name + " joined the game");
        pluginManager.callEvent(event);
        if (event.getJoinMessage() != null) print(event.getJoinMessage());
        return player;
    }

    /** Fires PlayerQuitEvent, then the player is gone; false when no such player is online. */
    public boolean quit(String name) {
        StandInPlayer player = getPlayer(name);
        if (player == null) return false;
        PlayerQuitEvent event = new PlayerQuitEvent(player, name + " left the game");
        pluginManager.callEvent(event);
        synchronized (players) {
            players.remove(name.toLowerCase(Locale.ROOT));
        }
        player.setOnline(false);
        if (event.getQuitMessage() != null) print(event.getQuitMessage());
        return true;
    }

    /** The online player with this name (any case), or null. */
    public StandInPlayer getPlayer(String name) {
        synchronized (players) {
            return players.get(name.toLowerCase(Locale.ROOT));
        }
    }

    @Override
    public List<StandInPlayer> getOnlinePlayers() {
        synchronized (players) {
            return List.copyOf(players.values());
        }
    }

    // ---- client input: first the ProtocolLib stand-in, then the server (unless a packet listener cancelled) ----

    /** A move that keeps the facing: see the move below. */
    public boolean move(StandInPlayer player, double x, double y, double z, boolean onGround) {
        Location from = player.getLocation();
        return move(player, x, y, z, from.getYaw(), from.getPitch(), onGround);
    }

    /**
     * Client POSITION packet, or POSITION_LOOK with floats [yaw, pitch] when the facing changes, then the
     * move: the player is placed at the new spot and facing (velocity = the step, on-ground as given) and
     * PlayerMoveEvent(from, to) fires; a cancelled event puts everything back. True when the move went through.
     */
    public boolean move(StandInPlayer player, double x, double y, double z, float yaw, float pitch, boolean onGround) {
        Location from = player.getLocation();
        boolean turns = yaw != from.getYaw() || pitch != from.getPitch();
        PacketContainer packet = new PacketContainer(turns ? PacketType.Play.Client.POSITION_LOOK : PacketType.Play.Client.POSITION);
        if (turns) packet.getFloat().write(0, yaw).write(1, pitch);
        if (protocolManager.receiveClientPacket(player, packet)) return false;
        Location to = new Location(from.getWorld(), x, y, z, yaw, pitch);
        StandInPlayer.MoveState before = player.applyMove(to, onGround);
        PlayerMoveEvent event = new PlayerMoveEvent(player, from, to.clone());
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            player.undoMove(before);
            return false;
        }
        if (!event.getTo().equals(to)) player.place(event.getTo());
        return true;
    }

    /** Client LOOK packet with floats [yaw, pitch], then the facing changes. True unless cancelled. */
    public boolean look(StandInPlayer player, float yaw, float pitch) {
        PacketContainer packet = new PacketContainer(PacketType.Play.Client.LOOK);
        packet.getFloat().write(0, yaw).write(1, pitch);
        if (protocolManager.receiveClientPacket(player, packet)) return false;
        player.face(yaw, pitch);
        return true;
    }

    /** Client USE_ENTITY packet, then EntityDamageByEntityEvent(player, target). True unless cancelled. */
    public boolean attack(StandInPlayer player, Entity target) {
        if (protocolManager.receiveClientPacket(player, new PacketContainer(PacketType.Play.Client.USE_ENTITY))) return false;
        EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(player, target);
        pluginManager.callEvent(event);
        return !event.isCancelled();
    }

    // ---- commands ----

    /**
     * Runs a command line (no leading slash needed) for the sender. A command no plug-in owns prints
     * "Unknown console command: <line>" for the console, and sends "Unknown command." to a player.
     */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] parts = line.split(" ");
        PluginCommand command = parts[0].isEmpty() ? null : pluginManager.getCommand(parts[0]);
        if (command == null) {
            if (sender instanceof ConsoleCommandSender) print("Unknown console command: " + line);
            else sender.sendMessage("Unknown command.");
            return false;
        }
        try {
            command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable t) {
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            StringWriter trace = new StringWriter();
            t.printStackTrace(new PrintWriter(trace));
            print("[SEVERE] Unhandled exception executing command '" + parts[0] + "' in plugin " + command.getPlugin().getDescription().getFullName());
            print(trace.toString().stripTrailing());
        }
        return true;
    }

    /** Tab completion of a partly typed line: command labels without a space, else the command's TabCompleter. */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] parts = line.split(" ", -1);
        if (parts.length == 1) {
            List<String> labels = new ArrayList<>();
            for (String label : pluginManager.getCommandLabels()) {
                if (label.startsWith(parts[0].toLowerCase(Locale.ROOT))) labels.add(label);
            }
            return labels;
        }
        PluginCommand command = pluginManager.getCommand(parts[0]);
        if (command == null || !command.getPlugin().isEnabled()) return new ArrayList<>();
        return command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    // ---- the rest of org.bukkit.Server ----

    @Override
    public String getName() { return "StandIn"; }

    @Override
    public String getVersion() { return "1.0-StandIn (MC: 1.21.4)"; }

    @Override
    public boolean getOnlineMode() { return false; }

    @Override
    public StandInPluginManager getPluginManager() { return pluginManager; }

    @Override
    public StandInScheduler getScheduler() { return scheduler; }

    public StandInProtocolManager getProtocolManager() { return protocolManager; }

    @Override
    public ConsoleCommandSender getConsoleSender() { return console; }

    @Override
    public PluginCommand getPluginCommand(String name) { return pluginManager.getCommand(name); }

    /** The console: op, every permission, messages printed without colour codes. */
    private final class Console implements ConsoleCommandSender {
        @Override
        public void sendMessage(String message) { print(ChatColor.stripColor(message)); }

        @Override
        public String getName() { return "CONSOLE"; }

        @Override
        public boolean hasPermission(String name) { return true; }

        @Override
        public boolean isOp() { return true; }
    }
}
