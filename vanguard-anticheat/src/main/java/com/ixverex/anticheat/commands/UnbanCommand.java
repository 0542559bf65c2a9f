package com.ixverex.anticheat.commands;

import com.ixverex.anticheat.VanguardAnticheat;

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
 * Handles /unban: ends every active ban stored under the given name by setting its expiry to now.
 * The rows are kept, so /history still shows them. The player does not need to be online.
 * UnmuteCommand runs the same for /unmute on the mutes table.
 */
public class UnbanCommand implements CommandExecutor {
    private final VanguardAnticheat plugin;
    private final String table;
    private final String commandName;
    /**
     * The state the command ends, as in "is not banned".
     */
    private final String state;
    
    public UnbanCommand(VanguardAnticheat plugin) {
        this(plugin, "vanguard_bans", "unban", "banned");
    }
    
    protected UnbanCommand(VanguardAnticheat plugin, String table, String commandName, String state) {
        this.plugin = plugin;
        this.table = table;
        this.commandName = commandName;
        this.state = state;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!sender.hasPermission("vanguard." + commandName)) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString("messages.no-permission")));
            return true;
        }
        
        if (args.length < 1) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cUsage: /" + commandName + " <player>"));
            return true;
        }
        
        // For /unban a raw address also works, since /ipban and /ban-ip store it in the player column.
        String playerName = args[0];
        
        try {
            // Active means a null or future expiry. The new expiry is CURRENT_TIMESTAMP, in whole
            // seconds, so the queries that compare with datetime('now') read it as ended at once.
            String query = "UPDATE " + table + " SET expires = CURRENT_TIMESTAMP WHERE player = ? AND (expires IS NULL OR expires > ?)";
            try (PreparedStatement ps = plugin.getDatabaseManager().getConnection().prepareStatement(query)) {
                ps.setString(1, playerName);
                ps.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
                
                if (ps.executeUpdate() == 0) {
                    sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&c" + playerName + " is not " + state + "!"));
                    return true;
                }
            }
        } catch (SQLException e) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cDatabase error occurred!"));
            e.printStackTrace();
            return true;
        }
        
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&aSuccessfully un" + state + " " + playerName));
        
        // Tell holders of the command's permission
        String broadcastMessage = "&a" + playerName + " has been un" + state + " by " + sender.getName();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.hasPermission("vanguard." + commandName)) {
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', broadcastMessage));
            }
        }
        
        return true;
    }
}
