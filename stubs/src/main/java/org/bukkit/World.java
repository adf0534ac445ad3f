// Stand-in for the Bukkit API (no registry serves it): only the members BoneAntiCheat, bStats and XSeries call.
package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.entity.LightningStrike;

public interface World {
    String getName();
    Block getBlockAt(Location location);
    LightningStrike strikeLightning(Location location);
    LightningStrike strikeLightningEffect(Location location);
}
