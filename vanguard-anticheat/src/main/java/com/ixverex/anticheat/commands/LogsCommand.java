/*
 * Shows a player's violation log entries ten per page, newest first. onCommand parses the name and
 * an optional page number, loads all of that player's rows from the violation logs table into
 * ViolationLog objects, clamps the page to the available range and prints that page's slice.
 * Paging happens in memory after the full result is read.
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

public class LogsCommand implements CommandExecutor {
    
    private final VanguardAnticheat plugin;
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    public LogsCommand(VanguardAnticheat plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!sender.hasPermission("vanguard.logs")) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                plugin.getConfig().getString("messages.no-permission")));
            return true;
        }
        
        if (args.length < 1) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                "&cUsage: /logs <player> [page]"));
            return true;
        }
        
        String playerName = args[0];
        // Pages are 1-based; a page below 1 is raised to 1, and a non-numeric page stops the
        // command with an error before any query runs.
        int page = 1;
        
        if (args.length > 1) {
            try {
                page = Integer.parseInt(args[1]);
                if (page < 1) page = 1;
            } catch (NumberFormatException e) {
                sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                    "&cInvalid page number!"));
                return true;
            }
        }
        
        try {
            List<ViolationLog> logs = getPlayerViolationLogs(playerName);
            // Dividing by 10.0 keeps the fraction so ceil rounds up: 23 logs give ceil(2.3) = 3
            // pages, and 0 logs give 0 pages.
            int totalPages = (int) Math.ceil(logs.size() / 10.0);
            
            // A page past the end is pulled back to the last page, so page 5 with 3 pages shows
            // page 3. With no logs totalPages is 0, and the header prints Math.max(1, 0) = 1 as
            // the page total.
            if (page > totalPages && totalPages > 0) page = totalPages;
            
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                "&6=== Violation Logs for " + playerName + " (Page " + page + "/" + Math.max(1, totalPages) + ") ==="));
            
            if (logs.isEmpty()) {
                sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                    "&cNo violation logs found for this player."));
            } else {
                // For page 3 of 23 logs, startIndex is 20 and endIndex is min(30, 23) = 23, so the
                // last page shows three entries.
                int startIndex = (page - 1) * 10;
                int endIndex = Math.min(startIndex + 10, logs.size());
                
                for (int i = startIndex; i < endIndex; i++) {
                    ViolationLog log = logs.get(i);
                    // %.1f rounds the violation level to one decimal, so 3.46 prints as 3.5. The
                    // whole line passes through colour translation, including stored check names
                    // and descriptions, so any & codes in those fields take effect.
                    String logMessage = String.format(
                        "&7[%s] &f%s &7failed &c%s &7(VL: %.1f) &7- %s",
                        dateFormat.format(log.timestamp),
                        playerName,
                        log.checkName,
                        log.violationLevel,
                        log.description
                    );
                    
                    sender.sendMessage(ChatColor.translateAlternateColorCodes('&', logMessage));
                }
                
                // The paging hint appears only when there is more than one page.
                if (totalPages > 1) {
                    sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                        "&7Use /logs " + playerName + " <page> to view other pages"));
                }
            }
            
        } catch (SQLException e) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                "&cDatabase error occurred!"));
            e.printStackTrace();
        }
        
        return true;
    }
    
    /**
     * Loads every row for the exact player name, newest created_at first, which is the order the
     * pages index into; violation_level is read as a double.
     */
    private List<ViolationLog> getPlayerViolationLogs(String playerName) throws SQLException {
        List<ViolationLog> logs = new ArrayList<>();
        String query = "SELECT check_name, violation_level, description, created_at FROM " + 
                      plugin.getDatabaseManager().getViolationLogsTable() + 
                      " WHERE player = ? ORDER BY created_at DESC";
        
        try (PreparedStatement ps = plugin.getDatabaseManager().getConnection().prepareStatement(query)) {
            ps.setString(1, playerName);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    ViolationLog log = new ViolationLog();
                    log.checkName = rs.getString("check_name");
                    log.violationLevel = rs.getDouble("violation_level");
                    log.description = rs.getString("description");
                    log.timestamp = rs.getTimestamp("created_at");
                    logs.add(log);
                }
            }
        }
        
        return logs;
    }
    
    /**
     * Holds one log row; timestamp carries created_at, the column the query sorts by.
     */
    private static class ViolationLog {
        String checkName;
        double violationLevel;
        String description;
        Timestamp timestamp;
    }
}
