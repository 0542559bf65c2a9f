/*
 * Checks vanguard.clearinventory, then picks the target: the player named by the first argument,
 * or else the sender, who must then be a player. It clears that player's inventory and always
 * tells them. The sender gets a separate confirmation only when the target is someone else.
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
 * Handles /clearinventory: empties the inventory of the sender or of a named online player.
 */
public class ClearInventoryCommand implements CommandExecutor {
    
    /**
     * Used only to read the no-permission message from the config.
     */
    private final VanguardAnticheat plugin;
    
    public ClearInventoryCommand(VanguardAnticheat plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!sender.hasPermission("vanguard.clearinventory")) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                plugin.getConfig().getString("messages.no-permission")));
            return true;
        }
        
        Player target;
        
        // If targeting another player
        if (args.length > 0) {
            // Only the first argument is read; any further words are ignored. Bukkit's lookup also
            // matches the start of an online player's name, so "Ste" can pick "Steve".
            target = Bukkit.getPlayer(args[0]);
            if (target == null) {
                sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cPlayer not found!"));
                return true;
            }
        } else {
            // Targeting self
            if (!(sender instanceof Player)) {
                // The console has no inventory of its own, so it must name a player.
                sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cOnly players can clear their own inventory!"));
                return true;
            }
            target = (Player) sender;
        }
        
        target.getInventory().clear();
        target.sendMessage(ChatColor.translateAlternateColorCodes('&', "&aYour inventory has been cleared!"));
        
        // When a player names themselves, the target is the sender, so they get only the one
        // message above.
        if (!sender.equals(target)) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&aCleared the inventory of " + target.getName()));
        }
        
        return true;
    }
}
