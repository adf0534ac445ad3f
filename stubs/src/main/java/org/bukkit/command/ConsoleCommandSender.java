// Stand-in for the Bukkit API (no registry serves it): only the members BoneAntiCheat, bStats and XSeries call.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
