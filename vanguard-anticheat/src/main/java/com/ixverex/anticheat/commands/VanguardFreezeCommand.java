/*
 * Toggles a stored frozen flag for an online player and cancels that player's movement while the
 * flag is set. The command reads the current flag, writes its opposite, then tells the sender, the
 * target and other online holders of the freeze permission. The move listener queries the freeze
 * table on every move event, so the table, not a field here, holds the state. A database error in
 * the listener lets the move go through.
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
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;

public class VanguardFreezeCommand implements CommandExecutor, Listener {
    
    private final VanguardAnticheat plugin;
    
    public VanguardFreezeCommand(VanguardAnticheat plugin) {
        this.plugin = plugin;
        // Because registration happens in the constructor, every instance created, including ones
        // built by other commands, becomes a move listener.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!sender.hasPermission("vanguard.freeze")) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                plugin.getConfig().getString("messages.no-permission")));
            return true;
        }
        
        if (args.length < 1) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cUsage: /vanguard freeze <player>"));
            return true;
        }
        
        String playerName = args[0];
        Player target = Bukkit.getPlayer(playerName);
        
        if (target == null) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cPlayer not found!"));
            return true;
        }
        
        try {
            // Both the read and the write use the name the server returns, not the typed argument,
            // so the stored key matches what onPlayerMove later queries.
            boolean currentlyFrozen = isPlayerFrozen(target.getName());
            // An unfreeze writes a row with frozen set to false and records who changed it, rather
            // than deleting the row.
            setPlayerFrozen(target.getName(), !currentlyFrozen, sender.getName());
            
            String status = !currentlyFrozen ? "&cfrozen" : "&aunfrozen";
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                "&aPlayer " + target.getName() + " has been " + status + "&a."));
            
            // The messages are keyed on the old state: currentlyFrozen true means the player has
            // just been unfrozen.
            String targetMessage = currentlyFrozen ? 
                "&aYou have been unfrozen!" : 
                "&cYou have been frozen by " + sender.getName() + "!";
            
            target.sendMessage(ChatColor.translateAlternateColorCodes('&', targetMessage));
            
            // Alert other staff members
            String broadcastMessage = "&e" + sender.getName() + " " + 
                (currentlyFrozen ? "unfroze" : "froze") + " " + target.getName();
            for (Player player : Bukkit.getOnlinePlayers()) {
                // The sender is skipped because they already received the confirmation line above.
                if (player.hasPermission("vanguard.freeze") && !player.equals(sender)) {
                    player.sendMessage(ChatColor.translateAlternateColorCodes('&', broadcastMessage));
                }
            }
            
        } catch (SQLException e) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cDatabase error occurred!"));
            e.printStackTrace();
        }
        
        return true;
    }
    
    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        
        try {
            if (isPlayerFrozen(player.getName())) {
                // Cancelling a move event puts the player back at the move's start, and head turns
                // also arrive as move events, so looking around is blocked too.
                event.setCancelled(true);
                
                // Send periodic freeze message
                if (System.currentTimeMillis() % 5000 < 100) { // Every 5 seconds roughly
                    player.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                        "&cYou are frozen and cannot move!"));
                }
            }
        } catch (SQLException e) {
            // Log error but don't block player movement
            plugin.getLogger().warning("Failed to check freeze status for " + player.getName());
        }
    }
    
    private boolean isPlayerFrozen(String playerName) throws SQLException {
        // A player counts as frozen only when a row exists with frozen equal to 1, so a missing
        // row and a stored false both read as not frozen.
        String query = "SELECT frozen FROM " + plugin.getDatabaseManager().getFreezeTable() + 
                      " WHERE player = ? AND frozen = 1";
        
        try (PreparedStatement ps = plugin.getDatabaseManager().getConnection().prepareStatement(query)) {
            ps.setString(1, playerName);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }
    
    private void setPlayerFrozen(String playerName, boolean frozen, String frozenBy) throws SQLException {
        // INSERT OR REPLACE swaps out an existing row when the player column carries a unique or
        // primary key, and frozen_at is reset on every toggle.
        String upsertQuery = "INSERT OR REPLACE INTO " + plugin.getDatabaseManager().getFreezeTable() + 
                           " (player, frozen, frozen_by, frozen_at) VALUES (?, ?, ?, CURRENT_TIMESTAMP)";
        
        try (PreparedStatement ps = plugin.getDatabaseManager().getConnection().prepareStatement(upsertQuery)) {
            ps.setString(1, playerName);
            ps.setBoolean(2, frozen);
            ps.setString(3, frozenBy);
            ps.executeUpdate();
        }
    }
}
