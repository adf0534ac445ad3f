/*
 * Wires the aim check into the plugin: construction builds an AimModel, which starts the packet
 * listener and aim modules, and disable() stops them through AimModel.stop().
 */
package dalretia.spigot.boneanticheat.Module.Aim;

import dalretia.spigot.boneanticheat.Check.Check;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class AimCheck extends Check {
    private AimModel aimModel;
    
    public AimCheck(String version, JavaPlugin plugin) {
        super("Aim", version, plugin);
        aimModel = new AimModel(plugin, this, this);
    }
    
    @Override
    public void check(Player player) {
    }
    
    @Override
    public boolean isExempt(Player player) {
        return false;
    }
    
    public void disable() {
        if (aimModel != null) {
            aimModel.stop();
        }
    }

    public AimModel getAimModel() {
        return aimModel;
    }
}
