/*
 * Prints a block of connection details about one named online player to the sender: a header, the
 * ping, the address and port when they are known, the locale, the view distance and the client
 * brand. Every exit returns true, so wrong input gets its own message instead of Bukkit's usage
 * text. The brand comes from a new ProfileCommand built on the same plugin, so both commands
 * report it the same way.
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
 * Prints an online player's ping, address, port, locale, view distance and client brand.
 */
public class VanguardConnectionCommand implements CommandExecutor {
    
    /**
     * Read for the no-permission message and passed to the ProfileCommand that reads the brand.
     */
    private final VanguardAnticheat plugin;
    
    public VanguardConnectionCommand(VanguardAnticheat plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Checked before the arguments, so a sender without vanguard.connection never learns
        // whether a name is online.
        if (!sender.hasPermission("vanguard.connection")) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                plugin.getConfig().getString("messages.no-permission")));
            return true;
        }
        
        if (args.length < 1) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cUsage: /vanguard connection <player>"));
            return true;
        }
        
        // Only online players match here, so an offline player's stored data cannot be shown.
        Player target = Bukkit.getPlayer(args[0]);
        
        if (target == null) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cPlayer not found!"));
            return true;
        }
        
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&6=== Connection Info for " + target.getName() + " ==="));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&ePing: &f" + target.getPing() + "ms"));
        
        // getAddress may return null, and the IP and port lines are then left out.
        if (target.getAddress() != null) {
            // getHostAddress gives the address in its numeric text form.
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&eIP: &f" + target.getAddress().getAddress().getHostAddress()));
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&ePort: &f" + target.getAddress().getPort()));
        }
        
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&eLocale: &f" + target.getLocale()));
        // This is the distance the client reports from its own settings, so it can differ from the
        // server's view distance.
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&eView Distance: &f" + target.getClientViewDistance() + " chunks"));
        // The brand is read the same way as in /profile.
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&eClient Brand: &f" + new ProfileCommand(plugin).getClientBrand(target)));
        
        return true;
    }
}
