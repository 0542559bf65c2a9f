/*
 * Chooses and registers the detection listeners once, when it is constructed: each of the fly,
 * speed and kill-aura checks is created and registered with the plugin only if its enabled flag in
 * the config is true.
 */
package com.ixverex.anticheat.checks;

import com.ixverex.anticheat.Vanguard;
import com.ixverex.anticheat.checks.combat.KillAuraCheck;
import com.ixverex.anticheat.checks.movement.FlyCheck;
import com.ixverex.anticheat.checks.movement.SpeedCheck;

import org.bukkit.Bukkit;

/**
 * Manages all anti-cheat checks
 */
public class CheckManager {
    
    private final Vanguard plugin;
    
    public CheckManager(Vanguard plugin) {
        this.plugin = plugin;
        registerChecks();
    }
    
    private void registerChecks() {
        // Register movement checks
        if (plugin.getConfig().getBoolean("checks.fly.enabled", true)) {
            // A missing enabled key counts as true, so a check runs unless the config turns it
            // off; the flags are read only here, so changing them later does not alter this
            // instance's listeners.
            Bukkit.getPluginManager().registerEvents(new FlyCheck(plugin), plugin);
        }
        
        if (plugin.getConfig().getBoolean("checks.speed.enabled", true)) {
            Bukkit.getPluginManager().registerEvents(new SpeedCheck(plugin), plugin);
        }
        
        // Register combat checks
        if (plugin.getConfig().getBoolean("checks.killaura.enabled", true)) {
            Bukkit.getPluginManager().registerEvents(new KillAuraCheck(plugin), plugin);
        }
    }
    
    public void shutdown() {
        // Cleanup if needed
    }
}
