// Stand-in for the Bukkit API (no registry serves it): only the members BoneAntiCheat, bStats and XSeries call.
// XSeries reads the private static BY_NAME map by reflection and calls getMaterial.
package org.bukkit;

import java.util.HashMap;
import java.util.Map;

public enum Material {
    AIR, STONE, GRASS_BLOCK, DIRT, WATER, LAVA, OAK_STAIRS, STONE_SLAB, RED_BED, LADDER, VINE, SCAFFOLDING,
    COBWEB, SLIME_BLOCK, HONEY_BLOCK, HAY_BLOCK, WEEPING_VINES, TWISTING_VINES;

    private static final Map<String, Material> BY_NAME = new HashMap<>();

    static {
        for (Material m : values()) BY_NAME.put(m.name(), m);
    }

    public static Material getMaterial(String name) { return BY_NAME.get(name); }
}
