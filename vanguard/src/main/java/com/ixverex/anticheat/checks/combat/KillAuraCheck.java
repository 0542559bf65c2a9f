package com.ixverex.anticheat.checks.combat;

import com.ixverex.anticheat.Vanguard;
import com.ixverex.anticheat.checks.Check;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Detects KillAura cheats (auto-attacking)
 */
public class KillAuraCheck extends Check {
    
    private final Map<UUID, Long> windowStart = new HashMap<>();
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
        // Distance from the attacker's eyes to the nearest point of the target's box, as the game
        // measures reach, so a wide target or one on another level is not measured from its base.
        // An out-of-reach hit returns early, so it neither counts toward frequency nor starts a
        // window.
        Location eyes = attacker.getLocation().add(0, attacker.getEyeHeight(), 0);
        Location base = target.getLocation();
        double dx = Math.max(0, Math.abs(eyes.getX() - base.getX()) - target.getWidth() / 2);
        double dy = Math.max(0, Math.max(base.getY() - eyes.getY(), eyes.getY() - base.getY() - target.getHeight()));
        double dz = Math.max(0, Math.abs(eyes.getZ() - base.getZ()) - target.getWidth() / 2);
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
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
        if (windowStart.containsKey(uuid)) {
            long timeDiff = currentTime - windowStart.get(uuid);
            
            // Count attacks within a second of the first one of the window
            if (timeDiff < 1000) { // Less than 1 second
                // Counts the hits of a one-second window, and a hit 1 s or more after the window
                // began starts a new one at 1. With the default of 20, the 21st hit of a window
                // is flagged (the 22nd of the very first one, whose first hit is not counted).
                int count = attackCount.getOrDefault(uuid, 0) + 1;
                attackCount.put(uuid, count);
                
                // More than normal human limit
                if (count > plugin.getConfig().getInt("checks.killaura.max-attack-speed", 20)) {
                    flag(attacker);
                    event.setCancelled(true);
                }
            } else {
                attackCount.put(uuid, 1);
                windowStart.put(uuid, currentTime);
            }
        }
        
        // The first hit starts the first window.
        windowStart.putIfAbsent(uuid, currentTime);
    }
    
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        windowStart.remove(event.getPlayer().getUniqueId());
        attackCount.remove(event.getPlayer().getUniqueId());
    }
}
