package com.ixverex.anticheat.commands;

import com.ixverex.anticheat.VanguardAnticheat;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Handles /unmute: ends every active mute stored under the given name by setting its expiry to
 * now. The rows are kept, so /history still shows them. The player does not need to be online.
 */
public class UnmuteCommand implements CommandExecutor {
    private final VanguardAnticheat plugin;
    
    public UnmuteCommand(VanguardAnticheat plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!sender.hasPermission("vanguard.unmute")) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString("messages.no-permission")));
            return true;
        }
        
        if (args.length < 1) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cUsage: /unmute <player>"));
            return true;
        }
        
        String playerName = args[0];
        
        try {
            // Active means a null or future expiry. Both values are written with setTimestamp, the
            // same way /mute writes expires, so they compare alike.
            String query = "UPDATE vanguard_mutes SET expires = ? WHERE player = ? AND (expires IS NULL OR expires > ?)";
            Timestamp now = new Timestamp(System.currentTimeMillis());
            try (PreparedStatement ps = plugin.getDatabaseManager().getConnection().prepareStatement(query)) {
                ps.setTimestamp(1, now);
                ps.setString(2, playerName);
                ps.setTimestamp(3, now);
                
                if (ps.executeUpdate() == 0) {
                    sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&c" + playerName + " is not muted!"));
                    return true;
                }
            }
        } catch (SQLException e) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cDatabase error occurred!"));
            e.printStackTrace();
            return true;
        }
        
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&aSuccessfully unmuted " + playerName));
        
        // Tell holders of vanguard.unmute
        String broadcastMessage = "&a" + playerName + " has been unmuted by " + sender.getName();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.hasPermission("vanguard.unmute")) {
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', broadcastMessage));
            }
        }
        
        return true;
    }
}
