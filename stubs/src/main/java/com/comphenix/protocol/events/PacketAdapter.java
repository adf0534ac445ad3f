// Stand-in for ProtocolLib at run time (its real classes need a Minecraft server): only what BoneAntiCheat calls.
package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;
import java.util.ArrayList;
import java.util.List;
import org.bukkit.plugin.Plugin;

public abstract class PacketAdapter implements PacketListener {
    protected Plugin plugin;
    protected ListeningWhitelist receivingWhitelist;
    protected ListeningWhitelist sendingWhitelist;

    /** Client packet types are received, server packet types are sent. */
    public PacketAdapter(Plugin plugin, ListenerPriority listenerPriority, PacketType... types) {
        if (plugin == null) throw new IllegalArgumentException("plugin cannot be null");
        this.plugin = plugin;
        List<PacketType> client = new ArrayList<>();
        List<PacketType> server = new ArrayList<>();
        for (PacketType type : types) (type.isClient() ? client : server).add(type);
        this.receivingWhitelist = new ListeningWhitelist(listenerPriority, client);
        this.sendingWhitelist = new ListeningWhitelist(listenerPriority, server);
    }

    /**
     * A subclass that does not override this does nothing in this stub, whereas ProtocolLib's
     * PacketAdapter throws IllegalStateException; onPacketSending below is the same.
     */
    @Override
    public void onPacketReceiving(PacketEvent event) {
    }

    @Override
    public void onPacketSending(PacketEvent event) {
    }

    @Override
    public ListeningWhitelist getReceivingWhitelist() { return receivingWhitelist; }

    @Override
    public ListeningWhitelist getSendingWhitelist() { return sendingWhitelist; }

    @Override
    public Plugin getPlugin() { return plugin; }
}
