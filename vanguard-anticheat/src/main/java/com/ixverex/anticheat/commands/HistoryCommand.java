/*
 * Shows a player's bans, mutes and warnings as one list sorted newest first. Three queries, one
 * per punishment table, fill a shared list of PunishmentRecord objects. The list is then sorted by
 * creation time, and onCommand prints each record with a type colour, creation time, reason, staff
 * name and expiry. A database error in any of the three queries aborts the whole lookup, and only
 * an error message is sent.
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

public class HistoryCommand implements CommandExecutor {
    
    private final VanguardAnticheat plugin;
    /**
     * Shared by every call on this command instance; it formats both created and expiry timestamps
     * as year-month-day hour:minute:second in the JVM's default time zone.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    public HistoryCommand(VanguardAnticheat plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!sender.hasPermission("vanguard.history")) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                plugin.getConfig().getString("messages.no-permission")));
            return true;
        }
        
        if (args.length < 1) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                "&cUsage: /history <player>"));
            return true;
        }
        
        String playerName = args[0];
        
        try {
            List<PunishmentRecord> history = getPlayerPunishmentHistory(playerName);
            
            // The header is sent before the emptiness check, so a name with no records still gets
            // the header followed by the not-found line.
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                "&6=== Punishment History for " + playerName + " ==="));
            
            if (history.isEmpty()) {
                sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                    "&cNo punishment history found for this player."));
            } else {
                for (PunishmentRecord record : history) {
                    String color = getPunishmentColor(record.type);
                    // A null expires value, which every warning row yields through the NULL AS
                    // expires column, prints as (Permanent); a ban or mute with a stored expiry
                    // prints the formatted time.
                    String expires = record.expires != null ? 
                        " (Expires: " + dateFormat.format(record.expires) + ")" : " (Permanent)";
                    
                    sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                        color + "[" + record.type.toUpperCase() + "] &f" + 
                        dateFormat.format(record.created) + " &7- " + record.reason + 
                        " &7- By: " + record.staff + expires));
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
     * Queries the three tables in a fixed order and appends every row into one list. The final
     * sort overrides each table's own ORDER BY by comparing created timestamps in reverse, so the
     * newest record of any type comes first. If a later table fails, the exception propagates and
     * the rows already read are discarded with the list.
     */
    private List<PunishmentRecord> getPlayerPunishmentHistory(String playerName) throws SQLException {
        List<PunishmentRecord> history = new ArrayList<>();
        
        // Get bans
        addPunishmentsFromTable(history, "vanguard_bans", "BAN", "banner", playerName);
        
        // Get mutes
        addPunishmentsFromTable(history, "vanguard_mutes", "MUTE", "muter", playerName);
        
        // Get warnings
        addPunishmentsFromTable(history, "vanguard_warnings", "WARN", "warner", playerName);
        
        // Sort by creation time (newest first)
        history.sort((a, b) -> b.created.compareTo(a.created));
        
        return history;
    }
    
    /**
     * The staffColumn argument becomes part of the SELECT list, so each table's staff name is read
     * by that column name, and only the player name is bound as a parameter. The type string is
     * stored as given and later drives both the printed label and the colour.
     */
    private void addPunishmentsFromTable(List<PunishmentRecord> history, String tableName, String type, String staffColumn, String playerName) throws SQLException {
        // Warnings have no expires column and read as permanent.
        String query = "SELECT reason, " + staffColumn + ", created_at, " + (tableName.equals("vanguard_warnings") ? "NULL AS expires" : "expires") + " FROM " + tableName + " WHERE player = ? ORDER BY created_at DESC";
        try (PreparedStatement ps = plugin.getDatabaseManager().getConnection().prepareStatement(query)) {
            ps.setString(1, playerName);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    PunishmentRecord record = new PunishmentRecord();
                    record.type = type;
                    record.reason = rs.getString("reason");
                    record.staff = rs.getString(staffColumn);
                    record.created = rs.getTimestamp("created_at");
                    record.expires = rs.getTimestamp("expires");
                    history.add(record);
                }
            }
        }
    }
    
    /**
     * Maps a type to a colour code case-insensitively. The three types this class creates each
     * match a case, and any other value falls back to &f.
     */
    private String getPunishmentColor(String type) {
        switch (type.toUpperCase()) {
            case "BAN": return "&c";
            case "MUTE": return "&e";
            case "WARN": return "&6";
            default: return "&f";
        }
    }
    
    /**
     * Holds one row; expires stays null for permanent entries, and the display relies on that.
     */
    private static class PunishmentRecord {
        String type;
        String reason;
        String staff;
        Timestamp created;
        Timestamp expires;
    }
}
