/*
 * Lifts a mute by UUID, taken from Bukkit.getOfflinePlayer so offline players are covered, after
 * isMuted confirms one is active. The target is told only when a separate online lookup finds
 * them.
 */
package com.ixverex.anticheat.commands;

import com.ixverex.anticheat.Vanguard;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Ends every active mute of a player, online or not, and tells them when online.
 */
public class UnmuteCommand implements CommandExecutor {

    private final Vanguard plugin;

    public UnmuteCommand(Vanguard plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("vanguard.unmute")) {
            sender.sendMessage(ChatColor.RED + "You don't have permission to use this command!");
            return true;
        }

        if (args.length < 1) {
            sender.sendMessage(ChatColor.RED + "Usage: /unmute <player>");
            return true;
        }

        OfflinePlayer target = Bukkit.getOfflinePlayer(args[0]);
        // Without an active mute, the sender gets an error and removeMute is never called.
        if (!plugin.getPunishmentManager().isMuted(target.getUniqueId())) {
            sender.sendMessage(ChatColor.RED + target.getName() + " is not muted!");
            return true;
        }

        plugin.getPunishmentManager().removeMute(target.getUniqueId());
        // The mute is already gone from the manager before this lookup, so an offline target only
        // misses the message, not the unmute.
        Player online = Bukkit.getPlayer(args[0]);
        if (online != null) {
            online.sendMessage(ChatColor.GREEN + "You have been unmuted.");
        }
        sender.sendMessage(ChatColor.GREEN + "Unmuted " + target.getName());
        return true;
    }
}
