/*
 * Per-player contract for an aim module: rotation and attack input, state reset, a tick hook and
 * debug logging.
 */
package dalretia.spigot.boneanticheat.Module.Aim;

import org.bukkit.entity.Player;

public interface AimModule {
    void processRotation(Player player, float yaw, float pitch);
    
    void onTick();
    
    void resetData(Player player);
    
    void onAttack(Player player);
    
    void debug(String message);

}
