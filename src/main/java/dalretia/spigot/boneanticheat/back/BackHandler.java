/*
 * BackModule drives this contract: shouldHandle filters each violation, handleViolation reacts to
 * it, and the move and attack hooks record per-player state.
 */
package dalretia.spigot.boneanticheat.back;

import dalretia.spigot.boneanticheat.Check.Check;

import org.bukkit.entity.Player;

public interface BackHandler {
    boolean shouldHandle(Check check, String details);

    void handleViolation(Player player, Check check, String details);

    void onPlayerMove(Player player);

    void onPlayerAttack(Player player);
}
