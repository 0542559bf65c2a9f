/*
 * Builds a read-only profile of one online player for a permitted sender and sends it as a series
 * of colored chat lines. onCommand checks the permission and resolves the name to an online
 * player. displayPlayerProfile then prints live state from the Player object section by section,
 * calling helpers that query the database for ban, mute, IP history and first join, and
 * ViolationManager for per-check levels. Each database helper catches its own SQLException and
 * skips its query when the database manager is null, so one failing section does not stop the
 * rest. All text passes through translateAlternateColorCodes, so '&' codes returned by helpers are
 * rendered too.
 */
package com.ixverex.anticheat.commands;

import com.ixverex.anticheat.VanguardAnticheat;
import com.ixverex.anticheat.checks.Check;
import com.ixverex.anticheat.checks.ViolationManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;

public class ProfileCommand implements CommandExecutor {
    private final VanguardAnticheat plugin;
    /**
     * Formats every timestamp this command prints, in the IP history and join sections, as
     * year-month-day and 24-hour time.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    public ProfileCommand(VanguardAnticheat plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!sender.hasPermission("vanguard.profile")) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                    plugin.getConfig().getString("messages.no-permission", "&cYou don't have permission to use this command!")));
            return true;
        }
        
        if (args.length < 1) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cUsage: /profile <player>"));
            return true;
        }
        
        String playerName = args[0];
        // Bukkit.getPlayer looks only among online players, so an offline or misspelled name ends
        // in the 'not online' reply below rather than in an offline profile.
        Player target = Bukkit.getPlayer(playerName);
        
        if (target == null) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cPlayer '" + playerName + "' is not online!"));
            return true;
        }
        
        // Display player profile
        displayPlayerProfile(sender, target);
        
        return true;
    }
    
    private void displayPlayerProfile(CommandSender sender, Player target) {
        // The &m code strikes through the 55 '=' characters in gray, drawing the divider used
        // above and below the header and again at the very end.
        String border = ChatColor.translateAlternateColorCodes('&', "&7&m" + "=".repeat(55));
        String header = ChatColor.translateAlternateColorCodes('&', "&6&lPlayer Profile: &f" + target.getName());
        
        sender.sendMessage(border);
        sender.sendMessage(header);
        sender.sendMessage(border);
        
        // Basic Information
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&e&lBasic Information:"));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "  &7• &fUUID: &e" + target.getUniqueId()));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "  &7• &fDisplay Name: &e" + target.getDisplayName()));
        // formatGamemode returns text that still holds '&' codes, and translating the whole line
        // turns them into colors.
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "  &7• &fGamemode: &e" + formatGamemode(target.getGameMode())));
        // Current health is rounded to one decimal place, while max health is printed as the raw
        // double, for example '17.5 / 20.0'.
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "  &7• &fHealth: &e" + String.format("%.1f", target.getHealth()) + " &7/ &e" + target.getMaxHealth()));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "  &7• &fFood: &e" + target.getFoodLevel() + " &7/ &e20"));
        // getExp is the progress toward the next level as a fraction, so 0.25 prints as '25.0%'
        // beside the level number.
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "  &7• &fLevel: &e" + target.getLevel() + " &7(&e" + String.format("%.1f", target.getExp() * 100.0F) + "%&7)"));
        
        // Location & World
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&e&lLocation & &eWorld:"));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "  &7• &fWorld: &e" + target.getWorld().getName()));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "  &7• &fCoordinates: &e" + 
                String.format("%.1f, %.1f, %.1f", 
                        target.getLocation().getX(), 
                        target.getLocation().getY(), 
                        target.getLocation().getZ())));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "  &7• &fFacing: &e" + getCardinalDirection(target.getLocation().getYaw())));
        
        // Connection Information
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&e&lConnection Information:"));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "  &7• &fPing: &e" + target.getPing() + "ms"));
        
        // When getAddress returns null, the IP line is left out and the port line below prints
        // 'Unknown' instead.
        if (target.getAddress() != null) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "  &7• &fIP Address: &e" + target.getAddress().getAddress().getHostAddress()));
        }
        
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "  &7• &fPort: &e" + (target.getAddress() != null ? target.getAddress().getPort() : "Unknown")));
        
        // Client Information
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&e&lClient Information:"));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "  &7• &fClient Brand: &e" + getClientBrand(target)));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "  &7• &fLocale: &e" + target.getLocale()));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "  &7• &fView Distance: &e" + target.getClientViewDistance() + " chunks"));
        
        // Active Potion Effects
        if (!target.getActivePotionEffects().isEmpty()) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&e&lActive Effects:"));
            for (PotionEffect effect : target.getActivePotionEffects()) {
                // The effect type name is lowercased with underscores turned into spaces, then its
                // first letter is capitalized, so SPEED becomes 'Speed'.
                String effectName = effect.getType().getName().toLowerCase().replace('_', ' ');
                effectName = effectName.substring(0, 1).toUpperCase() + effectName.substring(1);
                // Durations are counted in ticks at 20 per second, so 600 ticks become 30 seconds
                // and print as '30s'.
                String duration = formatDuration(effect.getDuration() / 20); // Convert ticks to seconds
                // The amplifier is zero-based, so adding 1 shows amplifier 0 as level 1 and
                // amplifier 1 as level 2.
                sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                        "  &7• &f" + effectName + " &e" + (effect.getAmplifier() + 1) + " &7(&e" + duration + "&7)"));
            }
        }
        
        // Punishment Status
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&e&lPunishment Status:"));
        // Ban and mute status each print one line, or nothing at all when the database manager is
        // null.
        displayBanStatus(sender, target);
        displayMuteStatus(sender, target);
        
        // AntiCheat Statistics
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&e&lAntiCheat Statistics:"));
        // Violation statistics come from in-memory ViolationManager levels, while the IP history
        // section comes from the database table.
        displayViolationStats(sender, target);
        displayIPHistory(sender, target);
        
        // Join Information
        displayJoinInformation(sender, target);
        
        // The closing border is sent after every section, including the database ones whose errors
        // were caught inside their helpers.
        sender.sendMessage(border);
    }
    
    /**
     * The returned strings keep their '&' color codes for the caller to translate, and any mode
     * outside the four listed falls to the gray Unknown.
     */
    private String formatGamemode(GameMode gamemode) {
        switch (gamemode) {
            case SURVIVAL:
                return "&aSurvival";
            case CREATIVE:
                return "&dCreative";
            case ADVENTURE:
                return "&5Adventure";
            case SPECTATOR:
                return "&fSpectator";
            default:
                return "&7Unknown";
        }
    }
    
    /**
     * Adding 180 turns the game's yaw, where 0 faces south and 90 west, into a bearing where 0 is
     * north. The modulo result can be negative, so adding 360 maps it into [0, 360). For example,
     * yaw 0 gives 180, which is "South", and yaw 90 gives 270, which is "West".
     */
    private String getCardinalDirection(float yaw) {
        double rotation = (yaw + 180) % 360;
        if (rotation < 0) {
            rotation += 360.0;
        }
        
        // The North sector wraps around 0, so it is the only one tested as two ranges: below 22.5,
        // or from 337.5 up.
        if ((0 <= rotation && rotation < 22.5) || 337.5 <= rotation) {
            return "North";
        } else if (22.5 <= rotation && rotation < 67.5) {
            return "North-East";
        } else if (67.5 <= rotation && rotation < 112.5) {
            return "East";
        } else if (112.5 <= rotation && rotation < 157.5) {
            return "South-East";
        } else if (157.5 <= rotation && rotation < 202.5) {
            return "South";
        } else if (202.5 <= rotation && rotation < 247.5) {
            return "South-West";
        } else if (247.5 <= rotation && rotation < 292.5) {
            return "West";
        } else if (292.5 <= rotation && rotation < 337.5) {
            return "North-West";
        }
        
        // Reached only when rotation fails every comparison, which happens for a NaN yaw, since
        // NaN compares false with every number.
        return "Unknown";
    }
    
    /**
     * Reaches the brand through reflection. It calls getHandle on the player's runtime class, then
     * reads the playerConnection field of the handle and the brand field of that connection. A
     * null brand yields 'Unknown', while any failure along the way, such as a missing method or
     * field, yields 'Vanilla'. getField finds only public fields, so non-public fields also end in
     * the 'Vanilla' result.
     */
    String getClientBrand(Player player) {
        try {
            // This might not work on all versions, so we'll wrap it in try-catch
            Object handle = player.getClass().getMethod("getHandle").invoke(player);
            Object connection = handle.getClass().getField("playerConnection").get(handle);
            Object brand = connection.getClass().getField("brand").get(connection);
            return brand != null ? brand.toString() : "Unknown";
        } catch (Exception e) {
            return "Vanilla";
        }
    }
    
    /**
     * Takes whole seconds and keeps at most two units. Under a minute gives '45s', and under an
     * hour gives '1m 30s' for 90. From an hour up the seconds are dropped, so 3725 becomes 62
     * minutes and then '1h 2m'.
     */
    private String formatDuration(int seconds) {
        if (seconds < 60) {
            return seconds + "s";
        }
        
        int minutes = seconds / 60;
        int remainingSeconds = seconds % 60;
        
        if (minutes < 60) {
            return minutes + "m " + remainingSeconds + "s";
        }
        
        int hours = minutes / 60;
        int remainingMinutes = minutes % 60;
        
        return hours + "h " + remainingMinutes + "m";
    }
    
    private void displayBanStatus(CommandSender sender, Player target) {
        try {
            if (plugin.getDatabaseManager() != null) {
                // Matches the player column by name or UUID and keeps only active rows, where
                // expires is null or in the future. There is no ORDER BY, so with several active
                // bans the database picks which one is shown.
                String query = "SELECT reason, expires FROM vanguard_bans WHERE (player = ? OR player = ?) AND (expires IS NULL OR expires > CURRENT_TIMESTAMP) LIMIT 1";
                try (PreparedStatement ps = plugin.getDatabaseManager().getConnection().prepareStatement(query)) {
                    ps.setString(1, target.getName());
                    ps.setString(2, target.getUniqueId().toString());
                    try (ResultSet rs = ps.executeQuery()) {
                        if (rs.next()) {
                            String reason = rs.getString("reason");
                            // A null expires column marks a permanent ban. The query already
                            // filtered out past expiry times, so any non-null value is a future
                            // one and is shown as Temporary.
                            boolean permanent = rs.getTimestamp("expires") == null;
                            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "  &7• &fBan Status: &cBanned " + (permanent ? "&7(Permanent)" : "&7(Temporary)")));
                            // The reason line appears only when a non-empty reason is stored.
                            if (reason != null && !reason.isEmpty()) {
                                sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "    &fReason: &e" + reason));
                            }
                        } else {
                            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "  &7• &fBan Status: &aNot Banned"));
                        }
                    }
                }
            }
        } catch (SQLException e) {
            // A query failure prints an error line for this row only, and the profile goes on with
            // the next section.
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "  &7• &fBan Status: &eError checking"));
        }
    }
    
    private void displayMuteStatus(CommandSender sender, Player target) {
        try {
            if (plugin.getDatabaseManager() != null) {
                // Same lookup as the ban status, against the mutes table: name or UUID, active
                // rows only, one row at most, and no ORDER BY.
                String query = "SELECT reason, expires FROM vanguard_mutes WHERE (player = ? OR player = ?) AND (expires IS NULL OR expires > CURRENT_TIMESTAMP) LIMIT 1";
                try (PreparedStatement ps = plugin.getDatabaseManager().getConnection().prepareStatement(query)) {
                    ps.setString(1, target.getName());
                    ps.setString(2, target.getUniqueId().toString());
                    try (ResultSet rs = ps.executeQuery()) {
                        if (rs.next()) {
                            String reason = rs.getString("reason");
                            boolean permanent = rs.getTimestamp("expires") == null;
                            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "  &7• &fMute Status: &cMuted " + (permanent ? "&7(Permanent)" : "&7(Temporary)")));
                            if (reason != null && !reason.isEmpty()) {
                                sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "    &fReason: &e" + reason));
                            }
                        } else {
                            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "  &7• &fMute Status: &aNot Muted"));
                        }
                    }
                }
            }
        } catch (SQLException e) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "  &7• &fMute Status: &eError checking"));
        }
    }
    
    private void displayViolationStats(CommandSender sender, Player target) {
        // Only enabled checks are counted, and only positive levels are added, so a check at 0
        // raises enabledChecks but not checksWithViolations.
        double totalViolations = 0;
        int checksWithViolations = 0;
        int enabledChecks = 0;
        
        for (Check check : plugin.getChecks()) {
            if (check.isEnabled()) {
                enabledChecks++;
                double violations = ViolationManager.getInstance().getViolationLevel(target, check);
                if (violations > 0) {
                    totalViolations += violations;
                    checksWithViolations++;
                }
            }
        }
        
        // For example, enabled levels 12.0, 3.5 and 0 print Total Violations 15.5 and Checks
        // Failed 2 / 3, and getRiskLevel rates 15.5 as Medium.
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "  &7• &fTotal Violations: &e" + String.format("%.1f", totalViolations)));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "  &7• &fChecks Failed: &e" + checksWithViolations + " &7/ &e" + enabledChecks));
        
        // Risk assessment
        String riskLevel = getRiskLevel(totalViolations);
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "  &7• &fRisk Level: " + riskLevel));
        
        // Top violations (show top 3)
        if (checksWithViolations > 0) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "  &7• &fTop Violations:"));
            // Sorts enabled checks by level, highest first, by calling getViolationLevel for both
            // sides of every comparison, then keeps the first three.
            plugin.getChecks().stream()
                .filter(Check::isEnabled)
                .sorted((c1, c2) -> Double.compare(
                    ViolationManager.getInstance().getViolationLevel(target, c2),
                    ViolationManager.getInstance().getViolationLevel(target, c1)
                ))
                .limit(3)
                .forEach(c -> {
                double vl = ViolationManager.getInstance().getViolationLevel(target, c);
                // Checks among the top three with a level of 0 are skipped, so fewer than three
                // lines appear when fewer than three checks have violations.
                if (vl > 0) {
                    sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "    &f- " + c.getName() + ": &e" + String.format("%.1f", vl)));
                }
            });
        }
    }
    
    private void displayIPHistory(CommandSender sender, Player target) {
        // The heading is sent before the database check, so with a null database manager the
        // section shows only this heading.
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&e&lRecent IP History:"));
        
        try {
            if (plugin.getDatabaseManager() != null) {
                String query = "SELECT ip, first_seen, last_seen FROM " + plugin.getDatabaseManager().getIPHistoryTable() + 
                              " WHERE player = ? ORDER BY last_seen DESC LIMIT 5";
                try (PreparedStatement ps = plugin.getDatabaseManager().getConnection().prepareStatement(query)) {
                    // Rows are matched on the player name only, newest last_seen first, with at
                    // most five returned.
                    ps.setString(1, target.getName());
                    try (ResultSet rs = ps.executeQuery()) {
                        int count = 0;
                        // The count limit repeats the query's LIMIT 5 and also drives the
                        // empty-history message below.
                        while (rs.next() && count < 5) {
                            String ip = rs.getString("ip");
                            Date lastSeen = rs.getTimestamp("last_seen");
                            
                            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                                "  &7• &f" + ip + " &7(&e" + dateFormat.format(lastSeen) + "&7)"));
                            count++;
                        }
                        
                        if (count == 0) {
                            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "  &7• &fNo IP history found"));
                        }
                    }
                }
            }
        } catch (SQLException e) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "  &7• &fError loading IP history"));
        }
    }
    
    private void displayJoinInformation(CommandSender sender, Player target) {
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&e&lJoin Information:"));
        
        // getLastPlayed is in epoch milliseconds, as is currentTimeMillis, and dividing by 1000
        // and casting to int gives the whole seconds formatDuration expects.
        long timeSinceLastPlayed = System.currentTimeMillis() - target.getLastPlayed();
        String timeSinceLastPlayedText = formatDuration((int)(timeSinceLastPlayed / 1000));
        
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "  &7• &fTime Since Last Play: &e" + timeSinceLastPlayedText));
        
        // Last played date
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "  &7• &fLast Played: &e" + dateFormat.format(new Date(target.getLastPlayed()))));
        
        // Check if we have join date in our database
        try {
            if (plugin.getDatabaseManager() != null) {
                // MIN over no matching rows still returns one row with a null value, hence the
                // null check before the First Join line is printed. The match is on the player
                // name.
                String query = "SELECT MIN(first_seen) as first_join FROM vanguard_ip_history WHERE player = ?";
                try (PreparedStatement ps = plugin.getDatabaseManager().getConnection().prepareStatement(query)) {
                    ps.setString(1, target.getName());
                    try (ResultSet rs = ps.executeQuery()) {
                        if (rs.next() && rs.getTimestamp("first_join") != null) {
                            Date firstJoin = rs.getTimestamp("first_join");
                            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "  &7• &fFirst Join: &e" + dateFormat.format(firstJoin)));
                        }
                    }
                }
            }
        } catch (SQLException e) {
            // Silently fail
        }
    }
    
    /**
     * Thresholds are checked from the top down, so each total gets the first band it reaches: 100
     * or more is Critical, 30 is High, and 0.5 is None because it is below 1.
     */
    private String getRiskLevel(double totalViolations) {
        if (totalViolations >= 100) return "&4&cCritical";
        if (totalViolations >= 50) return "&cVery High";
        if (totalViolations >= 25) return "&eHigh";
        if (totalViolations >= 10) return "&6Medium";
        if (totalViolations >= 1) return "&aLow";
        return "&fNone";
    }
}
