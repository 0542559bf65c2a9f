/*
 * Toggles a lockdown flag stored per server scope in the lockdown table and acts on the change.
 * onCommand parses an optional server:<scope> token and a reason, reads whether an enabled row
 * exists for that scope, then writes the opposite state through setLockdown before announcing it.
 * Turning lockdown on also kicks every online player who holds neither the lockdown nor the bypass
 * permission; turning it off kicks no one. The read and the write are separate statements, so the
 * toggle follows the stored state as it was at the moment of the read.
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

public class LockdownCommand implements CommandExecutor {
    
    private final VanguardAnticheat plugin;
    
    public LockdownCommand(VanguardAnticheat plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!sender.hasPermission("vanguard.lockdown")) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                plugin.getConfig().getString("messages.no-permission")));
            return true;
        }
        
        // With no arguments these defaults apply: scope * and a stock reason.
        String reason = "Server lockdown activated";
        String serverScope = "*";
        
        if (args.length > 0) {
            // substring(7) drops the seven characters of the server: prefix, so "server:lobby
            // grief raid" gives scope lobby and reason "grief raid". With only the scope token,
            // the default reason stays.
            if (args[0].startsWith("server:")) {
                serverScope = args[0].substring(7);
                if (args.length > 1) {
                    StringBuilder reasonBuilder = new StringBuilder();
                    for (int i = 1; i < args.length; i++) {
                        reasonBuilder.append(args[i]).append(" ");
                    }
                    reason = reasonBuilder.toString().trim();
                }
            } else {
                // When the first argument is not a scope token, every argument joins the reason
                // except any later server: token, which is dropped without changing the scope; for
                // example, "grief server:lobby raid" leaves scope * and reason "grief raid".
                StringBuilder reasonBuilder = new StringBuilder();
                for (String arg : args) {
                    if (!arg.startsWith("server:")) {
                        reasonBuilder.append(arg).append(" ");
                    }
                }
                reason = reasonBuilder.toString().trim();
            }
        }
        
        try {
            // The state read here decides both the new state and every message below, so it is
            // read once and reused instead of being read again after the write.
            boolean currentlyLocked = isLockdownActive(serverScope);
            
            // Toggle lockdown
            setLockdown(!currentlyLocked, reason, sender.getName(), serverScope);
            
            String status = !currentlyLocked ? "&cenabled" : "&adisabled";
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                "&aLockdown has been " + status + " for server scope: " + serverScope));
            
            // Activation is announced to everyone, deactivation only to staff
            String broadcastMessage = !currentlyLocked ? 
                "&c[LOCKDOWN] Server lockdown activated by " + sender.getName() + ": " + reason :
                "&a[LOCKDOWN] Server lockdown deactivated by " + sender.getName();
            
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.hasPermission("vanguard.lockdown") || !currentlyLocked) {
                    player.sendMessage(ChatColor.translateAlternateColorCodes('&', broadcastMessage));
                }
            }
            
            // If enabling lockdown, kick non-staff players
            if (!currentlyLocked) {
                int kickedCount = 0;
                // Kicks apply to players on this server whatever scope was given. This loop runs
                // after the broadcast, so kicked players have already received the activation
                // message.
                for (Player player : Bukkit.getOnlinePlayers()) {
                    if (!player.hasPermission("vanguard.lockdown.bypass") && 
                        !player.hasPermission("vanguard.lockdown")) {
                        player.kickPlayer(ChatColor.translateAlternateColorCodes('&', 
                            "&cServer is under lockdown!\n&7Reason: " + reason));
                        kickedCount++;
                    }
                }
                
                if (kickedCount > 0) {
                    sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                        "&aKicked " + kickedCount + " players without bypass permission"));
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
     * Returns true when at least one enabled row exists for the exact scope string; scope *
     * matches only rows stored as *, not rows for other scopes.
     */
    private boolean isLockdownActive(String serverScope) throws SQLException {
        String query = "SELECT enabled FROM " + plugin.getDatabaseManager().getLockdownTable() + 
                      " WHERE enabled = 1 AND server_scope = ? LIMIT 1";
        try (PreparedStatement ps = plugin.getDatabaseManager().getConnection().prepareStatement(query)) {
            ps.setString(1, serverScope);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }
    
    private void setLockdown(boolean enabled, String reason, String activator, String serverScope) throws SQLException {
        if (enabled) {
            // INSERT OR REPLACE is SQLite syntax. The subquery fetches the id of an existing row
            // for this scope so the replacement lands on that row; with no such row the id given
            // is NULL. Parameter 1 feeds the subquery and parameter 4 the server_scope column,
            // which is why the scope is bound twice.
            String upsertQuery = "INSERT OR REPLACE INTO " + plugin.getDatabaseManager().getLockdownTable() + 
                               " (id, enabled, reason, activator, server_scope) VALUES ((SELECT id FROM " + 
                               plugin.getDatabaseManager().getLockdownTable() + 
                               " WHERE server_scope = ?), 1, ?, ?, ?)";
            try (PreparedStatement ps = plugin.getDatabaseManager().getConnection().prepareStatement(upsertQuery)) {
                ps.setString(1, serverScope);
                ps.setString(2, reason);
                ps.setString(3, activator);
                ps.setString(4, serverScope);
                ps.executeUpdate();
            }
        } else {
            // Disabling only clears the flag and leaves reason and activator in place; a scope
            // with no row updates zero rows without raising an error.
            String updateQuery = "UPDATE " + plugin.getDatabaseManager().getLockdownTable() + 
                               " SET enabled = 0 WHERE server_scope = ?";
            try (PreparedStatement ps = plugin.getDatabaseManager().getConnection().prepareStatement(updateQuery)) {
                ps.setString(1, serverScope);
                ps.executeUpdate();
            }
        }
    }
}
