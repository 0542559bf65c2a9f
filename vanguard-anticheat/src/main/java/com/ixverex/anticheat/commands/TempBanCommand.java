/*
 * Temporarily bans an online player. It reads an optional leading -s flag, a name, a duration,
 * optional reason words and an optional server:<scope> token. It then writes one row to
 * vanguard_bans, kicks the target and reports the ban. The row is inserted before the kick, so a
 * database failure returns early and leaves the player connected. Each expiry is recomputed from
 * the current time wherever it is used, so the stored timestamp and the printed expiries can
 * differ by a few milliseconds.
 */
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

public class TempBanCommand implements CommandExecutor {
    
    private final VanguardAnticheat plugin;
    
    public TempBanCommand(VanguardAnticheat plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!sender.hasPermission("vanguard.tempban")) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                plugin.getConfig().getString("messages.no-permission")));
            return true;
        }
        
        // Two arguments is the minimum. "-s Name" still passes this check, and the null check on
        // the duration further down catches it.
        if (args.length < 2) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                "&cUsage: /tempban [-s] <player> <time> [reason] [server:*]"));
            return true;
        }
        
        // Parse flags and arguments
        boolean silent = false;
        String serverScope = "*"; // Default to all servers
        String playerName = null;
        String durationStr = null;
        String reason = "Temporarily banned by administrator";
        // argIndex walks the fixed positions: flag, then name, then duration. Every word left
        // after those becomes the reason.
        int argIndex = 0;
        
        // Check for silent flag
        if (args.length > argIndex && args[argIndex].equalsIgnoreCase("-s")) {
            silent = true;
            argIndex++;
        }
        
        // Get player name
        if (args.length > argIndex) {
            playerName = args[argIndex++];
        }
        
        // Get duration
        if (args.length > argIndex) {
            durationStr = args[argIndex++];
        }
        
        // Check for server scope parameter
        for (int i = argIndex; i < args.length; i++) {
            // Only the first server: token after the duration is used. For example, "server:hub"
            // sets the scope to "hub", and a second such token stays in the reason text.
            if (args[i].startsWith("server:")) {
                serverScope = args[i].substring(7);
                
                // Remove the server scope parameter from remaining args
                String[] newArgs = new String[args.length - 1];
                // The two copies skip index i, so args shrinks by one and the reason loop never
                // sees the token. For example, "-s Bob 1d cheating server:hub" leaves [-s, Bob,
                // 1d, cheating], which gives the reason "cheating".
                System.arraycopy(args, 0, newArgs, 0, i);
                System.arraycopy(args, i + 1, newArgs, i, args.length - i - 1);
                args = newArgs;
                break;
            }
        }
        
        // Build reason
        if (args.length > argIndex) {
            StringBuilder reasonBuilder = new StringBuilder();
            for (int i = argIndex; i < args.length; i++) {
                reasonBuilder.append(args[i]).append(" ");
            }
            reason = reasonBuilder.toString().trim();
            // The default comes back when the leftover words are all blank strings.
            if (reason.isEmpty()) {
                reason = "Temporarily banned by administrator";
            }
        }
        
        if (playerName == null || durationStr == null) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                "&cUsage: /tempban [-s] <player> <time> [reason] [server:*]"));
            return true;
        }
        
        Player target = Bukkit.getPlayer(playerName);
        if (target == null) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cPlayer not found!"));
            return true;
        }
        // The lookup also takes the start of a name, so the row keeps the player's full name.
        playerName = target.getName();
        
        // Parse time duration
        long banDuration = DurationParser.parseDuration(durationStr);
        // A result of zero or less is treated as unreadable. Because this check comes after the
        // player lookup, an offline name is reported before a bad duration.
        if (banDuration <= 0) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                "&cInvalid duration format! Use: 1d, 2h, 30m, etc."));
            return true;
        }
        
        // Store in database
        try {
            String insertQuery = "INSERT INTO vanguard_bans (player, reason, banner, expires, ip, silent, server_scope) VALUES (?, ?, ?, ?, ?, ?, ?)";
            try (PreparedStatement ps = plugin.getDatabaseManager().getConnection().prepareStatement(insertQuery)) {
                ps.setString(1, playerName);
                ps.setString(2, reason);
                ps.setString(3, sender.getName());
                // banDuration is added to currentTimeMillis, so it is taken as milliseconds, and
                // the expiry is stored as an absolute moment.
                ps.setTimestamp(4, new Timestamp(System.currentTimeMillis() + banDuration));
                // The address is read from the live connection, which is one reason the target has
                // to be online.
                ps.setString(5, target.getAddress().getAddress().getHostAddress());
                ps.setBoolean(6, silent);
                ps.setString(7, serverScope);
                ps.executeUpdate();
            }
        } catch (SQLException e) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cFailed to store ban in database!"));
            e.printStackTrace();
            return true;
        }
        
        // Send ban message to player
        String banMessage = plugin.getConfig().getString("messages.banned")
                .replace("%reason%", reason)
                .replace("%expires%", DurationParser.formatExpiration(System.currentTimeMillis() + banDuration));
        
        // The kick runs only after a successful insert, because a failed insert has already
        // returned.
        target.kickPlayer(ChatColor.translateAlternateColorCodes('&', banMessage));
        
        // Send response to command sender
        String successMessage = "&aSuccessfully temp-banned " + playerName + " for " + reason;
        successMessage += " (" + DurationParser.formatExpiration(System.currentTimeMillis() + banDuration) + ")";
        if (silent) {
            successMessage += " &7(silently)";
        }
        
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', successMessage));
        
        // Broadcast if not silent
        if (!silent) {
            // Any player holding vanguard.tempban gets this broadcast, including a sender who is
            // such a player, so they see both lines.
            String broadcastMessage = "&c" + playerName + " has been temp-banned by " + sender.getName() + " for: " + reason;
            broadcastMessage += " (" + DurationParser.formatExpiration(System.currentTimeMillis() + banDuration) + ")";
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.hasPermission("vanguard.tempban")) {
                    player.sendMessage(ChatColor.translateAlternateColorCodes('&', broadcastMessage));
                }
            }
        }
        
        return true;
    }
}
