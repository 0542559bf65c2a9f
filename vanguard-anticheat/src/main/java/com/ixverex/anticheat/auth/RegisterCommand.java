/*
 * Handles a player command that creates an account from a password typed twice and then marks the
 * player logged in. Checks run in this order: sender is a player, not already logged in, exactly
 * two arguments, matching passwords, at least four characters, and no existing row for the
 * player's name. The password is stored with a fresh salt through AuthManager.registerUser. The
 * in-memory login flag is set only after that insert succeeds.
 */
package com.ixverex.anticheat.auth;

import com.ixverex.anticheat.VanguardAnticheat;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class RegisterCommand implements CommandExecutor {
    private final VanguardAnticheat plugin;
    private final AuthManager authManager;

    public RegisterCommand(VanguardAnticheat plugin) {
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
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cYou are already registered and logged in!"));
            return true;
        }

        // Check arguments
        if (args.length != 2) {
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cUsage: /register <password> <confirm_password>"));
            return true;
        }

        String password = args[0];
        String confirmPassword = args[1];
        String username = player.getName();

        // Validate password
        if (!password.equals(confirmPassword)) {
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cPasswords do not match!"));
            return true;
        }

        // Length is counted in chars: "abc" is rejected and "abcd" is accepted.
        if (password.length() < 4) {
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cPassword must be at least 4 characters long!"));
            return true;
        }

        // Check if already registered
        if (authManager.isRegistered(username)) {
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cYou are already registered! Please use /login <password>"));
            return true;
        }

        // Register the user; stored as "hash:salt"
        String salt = HashUtil.generateSalt();
        String hashedPassword = HashUtil.hashPasswordWithSalt(password, salt);
        // A hash H and salt S end up in the column as "H:S", so anything comparing against it must
        // work with this combined form.
        String storedPassword = hashedPassword + ":" + salt;
        boolean isPremium = false; // Default to cracked

        // setLoggedIn runs only after a successful insert, so a failed registration leaves the
        // player logged out.
        if (authManager.registerUser(username, storedPassword, isPremium)) {
            authManager.setLoggedIn(player, true);
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&aSuccessfully registered! You are now logged in."));
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&aUse /premium after registration if you are a premium user."));
        } else {
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cRegistration failed! Please try again later."));
        }
        return true;
    }
}
