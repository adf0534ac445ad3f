// Stand-in server (no registry serves a Minecraft server): the one world. Blocks are air unless set.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LightningStrike;
import org.bukkit.util.Vector;

public final class StandInWorld implements World {
    private final StandInServer server;
    private final String name;
    private final Map<String, Material> blocks = new ConcurrentHashMap<>();

    StandInWorld(StandInServer server, String name) {
        this.server = server;
        this.name = name;
    }

    @Override
    public String getName() { return name; }

    public void setBlock(int x, int y, int z, Material type) {
        if (type == null || type == Material.AIR) blocks.remove(key(x, y, z));
        else blocks.put(key(x, y, z), type);
    }

    public Material getType(int x, int y, int z) { return blocks.getOrDefault(key(x, y, z), Material.AIR); }

    private static String key(int x, int y, int z) { return x + "," + y + "," + z; }

    public Block getBlockAt(int x, int y, int z) { return new StandInBlock(this, x, y, z); }

    @Override
    public Block getBlockAt(Location location) { return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ()); }

    @Override
    public LightningStrike strikeLightning(Location location) { return strike(location, false); }

    @Override
    public LightningStrike strikeLightningEffect(Location location) { return strike(location, true); }

    /**
     * The effect flag is ignored here: strikeLightning and strikeLightningEffect both just print
     * the place and return a new Lightning that belongs to no world, unlike Bukkit, where a strike
     * appears and, for strikeLightning alone, can damage and ignite.
     */
    private LightningStrike strike(Location location, boolean effect) {
        server.print("Lightning at " + StandInServer.format(location));
        return new Lightning(location.clone());
    }

    @Override
    public String toString() { return "StandInWorld{name=" + name + "}"; }

    /** A block position of this world; its type is read from the world each time. */
    private static final class StandInBlock implements Block {
        private final StandInWorld world;
        private final int x, y, z;

        StandInBlock(StandInWorld world, int x, int y, int z) {
            this.world = world;
            this.x = x;
            this.y = y;
            this.z = z;
        }

        @Override
        public Material getType() { return world.getType(x, y, z); }

        @Override
        public boolean isLiquid() { return getType() == Material.WATER || getType() == Material.LAVA; }

        @Override
        public Location getLocation() { return new Location(world, x, y, z); }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof StandInBlock b && b.world == world && b.x == x && b.y == y && b.z == z;
        }

        @Override
        public int hashCode() { return Objects.hash(x, y, z); }

        @Override
        public String toString() { return "StandInBlock{" + x + "," + y + "," + z + "=" + getType() + "}"; }
    }

    /** What strikeLightning returns: an entity that only has a place. */
    private static final class Lightning implements LightningStrike {
        private final Location location;
        private final UUID id = UUID.randomUUID();
        private volatile boolean removed;

        Lightning(Location location) {
            this.location = location;
        }

        @Override
        public UUID getUniqueId() { return id; }

        @Override
        public Location getLocation() { return location.clone(); }

        @Override
        public Vector getVelocity() { return new Vector(); }

        @Override
        public boolean isOnGround() { return true; }

        @Override
        public float getFallDistance() { return 0; }

        /**
         * Teleporting always fails in this stub, while Bukkit normally moves the entity and
         * returns true.
         */
        @Override
        public boolean teleport(Location to) { return false; }

        /**
         * This stub always returns an empty list, whereas Bukkit returns the entities within the
         * given box.
         */
        @Override
        public List<Entity> getNearbyEntities(double x, double y, double z) { return new ArrayList<>(); }

        @Override
        public boolean isInsideVehicle() { return false; }

        @Override
        public Entity getVehicle() { return null; }

        @Override
        public boolean isDead() { return removed; }

        @Override
        public void remove() { removed = true; }
    }
}
