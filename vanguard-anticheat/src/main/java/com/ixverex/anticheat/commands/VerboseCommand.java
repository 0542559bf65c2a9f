/*
 * Lets a player toggle their own verbose flag, which is stored per player name in the verbose
 * settings table. It also provides sendVerbose, which sends a message to every online player whose
 * flag is on. The command reads the current flag, writes its opposite and confirms. sendVerbose
 * reaches the plugin through its static instance, so callers need no reference to this executor.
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

public class VerboseCommand implements CommandExecutor {
    
    private final VanguardAnticheat plugin;
    
    public VerboseCommand(VanguardAnticheat plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Only players can use the command, because the flag is keyed by the sender's player name.
        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cThis command can only be used by players!"));
            return true;
        }
        
        Player player = (Player) sender;
        
        if (!player.hasPermission("vanguard.verbose")) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                plugin.getConfig().getString("messages.no-permission")));
            return true;
        }
        
        try {
            // A player with no row reads as off, so their first use turns verbose on.
            boolean currentVerbose = getVerboseMode(player.getName());
            boolean newVerbose = !currentVerbose;
            
            setVerboseMode(player.getName(), newVerbose);
            
            String status = newVerbose ? "&aenabled" : "&cdisabled";
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                "&7Verbose mode has been " + status + "&7."));
            
            if (newVerbose) {
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                    "&7You will now receive detailed anticheat messages."));
            } else {
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                    "&7Verbose mode disabled. You will receive normal anticheat messages."));
            }
            
        } catch (SQLException e) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cDatabase error occurred!"));
            e.printStackTrace();
        }
        
        return true;
    }
    
    /**
     * Sends a detailed anticheat message to every online player whose stored verbose flag is on.
     * A database error is printed and the message is dropped.
     */
    public static void sendVerbose(String message) {
        VanguardAnticheat plugin = VanguardAnticheat.getInstance();
        // Returns without sending anything when either the plugin instance or its database manager
        // is null.
        if (plugin == null || plugin.getDatabaseManager() == null) return;
        
        String query = "SELECT player FROM " + plugin.getDatabaseManager().getVerboseSettingsTable() + 
                      " WHERE verbose = 1";
        // The prefix is colour-translated but the message is appended as it stands, so ampersand
        // codes inside message are not converted.
        String prefix = plugin.getConfig().getString("messages.prefix");
        
        try (PreparedStatement ps = plugin.getDatabaseManager().getConnection().prepareStatement(query);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                // getPlayerExact needs the stored name to match exactly, and rows for players who
                // are not online are skipped.
                Player player = Bukkit.getPlayerExact(rs.getString("player"));
                if (player != null) {
                    player.sendMessage(ChatColor.translateAlternateColorCodes('&', prefix) + message);
                }
            }
        } catch (SQLException e) {
            System.err.println("Failed to send verbose message: " + e.getMessage());
        }
    }
    
    private boolean getVerboseMode(String playerName) throws SQLException {
        String query = "SELECT verbose FROM " + plugin.getDatabaseManager().getVerboseSettingsTable() + 
                      " WHERE player = ?";
        
        try (PreparedStatement ps = plugin.getDatabaseManager().getConnection().prepareStatement(query)) {
            ps.setString(1, playerName);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getBoolean("verbose");
                }
            }
        }
        
        // Reached only when no row exists for the name.
        return false; // Default is false
    }
    
    private void setVerboseMode(String playerName, boolean verbose) throws SQLException {
        // Replaces the player's row and stamps updated_at on every toggle.
        String upsertQuery = "INSERT OR REPLACE INTO " + plugin.getDatabaseManager().getVerboseSettingsTable() + 
                           " (player, verbose, updated_at) VALUES (?, ?, CURRENT_TIMESTAMP)";
        
        try (PreparedStatement ps = plugin.getDatabaseManager().getConnection().prepareStatement(upsertQuery)) {
            ps.setString(1, playerName);
            ps.setBoolean(2, verbose);
            ps.executeUpdate();
        }
    }
}
