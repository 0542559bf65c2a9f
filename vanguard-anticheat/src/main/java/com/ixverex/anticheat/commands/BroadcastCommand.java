package com.ixverex.anticheat.commands;

import com.ixverex.anticheat.VanguardAnticheat;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * Handles /broadcast: sends the given words, with colour codes, to everyone on the server.
 */
public class BroadcastCommand implements CommandExecutor {
    
    private final VanguardAnticheat plugin;
    
    public BroadcastCommand(VanguardAnticheat plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!sender.hasPermission("vanguard.broadcast")) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                plugin.getConfig().getString("messages.no-permission")));
            return true;
        }
        
        if (args.length < 1) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cUsage: /broadcast <message>"));
            return true;
        }
        
        // The words are joined with single spaces, so repeated spaces in the input collapse.
        String message = String.join(" ", args);
        Bukkit.broadcastMessage(ChatColor.translateAlternateColorCodes('&', message));
        
        return true;
    }
}
