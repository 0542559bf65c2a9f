/*
 * Bans an online player by parsing the arguments, writing one row to vanguard_bans, kicking the
 * player and reporting the ban. Arguments splits off the -s flag, the name and a server: scope,
 * and joinReason builds the reason from the words left over. A target who is not online is refused
 * before anything is stored. A failed insert ends the command before the kick, so a player kicked
 * here always has a row.
 */
package com.ixverex.anticheat.commands;

import com.ixverex.anticheat.VanguardAnticheat;
import com.ixverex.anticheat.utils.DurationParser;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class BanCommand implements CommandExecutor {
    private final VanguardAnticheat plugin;
    
    public BanCommand(VanguardAnticheat plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!sender.hasPermission("vanguard.ban")) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString("messages.no-permission")));
            return true;
        }
        
        if (args.length < 1) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cUsage: /ban [-s] <player> [time] [reason] [server:*]"));
            return true;
        }
        
        // Parse arguments
        Arguments parsed = new Arguments(args);
        boolean silent = parsed.silent;
        String serverScope = parsed.serverScope;
        String playerName = parsed.playerName;
        String timeStr = null;
        // This default assumes there is no duration word; the reason is rebuilt from index 1 below
        // once the first word parses as a duration.
        String reason = joinReason(parsed.rest, 0, "Banned by administrator");
        
        // Parse duration if present
        if (parsed.rest.length > 0) {
            // A result of -1 means the word is not a duration. For '/ban Steve 1d x', if '1d'
            // parses, timeStr becomes '1d' and the reason becomes 'x'; otherwise the whole rest is
            // the reason and the ban is permanent.
            if (DurationParser.parseDuration(parsed.rest[0]) != -1) {
                timeStr = parsed.rest[0];
                reason = joinReason(parsed.rest, 1, "Banned by administrator");
            }
        }
        
        // Reached only when args held nothing but -s, since Arguments takes the next word as the
        // name whenever there is one.
        if (playerName == null) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cUsage: /ban [-s] <player> [time] [reason] [server:*]"));
            return true;
        }
        
        Player target = Bukkit.getPlayer(playerName);
        if (target == null) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cPlayer not found!"));
            return true;
        }
        // The lookup also takes the start of a name, so the row keeps the player's full name.
        playerName = target.getName();
        
        // Calculate ban duration in milliseconds
        long banDuration = 0;
        // banDuration stays 0 when no duration was given, and every later branch reads 0 as
        // permanent.
        if (timeStr != null) {
            banDuration = DurationParser.parseDuration(timeStr);
            if (banDuration == -1) {
                sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cInvalid duration format! Use: 1d, 2h, 30m, etc."));
                return true;
            }
        }
        
        // Store ban in database
        try {
            String query = "INSERT INTO vanguard_bans (player, reason, banner, expires, ip, silent, server_scope) VALUES (?, ?, ?, ?, ?, ?, ?)";
            // Only the statement is closed by this try; the connection belongs to the database
            // manager.
            try (PreparedStatement ps = plugin.getDatabaseManager().getConnection().prepareStatement(query)) {
                ps.setString(1, playerName);
                ps.setString(2, reason);
                ps.setString(3, sender.getName());
                
                if (banDuration > 0) {
                    // A NULL expires is what BanListCommand and CheckBanCommand treat as a
                    // permanent ban through their 'expires IS NULL' test.
                    ps.setTimestamp(4, new Timestamp(System.currentTimeMillis() + banDuration));
                } else {
                    ps.setTimestamp(4, null);
                }
                
                // The target's IP is stored with every ban and is shown by the list and check
                // commands when it is non-empty.
                ps.setString(5, target.getAddress().getAddress().getHostAddress());
                ps.setBoolean(6, silent);
                // This is '*' unless a server: word was given.
                ps.setString(7, serverScope);
                
                ps.executeUpdate();
            }
        } catch (SQLException e) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cFailed to store ban in database!"));
            e.printStackTrace();
            return true;
        }
        
        // Kick the player
        String banMessage = plugin.getConfig().getString("messages.banned")
            .replace("%reason%", reason)
            .replace("%expires%", banDuration == 0 ? "Never" : DurationParser.formatExpiration(System.currentTimeMillis() + banDuration));
        
        target.kickPlayer(ChatColor.translateAlternateColorCodes('&', banMessage));
        
        // Send confirmation
        String confirmMessage = "&aSuccessfully banned " + playerName + " for " + reason;
        if (banDuration > 0) {
            // Expiry is recomputed from the current time at each use, so the confirmation and the
            // broadcast can differ from the stored timestamp by a few milliseconds.
            confirmMessage += " (" + DurationParser.formatExpiration(System.currentTimeMillis() + banDuration) + ")";
        }
        if (silent) {
            confirmMessage += " &7(silently)";
        }
        
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', confirmMessage));
        
        // Broadcast if not silent
        if (!silent) {
            String broadcastMessage = "&c" + playerName + " has been banned by " + sender.getName() + " for: " + reason;
            if (banDuration > 0) {
                broadcastMessage += " (" + DurationParser.formatExpiration(System.currentTimeMillis() + banDuration) + ")";
            }
            
            // This is not a server-wide broadcast: only online players holding vanguard.ban see
            // it.
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.hasPermission("vanguard.ban")) {
                    player.sendMessage(ChatColor.translateAlternateColorCodes('&', broadcastMessage));
                }
            }
        }
        
        return true;
    }
    
    /**
     * Argument order of /ban, which /mute and /ban-ip follow too: an optional -s, then the player
     * name. A server:<scope> word may appear anywhere after the name. The remaining words, an
     * optional duration first, are left in rest.
     */
    static class Arguments {
        boolean silent = false;
        String serverScope = "*";
        String playerName = null;
        final String[] rest;
        
        Arguments(String[] args) {
            int index = 0;
            // -s is recognised only as the first word; anywhere else it is taken as the name or as
            // a reason word.
            if (args.length > index && args[index].equalsIgnoreCase("-s")) {
                silent = true;
                index++;
            }
            
            if (args.length > index) {
                playerName = args[index++];
            }
            
            // The words are copied into an ArrayList because a subList view of Arrays.asList
            // cannot shrink, and the loop below removes from it.
            List<String> words = new ArrayList<>(Arrays.asList(args).subList(index, args.length));
            for (int i = 0; i < words.size(); i++) {
                // Only the first server: word is taken and removed; a later one stays in rest and
                // becomes part of the reason. Example: ['Steve','1d','server:lobby','spam'] gives
                // scope 'lobby' and rest ['1d','spam'].
                if (words.get(i).startsWith("server:")) {
                    serverScope = words.remove(i).substring(7);
                    break;
                }
            }
            rest = words.toArray(new String[0]);
        }
    }
    
    /**
     * The words from the given one on, joined by spaces, or the default when they are missing or
     * blank.
     */
    static String joinReason(String[] words, int from, String defaultReason) {
        // A from index at or past the end gives the default, as with from 1 when rest holds one
        // word. trim sends words that are all blank to the default as well.
        String reason = from < words.length ? String.join(" ", Arrays.copyOfRange(words, from, words.length)).trim() : "";
        return reason.isEmpty() ? defaultReason : reason;
    }
}
