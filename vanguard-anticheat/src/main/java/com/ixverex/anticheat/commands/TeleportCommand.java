package com.ixverex.anticheat.commands;

import com.ixverex.anticheat.VanguardAnticheat;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Handles /tp: with one name the sender goes to that player, with two the first player is sent to
 * the second. Both players must be online.
 */
public class TeleportCommand implements CommandExecutor {
    
    private final VanguardAnticheat plugin;
    
    public TeleportCommand(VanguardAnticheat plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!sender.hasPermission("vanguard.tp")) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                plugin.getConfig().getString("messages.no-permission")));
            return true;
        }
        
        if (args.length < 1) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cUsage: /tp <player> [target]"));
            return true;
        }
        
        Player player;
        Player target;
        
        if (args.length == 1) {
            // Teleporting self
            if (!(sender instanceof Player)) {
                sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cOnly players can teleport themselves!"));
                return true;
            }
            player = (Player) sender;
            target = Bukkit.getPlayer(args[0]);
        } else {
            // Teleporting another player; arguments after the second are ignored
            player = Bukkit.getPlayer(args[0]);
            target = Bukkit.getPlayer(args[1]);
        }
        
        if (player == null || target == null) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cPlayer not found!"));
            return true;
        }
        
        player.teleport(target.getLocation());
        player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&aTeleported to " + target.getName()));
        
        // When the sender moved themselves they get only the message above.
        if (!sender.equals(player)) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                "&aTeleported " + player.getName() + " to " + target.getName()));
        }
        
        return true;
    }
}
