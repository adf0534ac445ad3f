/*
 * Owns the aim packet listener. The constructor creates it, which registers its events and packet
 * listeners at once, and stop() or disable() unregisters the ProtocolLib listeners; repeated calls
 * do nothing further because the listener tracks whether it is registered.
 */
package dalretia.spigot.boneanticheat.Module.Aim;

import dalretia.spigot.boneanticheat.Check.Check;

import org.bukkit.plugin.java.JavaPlugin;

public class AimModel {
    private final JavaPlugin plugin;
    private final AimCheck aimCheck;
    private AimPacketListener packetListener;
    
    public AimModel(JavaPlugin plugin, AimCheck aimCheck, Check aimCheckInstance) {
        this.plugin = plugin;
        this.aimCheck = aimCheck;
        initializeModules(aimCheckInstance);
    }
    
    private void initializeModules(Check aimCheckInstance) {
        packetListener = new AimPacketListener(plugin, aimCheckInstance);
    }
    
    public void disable() {
        if (packetListener != null) {
            packetListener.unregisterListener();
        }
    }

    public void stop() {
        disable();
    }
}
