/*
 * Removes a player's newest warning. It first selects the id of the latest row for that name in
 * the warnings table, then deletes that row by id, then tells the sender and every online holder
 * of vanguard.unwarn. The select and the delete are two separate statements on the connection from
 * the plugin's database manager. An SQLException from either step ends in a single generic error
 * message.
 */
package com.ixverex.anticheat.commands;

import com.ixverex.anticheat.VanguardAnticheat;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class UnwarnCommand implements CommandExecutor {
    
    private final VanguardAnticheat plugin;
    
    public UnwarnCommand(VanguardAnticheat plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!sender.hasPermission("vanguard.unwarn")) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                plugin.getConfig().getString("messages.no-permission")));
            return true;
        }
        
        // Only the first argument is read; any further words are ignored.
        if (args.length < 1) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cUsage: /unwarn <player>"));
            return true;
        }
        
        // The name goes to the query exactly as typed, with no player lookup, so the player does
        // not need to be online.
        String playerName = args[0];
        
        // Remove the most recent warning
        try {
            // Find the most recent warning
            String selectQuery = "SELECT id FROM " + plugin.getDatabaseManager().getWarningsTable() + 
                               " WHERE player = ? ORDER BY created_at DESC LIMIT 1";
            // -1 stays as the not-found marker when the select returns no row.
            int warningId = -1;
            
            try (PreparedStatement selectPs = plugin.getDatabaseManager().getConnection().prepareStatement(selectQuery)) {
                selectPs.setString(1, playerName);
                try (ResultSet rs = selectPs.executeQuery()) {
                    // Ordering created_at descending with LIMIT 1 yields at most one row, the
                    // newest warning.
                    if (rs.next()) {
                        warningId = rs.getInt("id");
                    }
                }
            }
            
            if (warningId == -1) {
                sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                    "&cNo warnings found for player " + playerName));
                return true;
            }
            
            // Delete the warning
            String deleteQuery = "DELETE FROM " + plugin.getDatabaseManager().getWarningsTable() + " WHERE id = ?";
            try (PreparedStatement deletePs = plugin.getDatabaseManager().getConnection().prepareStatement(deleteQuery)) {
                deletePs.setInt(1, warningId);
                int rowsAffected = deletePs.executeUpdate();
                
                // Zero affected rows means the id matched nothing at delete time, for example when
                // the row was removed after the select.
                if (rowsAffected > 0) {
                    sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                        "&aSuccessfully removed the most recent warning from " + playerName));
                    
                    // Broadcast the unwarn event
                    String broadcastMessage = "&e" + sender.getName() + " removed a warning from " + playerName;
                    // A sender who is a player with vanguard.unwarn receives both the success line
                    // and this broadcast.
                    for (Player player : Bukkit.getOnlinePlayers()) {
                        if (player.hasPermission("vanguard.unwarn")) {
                            player.sendMessage(ChatColor.translateAlternateColorCodes('&', broadcastMessage));
                        }
                    }
                } else {
                    sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cFailed to remove warning"));
                }
            }
        } catch (SQLException e) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cDatabase error occurred!"));
            e.printStackTrace();
        }
        
        return true;
    }
}
