/*
 * Keeps player accounts in a vanguard_users SQL table and tracks in memory which online players
 * have logged in during this run. A single shared instance is created by getInstance(plugin); the
 * no-argument getInstance returns null until that call has happened. Each query method other than
 * initializeTables gets a connection from the plugin's database manager and runs one prepared
 * statement. It turns any SQLException into a printed stack trace and a false result. The login
 * maps are keyed by player UUID, while the table is keyed by player name.
 */
package com.ixverex.anticheat.auth;

import com.ixverex.anticheat.VanguardAnticheat;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;

public class AuthManager {
    /**
     * Set once by the first getInstance(plugin) call; later calls with a different plugin still
     * get this first instance.
     */
    private static AuthManager instance;
    private final VanguardAnticheat plugin;
    /**
     * Login state per player UUID; a missing entry counts as not logged in.
     */
    private final Map<UUID, Boolean> loggedInPlayers;
    /**
     * Player name recorded when setLoggedIn runs, added and removed together with loggedInPlayers.
     */
    private final Map<UUID, String> playerUsernames;

    private AuthManager(VanguardAnticheat plugin) {
        this.plugin = plugin;
        this.loggedInPlayers = new HashMap<>();
        this.playerUsernames = new HashMap<>();
    }

    public static AuthManager getInstance(VanguardAnticheat plugin) {
        if (instance == null) {
            instance = new AuthManager(plugin);
        }
        return instance;
    }

    public static AuthManager getInstance() {
        return instance;
    }

    /**
     * Creates the table if it is absent and, unlike the other queries, lets SQLException reach the
     * caller. The UNIQUE username column is what makes a second registerUser call for the same
     * name fail.
     */
    public void initializeTables() throws SQLException {
        Connection connection = plugin.getDatabaseManager().getConnection();
        PreparedStatement ps = connection.prepareStatement(
                "CREATE TABLE IF NOT EXISTS vanguard_users (" +
                "id INTEGER PRIMARY KEY," +
                "username VARCHAR(16) NOT NULL UNIQUE," +
                "password_hash TEXT," +
                "is_premium BOOLEAN DEFAULT FALSE," +
                "registered BOOLEAN DEFAULT FALSE," +
                "created_at DATETIME DEFAULT CURRENT_TIMESTAMP" +
                ")"
        );
        try (ps) {
            ps.executeUpdate();
        }
    }

    public boolean isRegistered(String username) {
        try {
            Connection connection = plugin.getDatabaseManager().getConnection();
            PreparedStatement ps = connection.prepareStatement(
                    "SELECT COUNT(*) FROM vanguard_users WHERE username = ?"
            );
            ps.setString(1, username);
            try (ps; ResultSet rs = ps.executeQuery()) {
                // COUNT(*) always yields one row, so the count decides. A database error instead
                // returns false, which looks the same as an unregistered name.
                return rs.next() && rs.getInt(1) > 0;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean isPremium(String username) {
        try {
            Connection connection = plugin.getDatabaseManager().getConnection();
            PreparedStatement ps = connection.prepareStatement(
                    "SELECT is_premium FROM vanguard_users WHERE username = ?"
            );
            ps.setString(1, username);
            try (ps; ResultSet rs = ps.executeQuery()) {
                // No row for the name gives false, the same as a stored FALSE.
                return rs.next() && rs.getBoolean("is_premium");
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean registerUser(String username, String passwordHash, boolean isPremium) {
        try {
            Connection connection = plugin.getDatabaseManager().getConnection();
            PreparedStatement ps = connection.prepareStatement(
                    "INSERT INTO vanguard_users (username, password_hash, is_premium, registered) " +
                    "VALUES (?, ?, ?, ?)"
            );
            ps.setString(1, username);
            ps.setString(2, passwordHash);
            ps.setBoolean(3, isPremium);
            // The registered column is always written as true here; its FALSE default is never set
            // by this class.
            ps.setBoolean(4, true);
            try (ps) {
                ps.executeUpdate();
            }
            // Reached only when the insert did not throw; a duplicate name rejected by the UNIQUE
            // constraint ends in the catch and returns false.
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean authenticateUser(String username, String passwordHash) {
        try {
            Connection connection = plugin.getDatabaseManager().getConnection();
            PreparedStatement ps = connection.prepareStatement(
                    "SELECT password_hash FROM vanguard_users WHERE username = ?"
            );
            ps.setString(1, username);
            try (ps; ResultSet rs = ps.executeQuery()) {
                // Plain string equality against the stored value, so the caller must pass exactly
                // what registerUser stored, salt part included, for this to return true.
                return rs.next() && rs.getString("password_hash").equals(passwordHash);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void setLoggedIn(Player player, boolean loggedIn) {
        loggedInPlayers.put(player.getUniqueId(), loggedIn);
        playerUsernames.put(player.getUniqueId(), player.getName());
    }

    public boolean isLoggedIn(Player player) {
        // With auth.enabled set to false, every player counts as logged in regardless of the map;
        // the key defaults to true when absent.
        if (!plugin.getConfig().getBoolean("auth.enabled", true)) {
            return true; // Authentication is disabled
        }
        return loggedInPlayers.getOrDefault(player.getUniqueId(), false);
    }

    public String getPlayerUsername(Player player) {
        // Null for a player never passed to setLoggedIn or already logged out.
        return playerUsernames.get(player.getUniqueId());
    }

    /**
     * Removes both entries, so isLoggedIn reports false until setLoggedIn is called again (unless
     * auth is disabled).
     */
    public void logoutPlayer(Player player) {
        loggedInPlayers.remove(player.getUniqueId());
        playerUsernames.remove(player.getUniqueId());
    }

    /**
     * Reads the same key with the same default as isLoggedIn, so the two always agree on whether
     * auth is on.
     */
    public boolean isAuthEnabled() {
        return plugin.getConfig().getBoolean("auth.enabled", true);
    }
}
