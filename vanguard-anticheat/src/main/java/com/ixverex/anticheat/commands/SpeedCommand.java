/*
 * Sets a player's fly or walk speed from a number between 0 and 10, either for the sender or for a
 * named online player. The checks run in a fixed order: permission, argument count, number
 * parsing, target lookup and then the speed type. Each failed check replies and returns true, so
 * Bukkit never adds its own usage line.
 */
package com.ixverex.anticheat.commands;

import com.ixverex.anticheat.VanguardAnticheat;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class SpeedCommand implements CommandExecutor {
    
    private final VanguardAnticheat plugin;
    
    public SpeedCommand(VanguardAnticheat plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("vanguard.speed")) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                plugin.getConfig().getString("messages.no-permission")));
            return true;
        }
        
        // Exactly two or three arguments are accepted; a fourth word is rejected, not ignored.
        if (args.length < 2 || args.length > 3) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cUsage: /speed <fly|walk> <speed> [player]"));
            return true;
        }
        
        String speedType = args[0].toLowerCase();
        float speedValue;
        
        // Parse speed value
        try {
            // Float.parseFloat also takes forms such as "2.5" or "3e0"; any other text ends the
            // command here.
            speedValue = Float.parseFloat(args[1]);
        } catch (NumberFormatException e) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cInvalid speed value! Must be a number."));
            return true;
        }
        
        // Clamp speed to 0-10
        speedValue = Math.max(0, Math.min(10, speedValue));
        
        // After the clamp, "15" becomes 10 and "-2" becomes 0. The later division therefore always
        // lands in 0.0 to 1.0, which Bukkit's speed setters accept because they reject values
        // outside -1 to 1.
        Player target;
        
        // If targeting another player
        if (args.length == 3) {
            // The console can use this three-argument form, since only the two-argument form needs
            // a Player sender.
            target = Bukkit.getPlayer(args[2]);
            if (target == null) {
                sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cPlayer not found!"));
                return true;
            }
        } else {
            // Targeting self
            if (!(sender instanceof Player)) {
                sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cOnly players can set their own speed!"));
                return true;
            }
            target = (Player) sender;
        }
        
        // Set speed based on type
        if (speedType.equals("fly")) {
            target.setFlySpeed(speedValue / 10.0f); // Scale 0-10 down to 0-1
            // The message shows the clamped 0 to 10 value, so "/speed fly 15" reports 10.0 while
            // the stored fly speed is 1.0.
            target.sendMessage(ChatColor.translateAlternateColorCodes('&', "&aFly speed set to " + speedValue));
            
            // This is skipped when the sender targets themselves, so they get a single
            // confirmation.
            if (!sender.equals(target)) {
                sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                    "&aSet fly speed to " + speedValue + " for " + target.getName()));
            }
        } else if (speedType.equals("walk")) {
            target.setWalkSpeed(speedValue / 10.0f); // Scale 0-10 down to 0-1
            target.sendMessage(ChatColor.translateAlternateColorCodes('&', "&aWalk speed set to " + speedValue));
            
            if (!sender.equals(target)) {
                sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                    "&aSet walk speed to " + speedValue + " for " + target.getName()));
            }
        } else {
            // The type is checked only after a target is found, so "/speed run 5 Nobody" reports
            // the missing player, not the bad type.
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cInvalid speed type! Use 'fly' or 'walk'."));
            return true;
        }
        
        return true;
    }
}
