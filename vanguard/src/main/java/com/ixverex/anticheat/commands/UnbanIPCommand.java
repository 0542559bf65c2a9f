/*
 * Lifts an IP ban given as the literal address; unlike /ban-ip, it does not resolve a player name
 * to an IP. The manager is asked whether the address is banned before removeIPBan is called.
 */
package com.ixverex.anticheat.commands;

import com.ixverex.anticheat.Vanguard;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * Ends every active ban of an IP.
 */
public class UnbanIPCommand implements CommandExecutor {

    private final Vanguard plugin;

    public UnbanIPCommand(Vanguard plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("vanguard.unban-ip")) {
            sender.sendMessage(ChatColor.RED + "You don't have permission to use this command!");
            return true;
        }

        if (args.length < 1) {
            sender.sendMessage(ChatColor.RED + "Usage: /unban-ip <ip>");
            return true;
        }

        // The word is passed to the manager exactly as typed, with no trimming or name lookup.
        if (!plugin.getPunishmentManager().isIPBanned(args[0])) {
            sender.sendMessage(ChatColor.RED + "IP " + args[0] + " is not banned!");
            return true;
        }

        plugin.getPunishmentManager().removeIPBan(args[0]);
        sender.sendMessage(ChatColor.GREEN + "Unbanned IP " + args[0]);
        return true;
    }
}
