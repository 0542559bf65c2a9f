/*
 * Keeps each player's violation level per check, raises it when a check fails, logs each counted
 * violation to the database, and sends verbose and alert messages. Three maps keyed by player
 * UUID, then by Check instance, hold the level, the time of the last counted violation, and the
 * time a repeat is accepted again. addViolation fills all three together; decay and
 * clearViolations(UUID) remove them together. decay lowers levels that have been idle for a minute
 * and drops entries for players no longer online. One shared instance is created on the first
 * getInstance call.
 */
package com.ixverex.anticheat.checks;

import com.ixverex.anticheat.VanguardAnticheat;
import com.ixverex.anticheat.commands.AlertsCommand;
import com.ixverex.anticheat.commands.VerboseCommand;

import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

public class ViolationManager implements Listener {
    private static ViolationManager instance;
    
    // Thread-safe collections
    private final Map<UUID, Map<Check, Double>> violations = new ConcurrentHashMap<>();
    /**
     * Read by decay to decide which levels have been idle long enough to lower.
     */
    private final Map<UUID, Map<Check, Long>> lastViolation = new ConcurrentHashMap<>();
    /**
     * Holds the earliest time, in ms, at which the same check counts again for the player.
     */
    private final Map<UUID, Map<Check, Long>> violationCooldowns = new ConcurrentHashMap<>();

    // Configuration
    private static final long VIOLATION_COOLDOWN_MS = 1000; // 1 second between same violations
    /**
     * Levels are capped here, so a threshold above 100 is never reached.
     */
    private static final double MAX_VIOLATION_LEVEL = 100.0;
    /**
     * Taken off once per decay call; the interval only decides which levels are eligible.
     */
    private static final double DECAY_AMOUNT = 0.5;
    private static final long DECAY_INTERVAL_MS = 60000; // 1 minute

    private ViolationManager() {}

    /**
     * Creates the instance on first use; Check.fail reaches the manager only through here.
     */
    public static ViolationManager getInstance() {
        if (instance == null) {
            instance = new ViolationManager();
        }
        return instance;
    }

    public void addViolation(Player player, Check check, String info) {
        // Early exit for null or offline players
        if (player == null || check == null || !player.isOnline()) {
            return;
        }

        UUID uuid = player.getUniqueId();
        long currentTime = System.currentTimeMillis();

        // Initialize maps if needed
        violations.putIfAbsent(uuid, new ConcurrentHashMap<>());
        lastViolation.putIfAbsent(uuid, new ConcurrentHashMap<>());
        violationCooldowns.putIfAbsent(uuid, new ConcurrentHashMap<>());

        // putIfAbsent followed by get keeps a single inner map per player, even if two calls race.
        Map<Check, Double> playerVls = violations.get(uuid);
        Map<Check, Long> playerLastViolation = lastViolation.get(uuid);
        Map<Check, Long> playerCooldowns = violationCooldowns.get(uuid);

        // Check cooldown for this specific violation type
        long cooldownEnd = playerCooldowns.getOrDefault(check, 0L);
        // A repeat of the same check within VIOLATION_COOLDOWN_MS of the last counted one is
        // dropped with no logging or messages. Example: a violation counted at t=5000 sets 6000; a
        // call at 5600 returns here, while one at 6000 counts.
        if (cooldownEnd > currentTime) {
            return; // Still in cooldown period
        }

        // Get current VL and increase it
        double currentVl = playerVls.getOrDefault(check, 0.0);
        // Example: weight 1.0 on level 24.5 gives 25.5; level 99.6 plus 1.0 is held at 100.
        double newVl = Math.min(currentVl + check.getViolationWeight(), MAX_VIOLATION_LEVEL);

        // Update violation levels and timestamps
        playerVls.put(check, newVl);
        playerLastViolation.put(check, currentTime);
        playerCooldowns.put(check, currentTime + VIOLATION_COOLDOWN_MS);

        // Log to database
        logViolationToDatabase(player.getName(), check.getName(), newVl, info);

        // Every counted violation goes to players with verbose on, below the threshold too.
        VerboseCommand.sendVerbose(ChatColor.translateAlternateColorCodes('&', String.format("&7%s failed %s [%s] VL: %.1f/%.1f",
                player.getName(), check.getName(), info, newVl, check.getVlThreshold())));

        // Check if we should alert
        if (newVl >= check.getVlThreshold()) {
            // Alerts fire on every counted violation at or above the threshold, not only on the
            // first crossing.
            String message = String.format("&c%s &7failed &c%s &7[%s] VL: %.1f",
                    player.getName(), check.getName(), info, newVl);
            AlertsCommand.sendAlert(ChatColor.translateAlternateColorCodes('&', message));
        }
    }

    private void logViolationToDatabase(String playerName, String checkName, double violationLevel, String description) {
        try {
            VanguardAnticheat plugin = VanguardAnticheat.getInstance();
            // With no plugin or database manager, the violation stays in memory only.
            if (plugin == null || plugin.getDatabaseManager() == null) return;

            // Only the table name is concatenated; the row values are bound as parameters below.
            String query = "INSERT INTO " + plugin.getDatabaseManager().getViolationLogsTable() +
                " (player, check_name, violation_level, description) VALUES (?, ?, ?, ?)";

            try (PreparedStatement ps = plugin.getDatabaseManager().getConnection().prepareStatement(query)) {
                ps.setString(1, playerName);
                ps.setString(2, checkName);
                ps.setDouble(3, violationLevel);
                ps.setString(4, description);
                ps.executeUpdate();
            }
        } catch (Exception e) {
            // Any failure is printed and swallowed, so addViolation still sends its messages.
            System.err.println("Failed to log violation to database: " + e.getMessage());
        }
    }

    public double getViolationLevel(Player player, Check check) {
        // Unknown players or checks read as 0.0, and no entry is created.
        return violations.getOrDefault(player.getUniqueId(), new HashMap<>()).getOrDefault(check, 0.0);
    }

    public void clearViolations(Player player) {
        // Leaves violationCooldowns in place, so a repeat within the cooldown is still dropped
        // after this clear.
        violations.remove(player.getUniqueId());
        lastViolation.remove(player.getUniqueId());
    }

    public void decay() {
        long now = System.currentTimeMillis();

        // Removing entries while iterating is allowed here because the maps are
        // ConcurrentHashMaps.
        violations.forEach((uuid, checkVls) -> {
            Player player = Bukkit.getPlayer(uuid);
            // Players no longer online lose all three entries at once.
            if (player == null || !player.isOnline()) {
                violations.remove(uuid);
                lastViolation.remove(uuid);
                violationCooldowns.remove(uuid);
                return;
            }

            Map<Check, Long> playerLastViolation = lastViolation.getOrDefault(uuid, new ConcurrentHashMap<>());

            checkVls.forEach((check, vl) -> {
                // A check with no recorded time counts as just violated and is not lowered.
                long last = playerLastViolation.getOrDefault(check, now);
                // Example: last violation 90 s ago at level 1.0. One call lowers it to 0.5; the
                // next reaches 0 and removes the check's entries.
                if (now - last > DECAY_INTERVAL_MS) {
                    double newVl = Math.max(0, vl - DECAY_AMOUNT);
                    if (newVl <= 0) {
                        // Completely remove if VL is 0
                        checkVls.remove(check);
                        playerLastViolation.remove(check);
                        violationCooldowns.getOrDefault(uuid, new ConcurrentHashMap<>()).remove(check);
                    } else {
                        checkVls.put(check, newVl);
                    }
                }
            });

            // Clean up empty maps
            if (checkVls.isEmpty()) {
                // Once every check has decayed away, the player's maps are dropped.
                violations.remove(uuid);
                lastViolation.remove(uuid);
                violationCooldowns.remove(uuid);
            }
        });
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Violations are not cleared on quit
    }

    // Method to clear violations for a specific player by UUID
    public void clearViolations(UUID playerId) {
        // Unlike clearViolations(Player), this also drops the cooldowns and accepts a null id.
        if (playerId != null) {
            violations.remove(playerId);
            lastViolation.remove(playerId);
            violationCooldowns.remove(playerId);
        }
    }
}
