/*
 * Lists every distinct IP address recorded for a player, with the earliest first-seen and the
 * latest last-seen time for each. A single grouped query over the IP history table yields one
 * IPRecord per address, ordered by most recent use. onCommand prints a count followed by one line
 * per address, and database errors are caught there and reported to the sender.
 */
package com.ixverex.anticheat.commands;

import com.ixverex.anticheat.VanguardAnticheat;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class IPHistoryCommand implements CommandExecutor {
    
    private final VanguardAnticheat plugin;
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    public IPHistoryCommand(VanguardAnticheat plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!sender.hasPermission("vanguard.iphistory")) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                plugin.getConfig().getString("messages.no-permission")));
            return true;
        }
        
        if (args.length < 1) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                "&cUsage: /iphistory <player>"));
            return true;
        }
        
        String playerName = args[0];
        
        try {
            List<IPRecord> ipHistory = getPlayerIPHistory(playerName);
            
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                "&6=== IP History for " + playerName + " ==="));
            
            if (ipHistory.isEmpty()) {
                sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                    "&cNo IP history found for this player."));
            } else {
                // The query groups by ip, so the list size is the number of distinct addresses,
                // not the number of connection rows.
                sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                    "&eTotal unique IPs: &f" + ipHistory.size()));
                
                for (IPRecord record : ipHistory) {
                    sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                        "&f" + record.ip + " &7- First: " + dateFormat.format(record.firstSeen) + 
                        " &7- Last: " + dateFormat.format(record.lastSeen)));
                }
            }
            
        } catch (SQLException e) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                "&cDatabase error occurred!"));
            e.printStackTrace();
        }
        
        return true;
    }
    
    private List<IPRecord> getPlayerIPHistory(String playerName) throws SQLException {
        List<IPRecord> history = new ArrayList<>();
        // GROUP BY ip collapses repeated rows for the same address; for example, two rows for one
        // IP become one row carrying the smaller first_seen and the larger last_seen. The aliases
        // reuse the column names, so the getters below read the aggregated values, and the ORDER
        // BY sorts addresses by their latest use.
        String query = "SELECT ip, MIN(first_seen) as first_seen, MAX(last_seen) as last_seen FROM " + 
                      plugin.getDatabaseManager().getIPHistoryTable() + 
                      " WHERE player = ? GROUP BY ip ORDER BY last_seen DESC";
        
        try (PreparedStatement ps = plugin.getDatabaseManager().getConnection().prepareStatement(query)) {
            ps.setString(1, playerName);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    IPRecord record = new IPRecord();
                    record.ip = rs.getString("ip");
                    record.firstSeen = rs.getTimestamp("first_seen");
                    record.lastSeen = rs.getTimestamp("last_seen");
                    history.add(record);
                }
            }
        }
        
        return history;
    }
    
    /**
     * Holds one aggregated row per address; firstSeen and lastSeen come from MIN and MAX across
     * that address's rows.
     */
    private static class IPRecord {
        String ip;
        Timestamp firstSeen;
        Timestamp lastSeen;
    }
}
