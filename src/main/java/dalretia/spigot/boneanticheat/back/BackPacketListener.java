/*
 * Registers two ProtocolLib receive listeners in the constructor, so building this object is what
 * turns them on. Position, position-look and look packets call BackModule.onPlayerMove. Use-entity
 * packets call BackModule.onPlayerAttack. Both adapters skip packets already cancelled and packets
 * with no player.
 */
package dalretia.spigot.boneanticheat.back;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketEvent;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Feeds client movement and use-entity packets to the BackModule; the adapters are added when
 * this object is built and removed with the aim listeners on disable.
 */
public class BackPacketListener {
    private final JavaPlugin plugin;
    private final BackModule backModule;

    public BackPacketListener(JavaPlugin plugin, BackModule backModule) {
        this.plugin = plugin;
        this.backModule = backModule;
        registerListener();
    }

    private void registerListener() {
        // 监听移动数据包
        ProtocolLibrary.getProtocolManager().addPacketListener(new PacketAdapter(plugin, ListenerPriority.NORMAL,
                PacketType.Play.Client.POSITION, PacketType.Play.Client.POSITION_LOOK, PacketType.Play.Client.LOOK) {
            @Override
            public void onPacketReceiving(PacketEvent event) {
                final Player player = event.getPlayer();
                // In ProtocolLib, client packets are normally received on a network thread rather
                // than the main server thread, so onPlayerMove runs off the main thread.
                if (!event.isCancelled() && player != null) {
                    backModule.onPlayerMove(player);
                }
            }
        });

        // 监听攻击数据包
        ProtocolLibrary.getProtocolManager().addPacketListener(new PacketAdapter(plugin, ListenerPriority.NORMAL,
                PacketType.Play.Client.USE_ENTITY) {
            @Override
            public void onPacketReceiving(PacketEvent event) {
                final Player player = event.getPlayer();
                // USE_ENTITY also covers plain interactions, not just attacks; its action is not
                // read here, so each such packet reaches onPlayerAttack.
                if (!event.isCancelled() && player != null) {
                    backModule.onPlayerAttack(player);
                }
            }
        });
    }
}
