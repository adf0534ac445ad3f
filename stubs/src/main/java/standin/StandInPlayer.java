// Stand-in server (no registry serves a Minecraft server): a player. Its place, facing, velocity and
// on-ground state come from the client input the server receives (StandInServer.move / look).
package standin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.nio.charset.StandardCharsets;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.util.Vector;

public final class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final Set<String> permissions = new HashSet<>();
    private final List<String> messages = new ArrayList<>();
    private volatile Location location;
    private volatile Vector velocity = new Vector();
    private volatile boolean onGround = true;
    private volatile float fallDistance;
    private final boolean op;
    private volatile boolean online = true;

    StandInPlayer(StandInServer server, String name, boolean op, Location spawn) {
        this.server = server;
        this.name = name;
        this.op = op;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.location = spawn.clone();
    }

    /** What a move changes, kept to undo a cancelled move. */
    record MoveState(Location location, Vector velocity, boolean onGround, float fallDistance) {
    }

    /** Applies a client move (velocity = the step); returns the state before it. */
    synchronized MoveState applyMove(Location to, boolean clientOnGround) {
        MoveState before = new MoveState(location, velocity, onGround, fallDistance);
        double dy = to.getY() - location.getY();
        velocity = to.toVector().subtract(location.toVector());
        onGround = clientOnGround;
        fallDistance = clientOnGround ? 0 : dy < 0 ? fallDistance - (float) dy : fallDistance;
        location = to.clone();
        return before;
    }

    synchronized void undoMove(MoveState before) {
        location = before.location();
        velocity = before.velocity();
        onGround = before.onGround();
        fallDistance = before.fallDistance();
    }

    synchronized void place(Location to) {
        if (to.getWorld() == null) to.setWorld(location.getWorld());
        location = to.clone();
    }

    synchronized void face(float yaw, float pitch) {
        Location facing = location.clone();
        facing.setYaw(yaw);
        facing.setPitch(pitch);
        location = facing;
    }

    void setOnline(boolean online) { this.online = online; }

    @Override
    public String getName() { return name; }

    @Override
    public UUID getUniqueId() { return uuid; }

    @Override
    public boolean isOnline() { return online; }

    @Override
    public Location getLocation() { return location.clone(); }

    /**
     * Always 1.62 above the feet; on a Bukkit server the eye height drops while sneaking, swimming
     * or gliding.
     */
    @Override
    public Location getEyeLocation() { return location.clone().add(0, 1.62, 0); }

    public World getWorld() { return location.getWorld(); }

    @Override
    public Vector getVelocity() { return velocity.clone(); }

    @Override
    public boolean isOnGround() { return onGround; }

    @Override
    public float getFallDistance() { return fallDistance; }

    /**
     * Always 0.2, Bukkit's default; a Bukkit player's walk speed can be changed with setWalkSpeed.
     */
    @Override
    public float getWalkSpeed() { return 0.2f; }

    /**
     * Always false here, as are sneaking, gliding, sleeping, riding and being dead below; on a
     * server each follows the player's actual state.
     */
    @Override
    public boolean isFlying() { return false; }

    @Override
    public boolean isSneaking() { return false; }

    @Override
    public boolean isGliding() { return false; }

    @Override
    public boolean isSleeping() { return false; }

    @Override
    public boolean isInsideVehicle() { return false; }

    @Override
    public Entity getVehicle() { return null; }

    @Override
    public boolean isDead() { return false; }

    @Override
    public void remove() {
    }

    @Override
    public boolean isOp() { return op; }


    public void addPermission(String permission) {
        synchronized (permissions) {
            permissions.add(permission.toLowerCase(Locale.ROOT));
        }
    }

    /** An added permission; else the plugin.yml default of a declared one; else whether the player is op. */
    @Override
    public boolean hasPermission(String permission) {
        synchronized (permissions) {
            if (permissions.contains(permission.toLowerCase(Locale.ROOT))) return true;
        }
        String def = server.getPluginManager().getPermissionDefault(permission);
        if (def == null) return op;
        switch (def.toLowerCase(Locale.ROOT).replaceAll("[\\s_]", "")) {
            case "true": return true;
            case "false": return false;
            case "notop": case "!op": case "notoperator": case "!operator": return !op;
            default: return op;
        }
    }

    /** Printed as "[Name] text" without colour codes, and kept (see getMessages). */
    @Override
    public void sendMessage(String message) {
        String text = ChatColor.stripColor(message);
        synchronized (messages) {
            messages.add(text);
        }
        server.print("[" + name + "] " + text);
    }

    /** The messages this player received, without colour codes. */
    public List<String> getMessages() {
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }

    public void clearMessages() {
        synchronized (messages) {
            messages.clear();
        }
    }

    @Override
    public boolean performCommand(String command) { return server.dispatchCommand(this, command); }

    /** Fires PlayerTeleportEvent; unless it is cancelled moves the player, prints "Teleported Name to x y z". */
    @Override
    public boolean teleport(Location destination) {
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), destination.clone());
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;
        synchronized (this) {
            place(event.getTo());
            velocity = new Vector();
            fallDistance = 0;
        }
        server.print("Teleported " + name + " to " + StandInServer.format(location));
        return true;
    }

    /** The other online players in the box around this player. */
    @Override
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        // Bukkit returns every entity whose bounding box meets this entity's box grown by x, y and
        // z; this stub checks only online players, by the distance between their positions.
        List<Entity> nearby = new ArrayList<>();
        Location here = location;
        for (StandInPlayer other : server.getOnlinePlayers()) {
            Location there = other.location;
            if (other == this || there.getWorld() != here.getWorld()) continue;
            if (Math.abs(there.getX() - here.getX()) <= x && Math.abs(there.getY() - here.getY()) <= y
                    && Math.abs(there.getZ() - here.getZ()) <= z) nearby.add(other);
        }
        return nearby;
    }

    @Override
    public String toString() { return "StandInPlayer{name=" + name + "}"; }
}
