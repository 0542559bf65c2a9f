/*
 * Reports whether a player name has an active ban and, if so, its details. getBanInfo looks in
 * vanguard_bans for the newest row with that name whose expires is NULL or still in the future.
 * onCommand prints a fixed block of lines from that row or says the player is not banned. The name
 * is matched with = as typed, and BanCommand stores an online player's full name, so a shortened
 * name finds no row.
 */
package com.ixverex.anticheat.commands;

import com.ixverex.anticheat.VanguardAnticheat;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class CheckBanCommand implements CommandExecutor {
    private final VanguardAnticheat plugin;
    /**
     * Formats with seconds, unlike the ban list, in the server's default time zone.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    public CheckBanCommand(VanguardAnticheat plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!sender.hasPermission("vanguard.checkban")) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString("messages.no-permission")));
            return true;
        }
        
        if (args.length < 1) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cUsage: /checkban <player>"));
            return true;
        }
        
        // Only the first argument is used; any further words are ignored.
        String playerName = args[0];
        
        try {
            // A null result means no active row and is reported as not banned. An SQL error skips
            // the whole report, header included.
            BanInfo banInfo = getBanInfo(playerName);
            
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&6=== Ban Check for " + playerName + " ==="));
            
            if (banInfo == null) {
                sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&aPlayer is not banned."));
            } else {
                sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cPlayer is currently banned!"));
                sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&eReason: &f" + banInfo.reason));
                sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&eBanned by: &f" + banInfo.banner));
                sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&eBanned on: &f" + dateFormat.format(banInfo.created)));
                
                // A NULL expires is the permanent case, matching the null timestamp BanCommand
                // writes when no duration is given.
                if (banInfo.expires != null) {
                    sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&eExpires: &f" + dateFormat.format(banInfo.expires)));
                } else {
                    sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&eExpires: &fNever (Permanent)"));
                }
                
                if (banInfo.ip != null && !banInfo.ip.isEmpty()) {
                    sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&eIP Ban: &f" + banInfo.ip));
                }
            }
            
        } catch (SQLException e) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cDatabase error occurred!"));
            e.printStackTrace();
        }
        
        return true;
    }
    
    private BanInfo getBanInfo(String playerName) throws SQLException {
        // Newest first with LIMIT 1 picks the latest active ban when a name has several rows, so
        // older active rows are not shown.
        String query = "SELECT reason, banner, created_at, expires, ip FROM vanguard_bans WHERE player = ? AND (expires IS NULL OR expires > datetime('now')) ORDER BY created_at DESC LIMIT 1";
        
        // Returning from inside both try blocks still closes the result set and the statement.
        try (PreparedStatement ps = plugin.getDatabaseManager().getConnection().prepareStatement(query)) {
            ps.setString(1, playerName);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    BanInfo info = new BanInfo();
                    info.reason = rs.getString("reason");
                    info.banner = rs.getString("banner");
                    info.created = rs.getTimestamp("created_at");
                    info.expires = rs.getTimestamp("expires");
                    info.ip = rs.getString("ip");
                    return info;
                }
            }
        }
        
        return null;
    }
    
    /**
     * This holder is separate from BanListCommand's. It adds created and has no player field,
     * since the name is already known.
     */
    private static class BanInfo {
        String reason;
        String banner;
        Timestamp created;
        Timestamp expires;
        String ip;
    }
}
