package com.ixverex.anticheat.commands;

import com.ixverex.anticheat.VanguardAnticheat;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Handles /ban-ip: bans the address of an online player, or a raw address, permanently and kicks
 * every online player on it. Unless -s was given, holders of the command's permission are told.
 * IPBanCommand runs the same for /ipban, with its own permission, usage and default reason.
 */
public class BanIPCommand implements CommandExecutor {
    private final VanguardAnticheat plugin;
    private final String permission;
    private final String usage;
    /**
     * Null when the command requires a reason.
     */
    private final String defaultReason;
    
    public BanIPCommand(VanguardAnticheat plugin) {
        this(plugin, "vanguard.banip", "&cUsage: /ban-ip [-s] <player> <reason> [server:*]", null);
    }
    
    protected BanIPCommand(VanguardAnticheat plugin, String permission, String usage, String defaultReason) {
        this.plugin = plugin;
        this.permission = permission;
        this.usage = usage;
        this.defaultReason = defaultReason;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!sender.hasPermission(permission)) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString("messages.no-permission")));
            return true;
        }
        
        if (args.length < 1) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', usage));
            return true;
        }
        
        // The order of /ban, with the player name or address and no duration: the remaining
        // words form the reason.
        BanCommand.Arguments parsed = new BanCommand.Arguments(args);
        boolean silent = parsed.silent;
        String serverScope = parsed.serverScope;
        String playerName = parsed.playerName;
        String reason = BanCommand.joinReason(parsed.rest, 0, defaultReason);
        
        // Without a default the reason is required, so "/ban-ip -s Steve" or "/ban-ip Steve
        // server:lobby" ends here.
        if (playerName == null || reason == null) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', usage));
            return true;
        }
        
        // Player names never hold '.' or ':', so such a word is taken as a raw IPv4 or IPv6
        // address. Otherwise the player must be online, because the IP is read from the live
        // connection.
        String ip;
        if (playerName.contains(".") || playerName.contains(":")) {
            ip = playerName;
        } else {
            Player target = Bukkit.getPlayer(playerName);
            if (target == null) {
                sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cPlayer not found!"));
                return true;
            }
            // The lookup also takes the start of a name, so the row keeps the player's full name.
            playerName = target.getName();
            ip = target.getAddress().getAddress().getHostAddress();
        }
        
        // Store ban in database. The player column gets the player's full name, or the raw address.
        try {
            String query = "INSERT INTO vanguard_bans (player, reason, banner, expires, ip, silent, server_scope) VALUES (?, ?, ?, ?, ?, ?, ?)";
            try (PreparedStatement ps = plugin.getDatabaseManager().getConnection().prepareStatement(query)) {
                ps.setString(1, playerName);
                ps.setString(2, reason);
                ps.setString(3, sender.getName());
                // IP bans are permanent, so the expiry is null
                ps.setTimestamp(4, null);
                ps.setString(5, ip);
                ps.setBoolean(6, silent);
                ps.setString(7, serverScope);
                
                ps.executeUpdate();
            }
        } catch (SQLException e) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cFailed to store ban in database!"));
            e.printStackTrace();
            return true;
        }
        
        // Kick every online player on that address. The list is copied first, since kicking
        // removes players from the live one.
        String banMessage = plugin.getConfig().getString("messages.banned")
            .replace("%reason%", reason)
            .replace("%expires%", "Never");
        for (Player player : new ArrayList<>(Bukkit.getOnlinePlayers())) {
            if (player.getAddress() != null && ip.equals(player.getAddress().getAddress().getHostAddress())) {
                player.kickPlayer(ChatColor.translateAlternateColorCodes('&', banMessage));
            }
        }
        
        // Send confirmation
        String confirmMessage = "&aSuccessfully IP-banned " + playerName + " for " + reason;
        if (silent) {
            confirmMessage += " &7(silently)";
        }
        
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', confirmMessage));
        
        // Broadcast if not silent
        if (!silent) {
            String broadcastMessage = "&c" + playerName + " has been IP-banned by " + sender.getName() + " for: " + reason;
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.hasPermission(permission)) {
                    player.sendMessage(ChatColor.translateAlternateColorCodes('&', broadcastMessage));
                }
            }
        }
        
        return true;
    }
}
