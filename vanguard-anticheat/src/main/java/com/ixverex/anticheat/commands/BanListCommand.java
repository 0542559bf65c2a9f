/*
 * Lists active bans in pages of ten. getActiveBans loads every vanguard_bans row whose expires is
 * NULL or later than the database's datetime('now'), newest created_at first. onCommand then
 * clamps the requested page and prints that slice with the banner, expiry and any stored IP. A
 * database error replaces the whole listing with one error line.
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

public class BanListCommand implements CommandExecutor {
    private final VanguardAnticheat plugin;
    /**
     * Formats expiry to the minute in the server's default time zone.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    
    public BanListCommand(VanguardAnticheat plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!sender.hasPermission("vanguard.banlist")) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString("messages.no-permission")));
            return true;
        }
        
        // Parse page number
        int page = 1;
        if (args.length > 0) {
            try {
                page = Integer.parseInt(args[0]);
                // Zero and negative pages become page 1; pages that are too large are clamped
                // below, once the count is known.
                if (page < 1) page = 1;
            } catch (NumberFormatException e) {
                sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cInvalid page number!"));
                return true;
            }
        }
        
        final int BANS_PER_PAGE = 10;
        
        try {
            List<BanInfo> bans = getActiveBans();
            // Example: 23 bans give ceil(23 / 10.0) = 3 pages. No bans give 0 pages, which the
            // header shows as 1.
            int totalPages = (int) Math.ceil(bans.size() / (double) BANS_PER_PAGE);
            
            // Without the totalPages > 0 test, an empty list would set page to 0.
            if (page > totalPages && totalPages > 0) {
                page = totalPages;
            }
            
            // Header
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                "&6=== Active Bans (Page " + page + "/" + Math.max(1, totalPages) + ") ==="));
            
            if (bans.isEmpty()) {
                sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&aNo active bans found."));
                return true;
            }
            
            // Show bans for current page
            int offset = (page - 1) * BANS_PER_PAGE;
            int endIndex = Math.min(offset + BANS_PER_PAGE, bans.size());
            
            for (int i = offset; i < endIndex; i++) {
                BanInfo ban = bans.get(i);
                String expires = ban.expires != null ? dateFormat.format(ban.expires) : "Never";
                // The IP is appended in brackets only when the column holds a non-empty value.
                String ip = ban.ip != null && !ban.ip.isEmpty() ? " [" + ban.ip + "]" : "";
                
                sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                    "&c" + ban.player + " &7- " + ban.reason + " &7- By: " + ban.banner + " &7- Expires: " + expires + ip));
            }
            
            if (totalPages > 1) {
                sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                    "&7Use /banlist <page> to view other pages"));
            }
            
        } catch (SQLException e) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cDatabase error occurred!"));
            e.printStackTrace();
        }
        
        return true;
    }
    
    private List<BanInfo> getActiveBans() throws SQLException {
        List<BanInfo> bans = new ArrayList<>();
        // Every active ban is loaded on each call and paged in memory rather than with LIMIT and
        // OFFSET.
        String query = "SELECT player, reason, banner, expires, ip FROM vanguard_bans WHERE expires IS NULL OR expires > datetime('now') ORDER BY created_at DESC";
        
        // The statement and result set close together when the loop ends or throws; the connection
        // is left to the database manager.
        try (PreparedStatement ps = plugin.getDatabaseManager().getConnection().prepareStatement(query);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                BanInfo ban = new BanInfo();
                ban.player = rs.getString("player");
                ban.reason = rs.getString("reason");
                ban.banner = rs.getString("banner");
                ban.expires = rs.getTimestamp("expires");
                ban.ip = rs.getString("ip");
                bans.add(ban);
            }
        }
        
        return bans;
    }
    
    /**
     * Holder for one row. Its fields mirror the selected columns, and expires is null for
     * permanent bans.
     */
    private static class BanInfo {
        String player;
        String reason;
        String banner;
        Timestamp expires;
        String ip;
    }
}
