/*
 * Checks vanguard.heal, then picks the target: the player named by the first argument, or else the
 * sender, who must then be a player. It sets that player's health to its maximum and tells them.
 * The sender is told separately only when healing someone else.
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
 * Handles /heal: restores the sender or a named online player to full health.
 */
public class HealCommand implements CommandExecutor {
    
    private final VanguardAnticheat plugin;
    
    public HealCommand(VanguardAnticheat plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!sender.hasPermission("vanguard.heal")) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                plugin.getConfig().getString("messages.no-permission")));
            return true;
        }
        
        Player target;
        
        // If targeting another player
        if (args.length > 0) {
            // Only the first argument is read. Bukkit's lookup also matches the start of an online
            // player's name.
            target = Bukkit.getPlayer(args[0]);
            if (target == null) {
                sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cPlayer not found!"));
                return true;
            }
        } else {
            // Targeting self
            if (!(sender instanceof Player)) {
                sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cOnly players can heal themselves!"));
                return true;
            }
            target = (Player) sender;
        }
        
        // Uses the player's own maximum, so a player whose maximum is 20 ends at 20. Only health
        // changes; hunger and effects are left as they are.
        target.setHealth(target.getMaxHealth());
        target.sendMessage(ChatColor.translateAlternateColorCodes('&', "&aYou have been healed!"));
        
        // Skips the second message when a player healed themselves.
        if (!sender.equals(target)) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&aHealed " + target.getName()));
        }
        
        return true;
    }
}
