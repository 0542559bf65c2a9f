/*
 * Looks up which player names share an IP address, using either an IP given with -ip or one
 * resolved from a player name. A player name resolves to the live connection address when that
 * player is online, and otherwise to the newest IP stored for them in the IP history table. Both
 * paths then query that table for every distinct player recorded on the IP and print the names
 * with an online or offline tag each. Any SQLException from either query is caught once in
 * onCommand and reported to the sender.
 */
package com.ixverex.anticheat.commands;

import com.ixverex.anticheat.VanguardAnticheat;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class DupeIPCommand implements CommandExecutor {
    
    private final VanguardAnticheat plugin;
    
    public DupeIPCommand(VanguardAnticheat plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!sender.hasPermission("vanguard.dupeip")) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                plugin.getConfig().getString("messages.no-permission")));
            return true;
        }
        
        if (args.length == 0) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                "&cUsage: /dupeip <player> or /dupeip -ip <ip>"));
            return true;
        }
        
        String targetIP = null;
        String targetPlayer = null;
        
        // The -ip flag is honored only when a value follows it, so a bare "/dupeip -ip" falls to
        // the else branch and looks up a player literally named -ip.
        if (args.length >= 2 && args[0].equalsIgnoreCase("-ip")) {
            targetIP = args[1];
        } else {
            targetPlayer = args[0];
        }
        
        try {
            if (targetIP != null) {
                // Search by IP directly
                List<String> players = getPlayersWithIP(targetIP);
                displayDupeIPResults(sender, targetIP, players);
            } else {
                // Search by player name, exactly, so an online player whose name only starts with
                // it is not taken instead
                Player target = Bukkit.getPlayerExact(targetPlayer);
                if (target != null) {
                    // The online path takes the address of the current connection rather than a
                    // stored history row.
                    targetIP = target.getAddress().getAddress().getHostAddress();
                    List<String> players = getPlayersWithIP(targetIP);
                    displayDupeIPResults(sender, targetIP, players);
                } else {
                    // Try to get last IP from database
                    List<String> ips = getPlayerIPs(targetPlayer);
                    // getPlayerIPs orders by last_seen descending and returns up to five rows, so
                    // index 0 is the latest and the rest go unused here.
                    if (!ips.isEmpty()) {
                        targetIP = ips.get(0); // Get the most recent IP
                        List<String> players = getPlayersWithIP(targetIP);
                        displayDupeIPResults(sender, targetIP, players);
                    } else {
                        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                            "&cPlayer not found in database!"));
                    }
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
     * Returns each player name stored against the exact IP string once, because of DISTINCT. The
     * table name comes from the database manager while the IP is bound as a parameter. The list
     * includes the looked-up player, so a lone account yields a count of one.
     */
    private List<String> getPlayersWithIP(String ip) throws SQLException {
        List<String> players = new ArrayList<>();
        String query = "SELECT DISTINCT player FROM " + plugin.getDatabaseManager().getIPHistoryTable() + 
                      " WHERE ip = ? ORDER BY last_seen DESC";
        try (PreparedStatement ps = plugin.getDatabaseManager().getConnection().prepareStatement(query)) {
            ps.setString(1, ip);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    players.add(rs.getString("player"));
                }
            }
        }
        return players;
    }
    
    /**
     * Fetches at most five IP rows for the exact player name, newest last_seen first; an empty
     * list means the name has no history rows.
     */
    private List<String> getPlayerIPs(String playerName) throws SQLException {
        List<String> ips = new ArrayList<>();
        String query = "SELECT ip FROM " + plugin.getDatabaseManager().getIPHistoryTable() + 
                      " WHERE player = ? ORDER BY last_seen DESC LIMIT 5";
        try (PreparedStatement ps = plugin.getDatabaseManager().getConnection().prepareStatement(query)) {
            ps.setString(1, playerName);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    ips.add(rs.getString("ip"));
                }
            }
        }
        return ips;
    }
    
    /**
     * Prints a header with the IP and the list size, then one line per name. Online status comes
     * from an exact-name lookup on this server, so any name not connected here shows as offline.
     */
    private void displayDupeIPResults(CommandSender sender, String ip, List<String> players) {
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
            "&6=== Duplicate IP Check ==="));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
            "&eIP: &f" + ip));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
            "&ePlayers with this IP: &f" + players.size()));
        
        if (players.isEmpty()) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                "&cNo players found with this IP."));
        } else {
            for (String player : players) {
                Player onlinePlayer = Bukkit.getPlayerExact(player);
                String status = onlinePlayer != null ? "&a[ONLINE]" : "&c[OFFLINE]";
                sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                    "&f- " + player + " " + status));
            }
        }
    }
}
