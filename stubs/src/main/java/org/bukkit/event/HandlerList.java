// Stand-in for the Bukkit API (no registry serves it): only the members BoneAntiCheat, bStats and XSeries call.
// The stand-in plugin manager finds handlers by reflection, so a HandlerList holds nothing here.
package org.bukkit.event;

public class HandlerList {
    public HandlerList() {
    }
}
