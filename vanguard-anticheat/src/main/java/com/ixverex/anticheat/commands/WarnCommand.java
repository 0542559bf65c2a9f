package com.ixverex.anticheat.commands;

import com.ixverex.anticheat.VanguardAnticheat;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Handles /warn: stores a warning for an online player, tells them, and reports it to the sender
 * and other holders of vanguard.warn.
 */
public class WarnCommand implements CommandExecutor {
    private final VanguardAnticheat plugin;
    
    public WarnCommand(VanguardAnticheat plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!sender.hasPermission("vanguard.warn")) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString("messages.no-permission")));
            return true;
        }
        
        if (args.length < 1) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cUsage: /warn <player> [reason]"));
            return true;
        }
        
        String playerName = args[0];
        // Every word after the name forms the reason
        String reason = BanCommand.joinReason(args, 1, "Warned by administrator");
        
        // The target must be online, since they are told of the warning.
        Player target = Bukkit.getPlayer(playerName);
        if (target == null) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cPlayer not found!"));
            return true;
        }
        // The lookup also takes the start of a name, so the row keeps the player's full name.
        playerName = target.getName();
        
        // Store warning in database
        try {
            String query = "INSERT INTO vanguard_warnings (player, reason, warner) VALUES (?, ?, ?)";
            try (PreparedStatement ps = plugin.getDatabaseManager().getConnection().prepareStatement(query)) {
                ps.setString(1, playerName);
                ps.setString(2, reason);
                ps.setString(3, sender.getName());
                ps.executeUpdate();
            }
        } catch (SQLException e) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cFailed to store warning in database!"));
            e.printStackTrace();
            return true;
        }
        
        // Tell the player
        target.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cYou have been warned by " + sender.getName() + " for: " + reason));
        
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&aSuccessfully warned " + playerName + " for " + reason));
        
        // Tell holders of vanguard.warn
        String broadcastMessage = "&c" + playerName + " has been warned by " + sender.getName() + " for: " + reason;
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.hasPermission("vanguard.warn")) {
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', broadcastMessage));
            }
        }
        
        return true;
    }
}
