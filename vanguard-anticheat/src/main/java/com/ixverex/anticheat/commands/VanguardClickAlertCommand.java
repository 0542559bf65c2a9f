/*
 * Gives staff a quick action against a named online player: teleport to them, freeze them, or show
 * their profile. Teleport is the default when only a name is given. Freeze and info hand the name
 * on to the freeze and profile executors, which run their own permission and argument checks after
 * this command's.
 */
package com.ixverex.anticheat.commands;

import com.ixverex.anticheat.VanguardAnticheat;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class VanguardClickAlertCommand implements CommandExecutor {
    
    private final VanguardAnticheat plugin;
    
    public VanguardClickAlertCommand(VanguardAnticheat plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!sender.hasPermission("vanguard.clickalert")) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                plugin.getConfig().getString("messages.no-permission")));
            return true;
        }
        
        if (args.length < 1) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cUsage: /vanguard clickalert <player> [action]"));
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7Available actions: teleport, freeze, info"));
            return true;
        }
        
        String playerName = args[0];
        // Lower-casing lets FREEZE or Freeze match the switch cases, and a missing second argument
        // falls back to teleport.
        String action = args.length > 1 ? args[1].toLowerCase() : "teleport";
        
        // The lookup happens before the switch, so an unknown or offline name stops every action,
        // freeze and info included, with a not-found message.
        Player target = plugin.getServer().getPlayer(playerName);
        if (target == null) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cPlayer not found!"));
            return true;
        }
        
        switch (action) {
            case "teleport":
                // Only a player has a location to move, so a console sender gets an error instead
                // of a teleport.
                if (sender instanceof Player) {
                    Player staff = (Player) sender;
                    staff.teleport(target.getLocation());
                    sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                        "&aTeleported to " + target.getName()));
                } else {
                    sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                        "&cThis action requires a player sender!"));
                }
                break;
                
            case "freeze":
                // Redirect to freeze command
                VanguardFreezeCommand freezeCmd = new VanguardFreezeCommand(plugin);
                freezeCmd.onCommand(sender, cmd, label, new String[]{playerName});
                break;
                
            case "info":
                // Redirect to profile command
                VanguardProfileCommand profileCmd = new VanguardProfileCommand(plugin);
                profileCmd.onCommand(sender, cmd, label, new String[]{playerName});
                break;
                
            default:
                sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                    "&cUnknown action. Available: teleport, freeze, info"));
                return true;
        }
        
        return true;
    }
}
