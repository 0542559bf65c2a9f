/*
 * Answers /ping with a latency in milliseconds from Player.getPing. With an argument it reports
 * the named online player, and without one it reports the sender, who must then be a player. Each
 * path sends exactly one message and returns true, so Bukkit never prints the command's usage
 * text.
 */
package com.ixverex.anticheat.commands;

import com.ixverex.anticheat.VanguardAnticheat;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Handles /ping: shows the sender's own ping, or a named online player's, in milliseconds.
 */
public class PingCommand implements CommandExecutor {
    
    /**
     * Used only to read the no-permission message from the config.
     */
    private final VanguardAnticheat plugin;
    
    public PingCommand(VanguardAnticheat plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // The permission is checked before the arguments, so a sender without vanguard.ping is
        // refused even when they name someone else.
        if (!sender.hasPermission("vanguard.ping")) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                plugin.getConfig().getString("messages.no-permission")));
            return true;
        }
        
        // If checking another player
        if (args.length > 0) {
            // Bukkit.getPlayer looks only at online players, so an offline name gives null and the
            // not-found reply.
            Player target = Bukkit.getPlayer(args[0]);
            if (target == null) {
                sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cPlayer not found!"));
                return true;
            }
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                "&e" + target.getName() + "'s ping: &f" + target.getPing() + "ms"));
            return true;
        }
        
        // Checking self
        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cOnly players can check their own ping!"));
            return true;
        }
        
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
            "&eYour ping: &f" + ((Player) sender).getPing() + "ms"));
        
        return true;
    }
}
