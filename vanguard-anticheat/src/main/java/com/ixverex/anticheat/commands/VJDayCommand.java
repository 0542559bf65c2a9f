/*
 * Keeps a database-backed "Judgement Day" list of player names and acts on it through four
 * subcommands: add, execute, list and clear. onCommand checks the permission and dispatches on the
 * lowercased first argument. Every handler returns true, so Bukkit never prints its own usage. The
 * private helpers at the end hold all SQL against the table named by the database manager. The
 * handlers call those helpers and turn any SQLException into one error message. A name is stored
 * as the online player's full name when added, and execute and list match stored names exactly
 * against online players.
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

public class VJDayCommand implements CommandExecutor {
    
    private final VanguardAnticheat plugin;
    
    public VJDayCommand(VanguardAnticheat plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!sender.hasPermission("vanguard.vjday")) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                plugin.getConfig().getString("messages.no-permission")));
            return true;
        }
        
        if (args.length < 1) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cUsage: /vjday <add|execute|list|clear> [player]"));
            return true;
        }
        
        // Lowercasing makes "ADD" and "Add" pick the same branch.
        String subCommand = args[0].toLowerCase();
        
        switch (subCommand) {
            case "add":
                // Only add needs a second argument. Words after it are ignored, as are extra words
                // for the other subcommands.
                if (args.length < 2) {
                    sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cUsage: /vjday add <player>"));
                    return true;
                }
                return handleAdd(sender, args[1]);
                
            case "execute":
                return handleExecute(sender);
                
            case "list":
                return handleList(sender);
                
            case "clear":
                return handleClear(sender);
                
            default:
                sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cUnknown subcommand. Use /vjday <add|execute|list|clear>"));
                return true;
        }
    }
    
    private boolean handleAdd(CommandSender sender, String playerName) {
        // Only online players resolve here, so an offline player cannot be added. The resolved
        // full name is what gets checked and stored.
        Player target = Bukkit.getPlayer(playerName);
        if (target == null) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cPlayer not found!"));
            return true;
        }
        
        try {
            // Check if player is already in judgement day
            if (isPlayerInJudgementDay(target.getName())) {
                sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cPlayer " + target.getName() + " is already in Judgement Day!"));
                return true;
            }
            
            // Add player to judgement day
            addPlayerToJudgementDay(target.getName(), sender.getName());
            
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                "&aAdded " + target.getName() + " to Judgement Day!"));
            
            // Notify the target player
            target.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                "&cYou have been added to Judgement Day by " + sender.getName() + "!"));
            
            // Broadcast to admins
            for (Player player : Bukkit.getOnlinePlayers()) {
                // The sender is skipped because they already received the confirmation above.
                if (player.hasPermission("vanguard.vjday") && !player.equals(sender)) {
                    player.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                        "&e" + sender.getName() + " added " + target.getName() + " to Judgement Day"));
                }
            }
            
        } catch (SQLException e) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cDatabase error occurred!"));
            e.printStackTrace();
        }
        
        return true;
    }
    
    private boolean handleExecute(CommandSender sender) {
        try {
            // Get all players in judgement day
            List<String> judgementDayPlayers = getJudgementDayPlayers();
            
            if (judgementDayPlayers.isEmpty()) {
                sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cNo players in Judgement Day!"));
                return true;
            }
            
            int executedCount = 0;
            
            // Kick all players in judgement day
            for (String playerName : judgementDayPlayers) {
                // An exact match is used here because add stores full names.
                Player target = Bukkit.getPlayerExact(playerName);
                // Offline entries are skipped and not counted. For example, three listed names
                // with one of them online give an executedCount of 1.
                if (target != null) {
                    // Kick the player with ban message
                    target.kickPlayer(ChatColor.translateAlternateColorCodes('&', 
                        "&cJudgement Day has been executed!\n&7You have been banned for suspicious activity."));
                    executedCount++;
                }
            }
            
            // Clear the judgement day list
            clearJudgementDay();
            
            // clearJudgementDay has already deleted every row, offline names included. After
            // execute the list is therefore empty, whether or not each player was kicked.
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                "&aJudgement Day executed! " + executedCount + " players were banned."));
            
            // Broadcast to admins
            String broadcastMessage = "&c[Judgement Day] " + sender.getName() + " executed Judgement Day! " + 
                                    executedCount + " players were banned.";
            // Unlike add and clear, this broadcast does not skip the sender, so a player sender
            // sees both lines.
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.hasPermission("vanguard.vjday")) {
                    player.sendMessage(ChatColor.translateAlternateColorCodes('&', broadcastMessage));
                }
            }
            
        } catch (SQLException e) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cDatabase error occurred!"));
            e.printStackTrace();
        }
        
        return true;
    }
    
    private boolean handleList(CommandSender sender) {
        try {
            List<String> judgementDayPlayers = getJudgementDayPlayers();
            
            // The header is sent even when the list turns out to be empty.
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&6=== Judgement Day List ==="));
            
            if (judgementDayPlayers.isEmpty()) {
                sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&aNo players in Judgement Day."));
            } else {
                for (String playerName : judgementDayPlayers) {
                    Player player = Bukkit.getPlayerExact(playerName);
                    // The status only reflects whether an exactly named player is connected right
                    // now.
                    String status = player != null ? "&a[ONLINE]" : "&c[OFFLINE]";
                    sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                        "&f- " + playerName + " " + status));
                }
                sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                    "&7Total: &f" + judgementDayPlayers.size() + " &7players"));
            }
            
        } catch (SQLException e) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cDatabase error occurred!"));
            e.printStackTrace();
        }
        
        return true;
    }
    
    private boolean handleClear(CommandSender sender) {
        try {
            int clearedCount = clearJudgementDay();
            
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                "&aCleared " + clearedCount + " players from Judgement Day."));
            
            // Broadcast to admins
            if (clearedCount > 0) {
                String broadcastMessage = "&e" + sender.getName() + " cleared Judgement Day list";
                for (Player player : Bukkit.getOnlinePlayers()) {
                    if (player.hasPermission("vanguard.vjday") && !player.equals(sender)) {
                        player.sendMessage(ChatColor.translateAlternateColorCodes('&', broadcastMessage));
                    }
                }
            }
            
        } catch (SQLException e) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cDatabase error occurred!"));
            e.printStackTrace();
        }
        
        return true;
    }
    
    // Database helper methods
    private boolean isPlayerInJudgementDay(String playerName) throws SQLException {
        // Any matching row counts; the selected id value itself is never read.
        String query = "SELECT id FROM " + plugin.getDatabaseManager().getJudgementDayTable() + " WHERE player = ?";
        try (PreparedStatement ps = plugin.getDatabaseManager().getConnection().prepareStatement(query)) {
            ps.setString(1, playerName);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }
    
    private void addPlayerToJudgementDay(String playerName, String addedBy) throws SQLException {
        // Only player and added_by are set. added_at, which orders the list below, takes its value
        // from the table's own definition.
        String insertQuery = "INSERT INTO " + plugin.getDatabaseManager().getJudgementDayTable() + " (player, added_by) VALUES (?, ?)";
        try (PreparedStatement ps = plugin.getDatabaseManager().getConnection().prepareStatement(insertQuery)) {
            ps.setString(1, playerName);
            ps.setString(2, addedBy);
            ps.executeUpdate();
        }
    }
    
    private List<String> getJudgementDayPlayers() throws SQLException {
        List<String> players = new ArrayList<>();
        String query = "SELECT player FROM " + plugin.getDatabaseManager().getJudgementDayTable() + " ORDER BY added_at ASC";
        try (PreparedStatement ps = plugin.getDatabaseManager().getConnection().prepareStatement(query);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                players.add(rs.getString("player"));
            }
        }
        return players;
    }
    
    private int clearJudgementDay() throws SQLException {
        // With no WHERE clause every row is deleted. executeUpdate's row count becomes the number
        // that execute ignores and clear reports.
        String query = "DELETE FROM " + plugin.getDatabaseManager().getJudgementDayTable();
        try (PreparedStatement ps = plugin.getDatabaseManager().getConnection().prepareStatement(query)) {
            return ps.executeUpdate();
        }
    }
}
