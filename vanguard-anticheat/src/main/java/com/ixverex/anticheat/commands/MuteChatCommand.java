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
 * Toggles the chat mute of one server scope, kept in the chat settings table with the scope in its
 * player column. Each run reads the stored state, flips it, then tells the sender and every online
 * player the new state.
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
     * True only when this scope's row has chat_muted = 1.
     */
    private boolean isChatMuted(String serverScope) throws SQLException {
        String query = "SELECT chat_muted FROM " + plugin.getDatabaseManager().getChatSettingsTable() + 
                      " WHERE player = ? AND chat_muted = 1 LIMIT 1";
        
        try (PreparedStatement ps = plugin.getDatabaseManager().getConnection().prepareStatement(query)) {
            ps.setString(1, serverScope);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }
    
    private void setChatMuted(boolean muted, String serverScope) throws SQLException {
        if (muted) {
            // Mute chat - insert record
            // The scope's row is replaced, as the player column is unique.
            String upsertQuery = "INSERT OR REPLACE INTO " + plugin.getDatabaseManager().getChatSettingsTable() + 
                               " (player, chat_muted) VALUES (?, 1)";
            
            try (PreparedStatement ps = plugin.getDatabaseManager().getConnection().prepareStatement(upsertQuery)) {
                ps.setString(1, serverScope);
                ps.executeUpdate();
            }
        } else {
            // Unmute chat - disable the record
            String updateQuery = "UPDATE " + plugin.getDatabaseManager().getChatSettingsTable() + 
                               " SET chat_muted = 0 WHERE player = ?";
            
            // Unmute keeps the scope's row and only clears its flag. The next mute replaces the row.
            try (PreparedStatement ps = plugin.getDatabaseManager().getConnection().prepareStatement(updateQuery)) {
                ps.setString(1, serverScope);
                ps.executeUpdate();
            }
        }
    }
}
