package com.ixverex.anticheat.checks.combat;

import com.ixverex.anticheat.Vanguard;
import com.ixverex.anticheat.checks.Check;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.entity.EntityDamageByEntityEvent;

/**
 * Detects KillAura cheats (auto-attacking)
 */
public class KillAuraCheck extends Check {
    
    private final Map<UUID, Long> lastAttackTime = new HashMap<>();
    private final Map<UUID, Integer> attackCount = new HashMap<>();
    
    public KillAuraCheck(Vanguard plugin) {
        super(plugin, "KillAura");
    }
    
    @EventHandler
    public void onEntityDamage(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Player)) {
            return;
        }
        
        Player attacker = (Player) event.getDamager();
        Entity target = event.getEntity();
        
        if (isExempt(attacker)) {
            return;
        }
        
        // Check 1: Reach check (attacking from too far)
        double distance = attacker.getLocation().distance(target.getLocation());
        // Distance between the two entities' base positions in 3D. An out-of-reach hit returns
        // early, so it neither counts toward frequency nor updates the last-attack time.
        double maxReach = plugin.getConfig().getDouble("checks.killaura.max-reach", 3.5);
        
        if (distance > maxReach) {
            flag(attacker);
            event.setCancelled(true);
            return;
        }
        
        // Check 2: Attack frequency (too many attacks too fast)
        UUID uuid = attacker.getUniqueId();
        long currentTime = System.currentTimeMillis();
        
        // An attacker's first hit only records a timestamp.
        if (lastAttackTime.containsKey(uuid)) {
            long timeDiff = currentTime - lastAttackTime.get(uuid);
            
            // Count attacks that follow the previous one within a second
            if (timeDiff < 1000) { // Less than 1 second
                // Counts a chain of hits, each under 1000 ms after the previous one, and a gap of
                // 1 s or more restarts it at 1. With the default of 20, the 22nd hit of an
                // unbroken chain is flagged, however slow the chain is overall.
                int count = attackCount.getOrDefault(uuid, 0) + 1;
                attackCount.put(uuid, count);
                
                // More than normal human limit
                if (count > plugin.getConfig().getInt("checks.killaura.max-attack-speed", 20)) {
                    flag(attacker);
                    event.setCancelled(true);
                }
            } else {
                attackCount.put(uuid, 1);
            }
        }
        
        // Updated even when the hit was cancelled above.
        lastAttackTime.put(uuid, currentTime);
    }
}
