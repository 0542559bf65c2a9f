/*
 * Kicks every player on one IP without adding a punishment. BanIPCommand.resolveIP turns the
 * target word into an IP, preferring an online player's IP over reading the word as an IPv4
 * address. The punishment manager then lists the players on that IP, and each one is kicked with
 * the reason and the sender's name.
 */
package com.ixverex.anticheat.commands;

import com.ixverex.anticheat.Vanguard;

import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Kicks every online player on the IP of an online player, or on a literal IP.
 */
public class KickIPCommand implements CommandExecutor {

    private final Vanguard plugin;

    public KickIPCommand(Vanguard plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("vanguard.kick-ip")) {
            sender.sendMessage(ChatColor.RED + "You don't have permission to use this command!");
            return true;
        }

        if (args.length < 1) {
            sender.sendMessage(ChatColor.RED + "Usage: /kick-ip <player|ip> [reason]");
            return true;
        }

        // A null result means the word was neither an online name nor an IPv4 address.
        String ip = BanIPCommand.resolveIP(args[0], plugin.getPunishmentManager());
        if (ip == null) {
            sender.sendMessage(ChatColor.RED + "Player not found!");
            return true;
        }

        List<Player> players = plugin.getPunishmentManager().getPlayersWithIP(ip);
        // The reason is built from index 1 onward, since this command takes no duration.
        String reason = BanCommand.reason(args, 1);
        for (Player player : players) {
            player.kickPlayer(ChatColor.RED + "You have been kicked!\n\n" +
                ChatColor.GRAY + "Reason: " + ChatColor.WHITE + reason + "\n\n" +
                ChatColor.GRAY + "Kicked by: " + ChatColor.WHITE + sender.getName());
        }

        sender.sendMessage(ChatColor.GREEN + "Kicked " + players.size() + " player(s) on IP " + ip);
        return true;
    }
}
