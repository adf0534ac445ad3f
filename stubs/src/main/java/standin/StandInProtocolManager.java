// Stand-in for ProtocolLib's packet manager: keeps the packet listeners and hands each client packet the
// stand-in server receives to the listeners of its type, in priority order.
package standin;

import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.events.PacketListener;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class StandInProtocolManager implements ProtocolManager {
    private final StandInServer server;
    private final List<PacketListener> listeners = new CopyOnWriteArrayList<>();

    StandInProtocolManager(StandInServer server) {
        this.server = server;
    }

    @Override
    public void addPacketListener(PacketListener listener) { listeners.add(listener); }

    @Override
    public void removePacketListeners(Plugin plugin) { listeners.removeIf(listener -> listener.getPlugin() == plugin); }

    /** The registered packet listeners, in the order they were added. */
    public List<PacketListener> getListeners() { return new ArrayList<>(listeners); }

    /** Delivers a packet sent by the player's client; true when a listener cancelled it. */
    public boolean receiveClientPacket(Player player, PacketContainer packet) {
        PacketEvent event = new PacketEvent(this, packet, player);
        List<PacketListener> targets = new ArrayList<>();
        for (PacketListener listener : listeners) {
            if (listener.getReceivingWhitelist().getTypes().contains(packet.getType())) targets.add(listener);
        }
        targets.sort(Comparator.comparing(listener -> listener.getReceivingWhitelist().getPriority()));
        for (PacketListener listener : targets) {
            try {
                listener.onPacketReceiving(event);
            } catch (Throwable t) {
                StringWriter trace = new StringWriter();
                t.printStackTrace(new PrintWriter(trace));
                server.print("[SEVERE] [ProtocolLib] " + listener.getPlugin().getName() + " failed to handle " + packet.getType() + ": " + t);
                server.print(trace.toString().stripTrailing());
            }
        }
        return event.isCancelled();
    }
}
