/*
 * Shared base for the individual checks. Each subclass is a Bukkit listener that decides when a
 * player looks suspicious and calls flag, which records a violation under the check's name and
 * sends an alert with the updated count; isExempt gives subclasses a common skip test.
 */
package com.ixverex.anticheat.checks;

import com.ixverex.anticheat.Vanguard;

import org.bukkit.entity.Player;
import org.bukkit.event.Listener;

/**
 * Base class for all anti-cheat checks
 */
public abstract class Check implements Listener {
    
    protected final Vanguard plugin;
    protected final String checkName;
    
    public Check(Vanguard plugin, String checkName) {
        this.plugin = plugin;
        this.checkName = checkName;
    }
    
    /**
     * Flag a player for cheating
     */
    protected void flag(Player player) {
        if (player.hasPermission("vanguard.bypass")) {
            return;
        }
        
        plugin.getViolationManager().addViolation(player, checkName);
        // The count is read after adding, so the alert reports the total including this flag.
        int violations = plugin.getViolationManager().getViolations(player, checkName);
        
        plugin.getAlertManager().sendAlert(player, checkName, violations);
    }
    
    /**
     * Check if player should be exempt from checks
     */
    protected boolean isExempt(Player player) {
        return player.hasPermission("vanguard.bypass") || 
               player.isFlying() || 
               player.getAllowFlight();
    }
}
