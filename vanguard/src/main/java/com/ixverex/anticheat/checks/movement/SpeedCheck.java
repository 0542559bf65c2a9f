package com.ixverex.anticheat.checks.movement;

import com.ixverex.anticheat.Vanguard;
import com.ixverex.anticheat.checks.Check;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.potion.PotionEffectType;

/**
 * Detects speed hack cheats
 */
public class SpeedCheck extends Check {
    
    public SpeedCheck(Vanguard plugin) {
        super(plugin, "Speed");
    }
    
    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        
        if (isExempt(player) || player.getGameMode() == GameMode.CREATIVE || 
            player.getGameMode() == GameMode.SPECTATOR) {
            return;
        }
        
        // Exempt if in vehicle, swimming, etc.
        if (player.isGliding() || player.isSwimming() || player.getVehicle() != null) {
            return;
        }
        
        Location from = event.getFrom();
        Location to = event.getTo();
        
        if (to == null) return;
        
        // Calculate horizontal distance (X and Z only)
        double distance = Math.sqrt(
            Math.pow(to.getX() - from.getX(), 2) + 
            Math.pow(to.getZ() - from.getZ(), 2)
        );
        
        // Expected max distance per tick (base speed is ~0.28 for walking)
        double baseSpeed = 0.28;
        // Default 0.28 × 1.3 = 0.364. Speed II (amplifier 1) adds 0.4 for 0.764, and sprinting
        // then gives 0.764 × 1.3 ≈ 0.993.
        double maxSpeed = baseSpeed * plugin.getConfig().getDouble("checks.speed.max-speed-multiplier", 1.3);
        
        // Account for speed potion effects
        if (player.hasPotionEffect(PotionEffectType.SPEED)) {
            // Non-null because hasPotionEffect was checked first.
            int amplifier = player.getPotionEffect(PotionEffectType.SPEED).getAmplifier();
            maxSpeed += (amplifier + 1) * 0.2;
        }
        
        // Account for sprinting
        if (player.isSprinting()) {
            // Applied after the potion bonus, so sprinting scales that bonus too.
            maxSpeed *= 1.3;
            // A sprint-jump adds 0.2 to the step it leaves the ground on, and the speed carries
            // on through the air, so a move that goes up or down may be 0.2 longer.
            if (to.getY() != from.getY()) {
                maxSpeed += 0.2;
            }
        }
        
        if (distance > maxSpeed) {
            flag(player);
            
            // Setback
            if (plugin.getConfig().getBoolean("checks.speed.setback", true)) {
                // Includes the violation flag() just added, so setback begins at the sixth Speed
                // violation.
                int violations = plugin.getViolationManager().getViolations(player, checkName);
                if (violations > 5) {
                    event.setCancelled(true);
                    // Returns the player to the position before this move.
                    player.teleport(from);
                }
            }
        }
    }
}
