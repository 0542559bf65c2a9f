/*
 * Handles /login for players. A sender who is not a player, is already logged in, gives other than
 * one argument or is not registered gets a message and nothing more. Otherwise the salt is read
 * from vanguard_users, the attempt is hashed with HashUtil, and AuthManager compares the rebuilt
 * stored form before the player is marked logged in. Every path returns true, so Bukkit never
 * prints the command's usage line.
 */
package com.ixverex.anticheat.auth;

import com.ixverex.anticheat.VanguardAnticheat;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class LoginCommand implements CommandExecutor {
    private final VanguardAnticheat plugin;
    private final AuthManager authManager;

    public LoginCommand(VanguardAnticheat plugin) {
        this.plugin = plugin;
        this.authManager = AuthManager.getInstance();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cOnly players can use this command!"));
            return true;
        }

        Player player = (Player) sender;

        // Check if already logged in
        if (authManager.isLoggedIn(player)) {
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cYou are already logged in!"));
            return true;
        }

        // Check arguments
        if (args.length != 1) {
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cUsage: /login <password>"));
            return true;
        }

        String username = player.getName();
        if (!authManager.isRegistered(username)) {
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cYou are not registered! Please use /register <password> <confirm_password>"));
            return true;
        }

        // The stored password is "hash:salt", so the salt is read back to hash the attempt the same way
        String salt = getStoredSalt(username);
        // A null salt, from a missing row, a database error or a stored value without exactly one
        // colon, gives the same "Incorrect password!" reply as a wrong password.
        if (salt != null && authManager.authenticateUser(username, HashUtil.hashPasswordWithSalt(args[0], salt) + ":" + salt)) {
            authManager.setLoggedIn(player, true);
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&aSuccessfully logged in!"));
        } else {
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cIncorrect password!"));
        }
        return true;
    }

    private String getStoredSalt(String username) {
        try (PreparedStatement ps = plugin.getDatabaseManager().getConnection().prepareStatement(
                "SELECT password_hash FROM vanguard_users WHERE username = ?")) {
            ps.setString(1, username);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                // This splits on every colon, so a stored value with zero colons or more than one
                // gives no salt. Base64 output never contains a colon, so a well-formed value
                // splits into exactly two parts.
                String[] parts = rs.getString("password_hash").split(":");
                return parts.length == 2 ? parts[1] : null;
            }
        } catch (SQLException e) {
            // The error is only printed, and the method then falls through to return null.
            e.printStackTrace();
        }
        return null;
    }
}
