/*
 * Handles a player command that flags the sender's account as premium in the vanguard_users table.
 * The sender must be a player who passes AuthManager.isLoggedIn and whose name is not already
 * premium; only then does setUserAsPremium run its UPDATE. Every branch answers in chat and
 * returns true.
 */
package com.ixverex.anticheat.auth;

import com.ixverex.anticheat.VanguardAnticheat;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class PremiumCommand implements CommandExecutor {
    private final VanguardAnticheat plugin;
    private final AuthManager authManager;

    public PremiumCommand(VanguardAnticheat plugin) {
        this.plugin = plugin;
        // Taken from the no-argument getInstance, so AuthManager.getInstance(plugin) must already
        // have run when this command is built, or this field stays null.
        this.authManager = AuthManager.getInstance();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cOnly players can use this command!"));
            return true;
        }

        Player player = (Player) sender;
        // The account is looked up by the player's current name, not by UUID.
        String username = player.getName();

        // Check if player is logged in
        if (!authManager.isLoggedIn(player)) {
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cYou must be logged in to use this command!"));
            return true;
        }

        // Check if already premium
        if (authManager.isPremium(username)) {
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cYou are already a premium user!"));
            return true;
        }

        // Set user as premium
        if (setUserAsPremium(username)) {
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&aYou have been set as a premium user!"));
        } else {
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cFailed to set premium status! Please contact an administrator."));
        }
        return true;
    }

    private boolean setUserAsPremium(String username) {
        try {
            Connection connection = plugin.getDatabaseManager().getConnection();
            PreparedStatement ps = connection.prepareStatement(
                    "UPDATE vanguard_users SET is_premium = TRUE WHERE username = ?"
            );
            ps.setString(1, username);
            try (ps) {
                // True only when a row with this name was updated; zero rows, as for an
                // unregistered name, gives false.
                int rowsAffected = ps.executeUpdate();
                return rowsAffected > 0;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }
}
