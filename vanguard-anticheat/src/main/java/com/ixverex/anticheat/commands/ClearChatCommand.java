/*
 * Pushes earlier chat off every online player's screen by sending a message of 100 blank lines,
 * then announces who cleared it.
 */
package com.ixverex.anticheat.commands;

import com.ixverex.anticheat.VanguardAnticheat;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ClearChatCommand implements CommandExecutor {
    private final VanguardAnticheat plugin;
    
    public ClearChatCommand(VanguardAnticheat plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!sender.hasPermission("vanguard.clearchat")) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString("messages.no-permission")));
            return true;
        }
        
        // Check for server scope argument
        String serverScope = "*";
        // A server: first argument only changes the scope named in the sender's confirmation; the
        // blank lines go to every online player either way.
        if (args.length > 0 && args[0].startsWith("server:")) {
            serverScope = args[0].substring(7);
        }
        
        // Clear chat by sending empty lines
        String clearMessage = "";
        // The 100 newlines are built once and reused for every player.
        for (int i = 0; i < 100; i++) {
            clearMessage += "\n";
        }
        
        // Send the clear message to all players
        for (Player player : Bukkit.getOnlinePlayers()) {
            player.sendMessage(clearMessage);
        }
        
        // Send confirmation message
        String confirmMessage = ChatColor.translateAlternateColorCodes('&', 
            "&aChat has been cleared by " + sender.getName());
        
        // Sent after the blank lines, so it is the newest line on each screen.
        for (Player player : Bukkit.getOnlinePlayers()) {
            player.sendMessage(confirmMessage);
        }
        
        // The sender also gets this reply, so a sender who is an online player sees both messages.
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
            "&aSuccessfully cleared chat for server scope: " + serverScope));
        
        return true;
    }
}
