// Stand-in for the Bukkit API (no registry serves it): only the members BoneAntiCheat, bStats and XSeries call.
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.util.Vector;

public interface Entity {
    UUID getUniqueId();
    Location getLocation();
    Vector getVelocity();
    boolean isOnGround();
    float getFallDistance();
    boolean teleport(Location location);
    List<Entity> getNearbyEntities(double x, double y, double z);
    boolean isInsideVehicle();
    Entity getVehicle();
    boolean isDead();
    void remove();
}
