// Stand-in for ProtocolLib at run time (its real classes need a Minecraft server): only what BoneAntiCheat calls.
package com.comphenix.protocol;

import com.comphenix.protocol.events.PacketListener;
import org.bukkit.plugin.Plugin;

public interface ProtocolManager {
    void addPacketListener(PacketListener listener);
    void removePacketListeners(Plugin plugin);
}
