/*
 * Handles the /bone command and its tab completion. The first argument, lower-cased, picks the
 * alerts toggle or the reload, and anything else gets the usage text. Alerts need a player sender
 * with anticheat.alert, and reload needs anticheat.reload; operators pass both permission checks.
 * Every reply goes through send, which puts the messages.prefix text in front and turns & colour
 * codes into chat colours.
 */
package dalretia.spigot.boneanticheat.Commands;

import dalretia.spigot.boneanticheat.BoneAntiCheat;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * /bone 命令：alerts 切换警报，reload 重新加载配置
 */
public class CMD implements CommandExecutor, TabCompleter {

    private final BoneAntiCheat plugin;

    public CMD(BoneAntiCheat plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments sub is empty and falls through to the usage branch; lower-casing lets
        // "ALERTS" match as well.
        String sub = args.length > 0 ? args[0].toLowerCase() : "";
        if (sub.equals("alerts")) {
            if (!(sender instanceof Player)) {
                send(sender, "messages.player-only");
            } else if (!hasPermission(sender, "anticheat.alert")) {
                send(sender, "messages.no-permission");
            } else {
                // 同时切换瞄准检测与飞行检测的警报
                Player player = (Player) sender;
                // The aim check's state alone decides the new value, and both checks get it, so
                // two checks that disagree end up with the same setting.
                boolean enabled = !plugin.getAimCheck().hasAlertEnabled(player);
                plugin.getAimCheck().setAlertEnabled(player, enabled);
                plugin.getFlyCheck().setAlertEnabled(player, enabled);
                send(sender, enabled ? "messages.alerts-enabled" : "messages.alerts-disabled");
            }
        } else if (sub.equals("reload")) {
            if (!hasPermission(sender, "anticheat.reload")) {
                send(sender, "messages.no-permission");
            } else {
                // The config is reloaded first because the language manager reads its language key
                // from it.
                plugin.reloadConfig();
                plugin.getLanguageManager().reload();
                plugin.getAimCheck().reloadConfig();
                plugin.getFlyCheck().reloadConfig();
                send(sender, "messages.reload-success");
            }
        } else {
            send(sender, "messages.usage");
        }
        // Returning true stops Bukkit from printing the command's plugin.yml usage; every outcome
        // is reported through a message key instead.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        if (args.length == 1) {
            // Only the first argument is completed; a prefix match lets "re" complete to reload,
            // and an empty argument matches both names.
            if (sender instanceof Player && hasPermission(sender, "anticheat.alert") && "alerts".startsWith(args[0].toLowerCase())) {
                completions.add("alerts");
            }
            if (hasPermission(sender, "anticheat.reload") && "reload".startsWith(args[0].toLowerCase())) {
                completions.add("reload");
            }
        }
        return completions;
    }

    // 与 Check.hasAlertPermission 相同：OP 无需权限节点
    private boolean hasPermission(CommandSender sender, String permission) {
        return sender.hasPermission(permission) || sender.isOp();
    }

    private void send(CommandSender sender, String key) {
        // A key missing from the language file comes back as the key itself, so the sender would
        // see the raw key after the prefix.
        String message = plugin.getLanguageManager().getMessage("messages.prefix") + plugin.getLanguageManager().getMessage(key);
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', message));
    }
}
