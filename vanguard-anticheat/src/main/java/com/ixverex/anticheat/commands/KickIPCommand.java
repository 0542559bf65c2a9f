package com.ixverex.anticheat.commands;

import com.ixverex.anticheat.VanguardAnticheat;

import java.util.ArrayList;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Handles /kick-ip: kicks every online player on the same IP as the given online player, and
 * reports it to the sender and other holders of vanguard.kickip. Nothing is stored.
 */
public class KickIPCommand implements CommandExecutor {
    private final VanguardAnticheat plugin;
    
    public KickIPCommand(VanguardAnticheat plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!sender.hasPermission("vanguard.kickip")) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString("messages.no-permission")));
            return true;
        }
        
        // The reason is required
        if (args.length < 2) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cUsage: /kick-ip <player> <reason>"));
            return true;
        }
        
        String playerName = args[0];
        
        // Every word after the name forms the reason
        String reason = BanCommand.joinReason(args, 1, "");
        
        // The target must be online, because the IP is read from the live connection.
        Player target = Bukkit.getPlayer(playerName);
        if (target == null) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cPlayer not found!"));
            return true;
        }
        
        String ip = target.getAddress().getAddress().getHostAddress();
        
        // Kick every online player on that address, the target included. The list is copied
        // first, since kicking removes players from the live one.
        for (Player player : new ArrayList<>(Bukkit.getOnlinePlayers())) {
            if (player.getAddress() != null && ip.equals(player.getAddress().getAddress().getHostAddress())) {
                player.kickPlayer(ChatColor.translateAlternateColorCodes('&', "&cYou have been kicked!\n&7Reason: " + reason));
            }
        }
        
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&aSuccessfully IP-kicked " + playerName + " for " + reason));
        
        // Tell holders of vanguard.kickip
        String broadcastMessage = "&c" + playerName + " has been IP-kicked by " + sender.getName() + " for: " + reason;
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.hasPermission("vanguard.kickip")) {
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', broadcastMessage));
            }
        }
        
        return true;
    }
}
