/*
 * Flags players who stay airborne without their height changing. On each move that is not skipped,
 * it counts consecutive airborne moves per player and remembers the height reached; any exemption
 * or touching ground clears both maps, so the next airborne stretch starts from zero. From the
 * tenth airborne move it compares the new height with the last one. A change under 0.1 with no
 * solid block in the five below flags the player, and with setback enabled and more than five
 * stored violations, it also cancels the move and drops the player above solid ground further
 * down.
 */
package com.ixverex.anticheat.checks.movement;

import com.ixverex.anticheat.Vanguard;
import com.ixverex.anticheat.checks.Check;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.player.PlayerMoveEvent;

/**
 * Detects flying cheats
 */
public class FlyCheck extends Check {
    
    /**
     * Counts move events, not server ticks, since the last reset; the entry is removed rather than
     * zeroed, so an absent key means grounded or exempt.
     */
    private final Map<UUID, Integer> airborneTicks = new HashMap<>();
    private final Map<UUID, Double> lastY = new HashMap<>();
    
    public FlyCheck(Vanguard plugin) {
        super(plugin, "Fly");
    }
    
    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        
        if (isExempt(player) || player.getGameMode() == GameMode.CREATIVE || 
            player.getGameMode() == GameMode.SPECTATOR) {
            airborneTicks.remove(uuid);
            lastY.remove(uuid);
            return;
        }
        
        // Exempt if using elytra, in boat, on ladder, in water, etc.
        if (player.isGliding() || player.isSwimming() || player.isClimbing() || 
            player.isInWater() || player.getVehicle() != null) {
            airborneTicks.remove(uuid);
            lastY.remove(uuid);
            return;
        }
        
        Location to = event.getTo();
        if (to == null) return;
        
        // Check if on ground
        if (isOnGround(player)) {
            airborneTicks.remove(uuid);
            lastY.remove(uuid);
            return;
        }
        
        // Increment airborne ticks
        int ticks = airborneTicks.getOrDefault(uuid, 0) + 1;
        airborneTicks.put(uuid, ticks);
        
        // Check Y movement
        double currentY = to.getY();
        
        // The tenth airborne move is the first one compared, because the ninth stored its height
        // in lastY at the end of the handler.
        if (ticks >= 10) { // After 10 ticks (~0.5 seconds) in air
            Double previousY = lastY.get(uuid);
            if (previousY != null) {
                double yDiff = Math.abs(currentY - previousY);
                
                // If Y isn't changing much and not near ground, might be flying
                if (yDiff < 0.1 && !isNearGround(player, 5)) {
                    flag(player);
                    
                    // Setback
                    if (plugin.getConfig().getBoolean("checks.fly.setback", true)) {
                        int violations = plugin.getViolationManager().getViolations(player, checkName);
                        if (violations > 5) {
                            event.setCancelled(true);
                            
                            // Teleport back to safe location
                            Location safeLoc = findSafeLocation(player);
                            // Since isNearGround found nothing solid 1 to 5 blocks down, a landing
                            // spot can only come from 6 to 10 blocks down; if there is none, only
                            // the cancelled move holds the player back.
                            if (safeLoc != null) {
                                player.teleport(safeLoc);
                            }
                        }
                    }
                }
            }
        }
        
        lastY.put(uuid, currentY);
    }
    
    /**
     * Besides the player's own on-ground flag, a solid block 0.1 or 0.5 below the feet also counts
     * as ground.
     */
    private boolean isOnGround(Player player) {
        Location loc = player.getLocation();
        
        // Check if player is on ground using Minecraft's built-in method
        return player.isOnGround() || 
               loc.clone().subtract(0, 0.1, 0).getBlock().getType().isSolid() ||
               loc.clone().subtract(0, 0.5, 0).getBlock().getType().isSolid();
    }
    
    private boolean isNearGround(Player player, int maxDistance) {
        Location loc = player.getLocation();
        
        for (int i = 1; i <= maxDistance; i++) {
            Location checkLoc = loc.clone().subtract(0, i, 0);
            if (checkLoc.getBlock().getType().isSolid()) {
                return true;
            }
        }
        
        return false;
    }
    
    private Location findSafeLocation(Player player) {
        Location loc = player.getLocation();
        
        for (int i = 1; i <= 10; i++) {
            Location checkLoc = loc.clone().subtract(0, i, 0);
            if (checkLoc.getBlock().getType().isSolid()) {
                // Returns the space directly above the solid block, so the player ends up standing
                // on it.
                return checkLoc.clone().add(0, 1, 0);
            }
        }
        
        return null;
    }
}
