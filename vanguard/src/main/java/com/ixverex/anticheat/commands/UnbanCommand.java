/*
 * Looks the name up with Bukkit.getOfflinePlayer, so offline players can be unbanned. It asks the
 * punishment manager to remove the ban by UUID only after isBanned confirms one is active.
 */
package com.ixverex.anticheat.commands;

import com.ixverex.anticheat.Vanguard;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * Ends every active ban of a player, online or not.
 */
public class UnbanCommand implements CommandExecutor {

    private final Vanguard plugin;

    public UnbanCommand(Vanguard plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("vanguard.unban")) {
            sender.sendMessage(ChatColor.RED + "You don't have permission to use this command!");
            return true;
        }

        if (args.length < 1) {
            sender.sendMessage(ChatColor.RED + "Usage: /unban <player>");
            return true;
        }

        // The name alone decides the UUID; no online lookup is made.
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[0]);
        // A player with no active ban gets an error and removeBan is never called, so the
        // confirmation below only follows a real ban.
        if (!plugin.getPunishmentManager().isBanned(target.getUniqueId())) {
            sender.sendMessage(ChatColor.RED + target.getName() + " is not banned!");
            return true;
        }

        plugin.getPunishmentManager().removeBan(target.getUniqueId());
        sender.sendMessage(ChatColor.GREEN + "Unbanned " + target.getName());
        return true;
    }
}
