// Stand-in for the Bukkit API (no registry serves it): only the members BoneAntiCheat, bStats and XSeries call.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;

public interface Player extends Entity, CommandSender {
    boolean isOnline();
    Location getEyeLocation();
    boolean isFlying();
    boolean isGliding();
    boolean isSleeping();
    boolean isSneaking();
    float getWalkSpeed();
    boolean performCommand(String command);
}
