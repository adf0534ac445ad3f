/*
 * Registers itself for Bukkit teleport and quit events and adds two ProtocolLib adapters. Rotation
 * packets feed yaw and pitch to modules A, B and C in that order, and use-entity packets call
 * onAttack on each. Teleports go only to AimModuleA, and quits clear the state of AimModuleA and
 * AimModuleB. The isRegistered flag guards registerListener and unregisterListener, so neither
 * acts twice in a row.
 */
package dalretia.spigot.boneanticheat.Module.Aim;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketEvent;

import dalretia.spigot.boneanticheat.Check.Check;
import dalretia.spigot.boneanticheat.Module.Aim.Module.AimModuleA;
import dalretia.spigot.boneanticheat.Module.Aim.Module.AimModuleB;
import dalretia.spigot.boneanticheat.Module.Aim.Module.AimModuleC;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Forwards client look, position-and-look and use-entity packets to the three aim modules.
 */
public class AimPacketListener implements Listener {
    private final JavaPlugin plugin;
    private final AimModuleA aimModuleA;
    private final AimModuleB aimModuleB;
    private final AimModuleC aimModuleC;

    /**
     * Keeps a second registerListener call from adding duplicate adapters, which would feed each
     * packet to the modules twice.
     */
    private boolean isRegistered = false;

    public AimPacketListener(JavaPlugin plugin, Check aimCheck) {
        this.plugin = plugin;
        this.aimModuleA = new AimModuleA(plugin, aimCheck);
        this.aimModuleB = new AimModuleB(plugin, aimCheck);
        this.aimModuleC = new AimModuleC(plugin, aimCheck);
        // These Bukkit handlers stay registered after unregisterListener, which removes only
        // ProtocolLib listeners.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        registerListener();
    }

    public void registerListener() {
        if (!isRegistered) {
            ProtocolManager protocolManager = ProtocolLibrary.getProtocolManager();
            protocolManager.addPacketListener(new PacketAdapter(plugin, ListenerPriority.NORMAL, PacketType.Play.Client.LOOK, PacketType.Play.Client.POSITION_LOOK) {
                @Override
                public void onPacketReceiving(PacketEvent event) {
                    // Packets cancelled by an earlier listener are not analysed.
                    if (event.isCancelled()) {
                        return;
                    }
                    
                    final Player player = event.getPlayer();
                    // Module state is keyed by the player's UUID, so nothing can be done without a
                    // player.
                    if (player == null) {
                        return;
                    }
                    
                    // Float field 0 of both packets is yaw and field 1 is pitch.
                    final float yaw = event.getPacket().getFloat().read(0);
                    final float pitch = event.getPacket().getFloat().read(1);
                    
                    // Each module keeps its own last yaw and pitch per player, so each must see
                    // every packet for its deltas to span a single packet.
                    aimModuleA.processRotation(player, yaw, pitch);
                    aimModuleB.processRotation(player, yaw, pitch);
                    aimModuleC.processRotation(player, yaw, pitch);
                }
            });
            
            // 监听攻击事件
            protocolManager.addPacketListener(new PacketAdapter(plugin, ListenerPriority.NORMAL, PacketType.Play.Client.USE_ENTITY) {
                @Override
                public void onPacketReceiving(PacketEvent event) {
                    if (event.isCancelled()) {
                        return;
                    }
                    
                    final Player player = event.getPlayer();
                    if (player == null) {
                        return;
                    }
                    
                    // The use-entity action is not read, so interactions count as attacks just
                    // like hits.
                    aimModuleA.onAttack(player);
                    aimModuleB.onAttack(player);
                    aimModuleC.onAttack(player);
                }
            });
            
            isRegistered = true;
        }
    }

    @EventHandler
    public void onPlayerTeleport(PlayerTeleportEvent event) {
        aimModuleA.onPlayerTeleport(event.getPlayer());
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // AimModuleA clears through resetData and AimModuleB through onPlayerQuit; both drop every
        // per-player map entry.
        aimModuleA.resetData(event.getPlayer());
        aimModuleB.onPlayerQuit(event.getPlayer());
    }

    public void unregisterListener() {
        if (isRegistered) {
            // Removes every ProtocolLib listener registered under this plugin, not only the two
            // adapters added above.
            ProtocolLibrary.getProtocolManager().removePacketListeners(plugin);
            isRegistered = false;
        }
    }
}
