package com.ixverex.anticheat.commands;

import com.ixverex.anticheat.VanguardAnticheat;
import com.ixverex.anticheat.utils.DurationParser;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Records a mute for an online player and tells them. Unless -s was given, it also announces the
 * mute to holders of vanguard.mute.
 */
public class MuteCommand implements CommandExecutor {
    private final VanguardAnticheat plugin;
    
    public MuteCommand(VanguardAnticheat plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!sender.hasPermission("vanguard.mute")) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString("messages.no-permission")));
            return true;
        }
        
        if (args.length < 1) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cUsage: /mute [-s] <player> [time] [reason] [server:*]"));
            return true;
        }
        
        // Same order as /ban
        BanCommand.Arguments parsed = new BanCommand.Arguments(args);
        boolean silent = parsed.silent;
        String serverScope = parsed.serverScope;
        String playerName = parsed.playerName;
        long muteDuration = 0;
        String reason = BanCommand.joinReason(parsed.rest, 0, "Muted by administrator");
        
        // Parse duration if present. -1 means the word is not a duration, so it becomes the first
        // word of the reason.
        if (parsed.rest.length > 0) {
            long duration = DurationParser.parseDuration(parsed.rest[0]);
            if (duration != -1) {
                muteDuration = duration;
                reason = BanCommand.joinReason(parsed.rest, 1, "Muted by administrator");
            }
        }
        
        if (playerName == null) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cUsage: /mute [-s] <player> [time] [reason] [server:*]"));
            return true;
        }
        
        // The target must be online, because the IP is read from the live connection.
        Player target = Bukkit.getPlayer(playerName);
        if (target == null) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cPlayer not found!"));
            return true;
        }
        // The lookup also takes the start of a name, so the row keeps the player's full name.
        playerName = target.getName();
        
        // Store mute in database
        try {
            String query = "INSERT INTO vanguard_mutes (player, reason, muter, expires, ip, silent, server_scope) VALUES (?, ?, ?, ?, ?, ?, ?)";
            try (PreparedStatement ps = plugin.getDatabaseManager().getConnection().prepareStatement(query)) {
                ps.setString(1, playerName);
                ps.setString(2, reason);
                ps.setString(3, sender.getName());
                
                // A missing or zero duration stores a null expiry, which means permanent.
                if (muteDuration > 0) {
                    ps.setTimestamp(4, new Timestamp(System.currentTimeMillis() + muteDuration));
                } else {
                    ps.setTimestamp(4, null);
                }
                
                ps.setString(5, target.getAddress().getAddress().getHostAddress());
                ps.setBoolean(6, silent);
                ps.setString(7, serverScope);
                
                ps.executeUpdate();
            }
        } catch (SQLException e) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cFailed to store mute in database!"));
            e.printStackTrace();
            return true;
        }
        
        // Empty for a permanent mute
        String expires = muteDuration > 0 ? " (" + DurationParser.formatExpiration(System.currentTimeMillis() + muteDuration) + ")" : "";
        
        // Tell the player, even when silent
        target.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cYou have been muted by " + sender.getName() + " for: " + reason + expires));
        
        // Send confirmation
        String confirmMessage = "&aSuccessfully muted " + playerName + " for " + reason + expires;
        if (silent) {
            confirmMessage += " &7(silently)";
        }
        
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', confirmMessage));
        
        // Broadcast if not silent
        if (!silent) {
            String broadcastMessage = "&c" + playerName + " has been muted by " + sender.getName() + " for: " + reason + expires;
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.hasPermission("vanguard.mute")) {
                    player.sendMessage(ChatColor.translateAlternateColorCodes('&', broadcastMessage));
                }
            }
        }
        
        return true;
    }
}
