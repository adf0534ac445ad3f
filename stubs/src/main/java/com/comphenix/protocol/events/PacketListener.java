// Stand-in for ProtocolLib at run time (its real classes need a Minecraft server): only what BoneAntiCheat calls.
package com.comphenix.protocol.events;

import org.bukkit.plugin.Plugin;

public interface PacketListener {
    void onPacketSending(PacketEvent event);
    void onPacketReceiving(PacketEvent event);
    ListeningWhitelist getSendingWhitelist();
    ListeningWhitelist getReceivingWhitelist();
    Plugin getPlugin();
}
