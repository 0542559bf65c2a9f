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

/**
 * Toggles one lockdown row. Each run reads the stored state, flips it, then tells the sender and
 * every online player the new state.
 */
public class MuteChatCommand implements CommandExecutor {
    private final VanguardAnticheat plugin;
    
    public MuteChatCommand(VanguardAnticheat plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!sender.hasPermission("vanguard.mutechat")) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                    plugin.getConfig().getString("messages.no-permission")));
            return true;
        }
        
        String serverScope = "*"; // Default to global scope
        // "server:" is 7 characters, so "server:lobby" gives scope "lobby" and a bare "server:"
        // gives an empty scope. Any other first argument keeps the global "*".
        if (args.length > 0 && args[0].startsWith("server:")) {
            serverScope = args[0].substring(7); // Remove "server:" prefix
        }
        
        try {
            // The message below depends on the state read here, before the write. It is not
            // re-read after the write.
            boolean currentlyMuted = isChatMuted(serverScope);
            setChatMuted(!currentlyMuted, serverScope);
            
            // The status reflects the state after the flip. For example, if chat was unmuted
            // before this run, it reports "muted".
            String status = !currentlyMuted ? "&cmuted" : "&aunmuted";
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                    "&aChat has been " + status + " for server scope: " + serverScope));
            
            // Broadcast to all players
            String broadcastMessage = currentlyMuted ? 
                    "&aChat has been unmuted by " + sender.getName() :
                    "&cChat has been muted by " + sender.getName();
            
            for (Player player : Bukkit.getOnlinePlayers()) {
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', broadcastMessage));
            }
            
        } catch (SQLException e) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cDatabase error occurred!"));
            e.printStackTrace();
        }
        
        return true;
    }
    
    /**
     * Returns true as soon as one row in the lockdown table has enabled = 1.
     */
    private boolean isChatMuted(String serverScope) throws SQLException {
        String query = "SELECT enabled FROM " + plugin.getDatabaseManager().getLockdownTable() + 
                      " WHERE enabled = 1 LIMIT 1";
        
        try (PreparedStatement ps = plugin.getDatabaseManager().getConnection().prepareStatement(query);
             ResultSet rs = ps.executeQuery()) {
            return rs.next();
        }
    }
    
    private void setChatMuted(boolean muted, String serverScope) throws SQLException {
        if (muted) {
            // Mute chat - insert record
            String upsertQuery = "INSERT OR REPLACE INTO " + plugin.getDatabaseManager().getLockdownTable() + 
                               " (id, enabled, reason, activator, server_scope) VALUES (1, 1, 'Chat muted', ?, ?)";
            
            try (PreparedStatement ps = plugin.getDatabaseManager().getConnection().prepareStatement(upsertQuery)) {
                // The activator is stored as "SYSTEM", not as the sender's name.
                ps.setString(1, "SYSTEM");
                ps.setString(2, serverScope);
                ps.executeUpdate();
            }
        } else {
            // Unmute chat - disable the record
            String deleteQuery = "UPDATE " + plugin.getDatabaseManager().getLockdownTable() + 
                               " SET enabled = 0 WHERE id = 1";
            
            // Unmute keeps row 1 and only clears its flag. The next mute replaces the whole row.
            try (PreparedStatement ps = plugin.getDatabaseManager().getConnection().prepareStatement(deleteQuery)) {
                ps.executeUpdate();
            }
        }
    }
}
