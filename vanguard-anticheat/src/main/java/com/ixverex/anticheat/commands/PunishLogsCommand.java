/*
 * Lists every ban, mute and warning recorded for a name given by a permitted sender, newest first.
 * onCommand checks the permission and the argument, then getPlayerPunishmentLogs runs
 * addPunishmentLogs once per table, collecting rows into one list of PunishmentLog holders before
 * sorting them by creation time. Each row is printed with its time, colored type, reason and staff
 * name. A database error in any of the three queries stops the whole listing and sends a single
 * error message.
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

public class PunishLogsCommand implements CommandExecutor {
    private final VanguardAnticheat plugin;
    /**
     * Formats each log's created_at time as year-month-day and 24-hour time.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    public PunishLogsCommand(VanguardAnticheat plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!sender.hasPermission("vanguard.punishlogs")) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                    plugin.getConfig().getString("messages.no-permission")));
            return true;
        }
        
        if (args.length < 1) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cUsage: /punishlogs <player>"));
            return true;
        }
        
        // The name is used as typed: it is bound as the player value in each table query and
        // echoed in the header.
        String playerName = args[0];
        
        try {
            // The header is sent only after all three queries succeed, so on an SQLException the
            // sender sees only the error line.
            List<PunishmentLog> logs = getPlayerPunishmentLogs(playerName);
            
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&6=== Punishment Logs for " + playerName + " ==="));
            
            if (logs.isEmpty()) {
                sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cNo punishment logs found for this player."));
            } else {
                for (PunishmentLog log : logs) {
                    // Each line shows the bracketed time, the colored type from
                    // formatPunishmentType, the reason and the staff name, separated by dashes.
                    String logMessage = String.format("&7[%s] &f%s &7- %s &7- By: %s",
                            dateFormat.format(log.timestamp),
                            formatPunishmentType(log.type),
                            log.reason,
                            log.staff);
                    sender.sendMessage(ChatColor.translateAlternateColorCodes('&', logMessage));
                }
            }
            
        } catch (SQLException e) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cDatabase error occurred!"));
            e.printStackTrace();
        }
        
        return true;
    }
    
    private List<PunishmentLog> getPlayerPunishmentLogs(String playerName) throws SQLException {
        // Rows arrive grouped by table in ban, mute, warning order, and the sort on created_at
        // interleaves them so the most recent punishment of any kind comes first.
        List<PunishmentLog> logs = new ArrayList<>();
        
        // Get bans
        addPunishmentLogs(logs, "vanguard_bans", "BAN", playerName);
        
        // Get mutes
        addPunishmentLogs(logs, "vanguard_mutes", "MUTE", playerName);
        
        // Get warnings
        addPunishmentLogs(logs, "vanguard_warnings", "WARN", playerName);
        
        // Sort by date, newest first
        logs.sort((a, b) -> b.timestamp.compareTo(a.timestamp));
        
        return logs;
    }
    
    private void addPunishmentLogs(List<PunishmentLog> logs, String tableName, String type, String playerName) throws SQLException {
        // The table name is concatenated because JDBC cannot bind identifiers; only the three
        // fixed names are passed in this class. The staff column is picked for each table (bans
        // use banner, mutes use muter, anything else uses warner) and aliased so every table is
        // read the same way.
        String query = "SELECT reason, " + (tableName.equals("vanguard_bans") ? "banner" : tableName.equals("vanguard_mutes") ? "muter" : "warner") + " as staff_member, created_at FROM " + tableName + " WHERE player = ?";
        
        // Each call opens its own statement and result set, and try-with-resources closes them
        // even when reading a row throws.
        try (PreparedStatement ps = plugin.getDatabaseManager().getConnection().prepareStatement(query)) {
            // Only rows whose player column equals the given text are read.
            ps.setString(1, playerName);
            
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    PunishmentLog log = new PunishmentLog();
                    log.type = type;
                    log.reason = rs.getString("reason");
                    log.staff = rs.getString("staff_member");
                    log.timestamp = rs.getTimestamp("created_at");
                    logs.add(log);
                }
            }
        }
    }
    
    /**
     * Types other than the three fixed ones would print in white as given, but this class passes
     * only BAN, MUTE and WARN.
     */
    private String formatPunishmentType(String type) {
        switch (type) {
            case "BAN": return "&cBAN";
            case "MUTE": return "&eMUTE";
            case "WARN": return "&6WARN";
            default: return "&f" + type;
        }
    }
    
    /**
     * Mutable holder filled field by field in addPunishmentLogs. Its timestamp is the created_at
     * value used for both sorting and display.
     */
    private static class PunishmentLog {
        String type;
        String reason;
        String staff;
        Timestamp timestamp;
    }
}
