/*
 * Handles the admin subcommands behind the single vanguard.admin permission. Reload and clearall
 * act at once, while violations and reset need a second word naming an online player. Anything
 * else, including no subcommand or a missing name, prints all four usage lines.
 */
package com.ixverex.anticheat.commands;

import com.ixverex.anticheat.Vanguard;

import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /vanguard reload, violations, reset and clearall.
 */
public class VanguardCommand implements CommandExecutor {

    private final Vanguard plugin;

    public VanguardCommand(Vanguard plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("vanguard.admin")) {
            sender.sendMessage(ChatColor.RED + "You don't have permission to use this command!");
            return true;
        }

        // Lowercasing makes subcommands case-insensitive; with no arguments, sub is empty and
        // falls through to the usage lines.
        String sub = args.length > 0 ? args[0].toLowerCase() : "";
        if (sub.equals("reload")) {
            plugin.reloadConfig();
            sender.sendMessage(ChatColor.GREEN + "Vanguard configuration reloaded!");
            return true;
        }
        if (sub.equals("clearall")) {
            plugin.getViolationManager().clearAll();
            sender.sendMessage(ChatColor.GREEN + "Cleared the violations of every player.");
            return true;
        }
        // Because && binds tighter than ||, usage is shown for an unknown subcommand, or for
        // violations or reset with fewer than two words; "/vanguard reset" alone prints usage.
        if (!sub.equals("violations") && !sub.equals("reset") || args.length < 2) {
            sender.sendMessage(ChatColor.RED + "Usage: /vanguard reload");
            sender.sendMessage(ChatColor.RED + "Usage: /vanguard violations <player>");
            sender.sendMessage(ChatColor.RED + "Usage: /vanguard reset <player> [check]");
            sender.sendMessage(ChatColor.RED + "Usage: /vanguard clearall");
            return true;
        }

        // Violations are kept per online player.
        Player target = Bukkit.getPlayer(args[1]);
        // Only online players are looked up, so an offline name is reported as not found.
        if (target == null) {
            sender.sendMessage(ChatColor.RED + "Player not found!");
            return true;
        }

        if (sub.equals("violations")) {
            // The map holds each check name with its count; an empty map gets a single line
            // instead of the header.
            Map<String, Integer> violations = plugin.getViolationManager().getAllViolations(target);
            if (violations.isEmpty()) {
                sender.sendMessage(ChatColor.GREEN + target.getName() + " has no violations.");
                return true;
            }
            sender.sendMessage(ChatColor.GOLD + "Violations of " + target.getName() + ":");
            violations.forEach((check, count) ->
                sender.sendMessage(ChatColor.GRAY + check + ": " + ChatColor.RED + count));
        } else if (args.length > 2) {
            plugin.getViolationManager().resetViolations(target, args[2]);
            sender.sendMessage(ChatColor.GREEN + "Reset the " + args[2] + " violations of " + target.getName());
        } else {
            plugin.getViolationManager().resetViolations(target);
            sender.sendMessage(ChatColor.GREEN + "Reset all violations of " + target.getName());
        }
        return true;
    }
}
