package com.ixverex.anticheat.commands;

import com.ixverex.anticheat.VanguardAnticheat;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

/**
 * Gives an online player a knockback push so that VelocityCheck can judge how they respond to it.
 * The player is not told.
 */
public class VanguardKnockbackCommand implements CommandExecutor {
    
    private final VanguardAnticheat plugin;
    
    public VanguardKnockbackCommand(VanguardAnticheat plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!sender.hasPermission("vanguard.knockback")) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                plugin.getConfig().getString("messages.no-permission")));
            return true;
        }
        
        if (args.length < 1) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cUsage: /vanguard knockback <player>"));
            return true;
        }
        
        Player target = Bukkit.getPlayer(args[0]);
        
        if (target == null) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cPlayer not found!"));
            return true;
        }
        
        // The server sends this as a velocity packet, which VelocityCheck records and compares
        // with the player's next moves. 0.5 horizontally and 0.36 up are both above the check's
        // 0.01 minimums, and the upward part lifts the player off the ground, where the check
        // skips them.
        target.setVelocity(new Vector(0.4, 0.36, 0.3));
        
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
            "&aApplied test knockback to " + target.getName() + "&a."));
        
        return true;
    }
}
