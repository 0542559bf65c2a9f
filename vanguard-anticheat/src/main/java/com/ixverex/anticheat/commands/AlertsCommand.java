/*
 * Lets staff toggle whether they receive anticheat alerts, and delivers those alerts. The toggled
 * UUIDs live in one static set shared by the command and the static helpers, so other code can
 * read or change it without an instance. sendAlert walks that set and messages each member who is
 * online and still holds vanguard.alerts. The set is kept in memory only.
 */
package com.ixverex.anticheat.commands;

import com.ixverex.anticheat.VanguardAnticheat;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class AlertsCommand implements CommandExecutor {
    private final VanguardAnticheat plugin;
    private static final Set<UUID> alertsEnabled = new HashSet<>();
    
    public AlertsCommand(VanguardAnticheat plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!sender.hasPermission("vanguard.alerts")) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString("messages.no-permission")));
            return true;
        }
        
        // Only players can toggle, because the set is keyed by player UUID.
        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cThis command can only be used by players!"));
            return true;
        }
        
        Player player = (Player) sender;
        UUID playerUUID = player.getUniqueId();
        
        // Running the command again flips the state: a UUID already present is removed, and an
        // absent one is added.
        if (alertsEnabled.contains(playerUUID)) {
            alertsEnabled.remove(playerUUID);
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString("messages.alerts-disabled")));
        } else {
            alertsEnabled.add(playerUUID);
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString("messages.alerts-enabled")));
        }
        
        return true;
    }
    
    public static boolean hasAlertsEnabled(UUID uuid) {
        return alertsEnabled.contains(uuid);
    }
    
    public static void enableAlertsForPlayer(UUID uuid) {
        alertsEnabled.add(uuid);
    }
    
    public static void disableAlertsForPlayer(UUID uuid) {
        alertsEnabled.remove(uuid);
    }
    
    /**
     * Send an alert message to all staff with alerts enabled
     * @param message The alert message to send
     */
    public static void sendAlert(String message) {
        // The prefix is joined to the message before colour translation, so '&' codes in either
        // one are converted together.
        String prefix = VanguardAnticheat.getInstance().getConfig().getString("messages.prefix");
        for (UUID playerUUID : alertsEnabled) {
            Player player = VanguardAnticheat.getInstance().getServer().getPlayer(playerUUID);
            // Permission is checked again here, so a member who lost vanguard.alerts stays in the
            // set but receives nothing; offline members are skipped the same way.
            if (player != null && player.hasPermission("vanguard.alerts")) {
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', prefix + message));
            }
        }
    }
}
