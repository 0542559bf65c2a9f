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
        
        // Parse arguments
        boolean silent = false;
        String serverScope = "*";
        String playerName = null;
        long muteDuration = 0;
        String reason = "Muted by administrator";
        
        // Same order as /ban: an optional -s, then the player name, an optional duration and the
        // reason. A server:<scope> word may appear anywhere after the name.
        int index = 0;
        if (args.length > index && args[index].equalsIgnoreCase("-s")) {
            silent = true;
            index++;
        }
        
        if (args.length > index) {
            playerName = args[index++];
        }
        
        // Parse server scope before duration
        for (int i = index; i < args.length; i++) {
            if (args[i].startsWith("server:")) {
                serverScope = args[i].substring(7);
                // Remove this argument and shift the rest
                String[] newArgs = new String[args.length - 1];
                System.arraycopy(args, 0, newArgs, 0, i);
                System.arraycopy(args, i + 1, newArgs, i, args.length - i - 1);
                args = newArgs;
                break;
            }
        }
        
        // Parse duration if present. -1 means the word is not a duration, so it becomes the first
        // word of the reason.
        if (args.length > index) {
            long parsed = DurationParser.parseDuration(args[index]);
            if (parsed != -1) {
                muteDuration = parsed;
                index++;
            }
        }
        
        // Build reason
        if (args.length > index) {
            StringBuilder reasonBuilder = new StringBuilder();
            for (int i = index; i < args.length; i++) {
                reasonBuilder.append(args[i]).append(" ");
            }
            reason = reasonBuilder.toString().trim();
            if (reason.isEmpty()) {
                reason = "Muted by administrator";
            }
        }
        
        // Still null only when the sole argument was "-s".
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
