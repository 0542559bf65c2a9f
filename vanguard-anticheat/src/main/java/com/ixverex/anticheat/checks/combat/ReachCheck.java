/*
 * Measures how far a player is from the entity they attack and reports hits beyond a limit that
 * depends on game mode. The entity-use listener passes each ATTACK with a resolved target to
 * checkReach. checkReach takes the eye-to-center distance and subtracts allowances from
 * getPingCompensation and getMovementCompensation. It then compares the result with the configured
 * maximum plus the buffer and a fixed 0.2. Flagged hits are also stored in lastHits under the
 * player's UUID, replacing any earlier entry.
 */
package com.ixverex.anticheat.checks.combat;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.wrappers.EnumWrappers;
import com.ixverex.anticheat.VanguardAnticheat;
import com.ixverex.anticheat.checks.Check;
import com.ixverex.anticheat.checks.CheckType;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public class ReachCheck extends Check {
    
    /**
     * Holds only the latest flagged hit per player; hits that pass are never stored.
     */
    private final Map<UUID, HitData> lastHits = new ConcurrentHashMap<>();
    private final ProtocolManager protocolManager;
    private PacketAdapter packetListener;
    
    private double maxReachSurvival;
    private double maxReachCreative;
    private double bufferZone;
    
    public ReachCheck(VanguardAnticheat plugin) {
        super(plugin, "Reach", CheckType.COMBAT, 
              plugin.getConfig().getDouble("anticheat.sensitivity.combat.reach.violation-threshold", 30.0));
        this.protocolManager = ProtocolLibrary.getProtocolManager();
        
        this.maxReachSurvival = plugin.getConfig().getDouble("anticheat.sensitivity.combat.reach.max-reach-survival", 4.2);
        this.maxReachCreative = plugin.getConfig().getDouble("anticheat.sensitivity.combat.reach.max-reach-creative", 6.5);
        this.bufferZone = plugin.getConfig().getDouble("anticheat.sensitivity.combat.reach.buffer-zone", 0.7);
    }
    
    @Override
    public void onEnable() {
        // Ascolta pacchetti USE_ENTITY (attacchi)
        packetListener = new PacketAdapter(plugin, PacketType.Play.Client.USE_ENTITY) {
            @Override
            public void onPacketReceiving(PacketEvent event) {
                PacketContainer packet = event.getPacket();
                Player player = event.getPlayer();
                
                // Verifica se è un attacco
                if (packet.getEntityUseActions().read(0) == EnumWrappers.EntityUseAction.ATTACK) {
                    Entity target = packet.getEntityModifier(event).read(0);
                    // A target that cannot be resolved ends handling without any report.
                    if (target == null) {
                        return;
                    }
                    checkReach(player, target);
                }
            }
        };
        protocolManager.addPacketListener(packetListener);
    }
    
    private void checkReach(Player player, Entity target) {
        Location playerLoc = player.getLocation();
        Location targetLoc = target.getLocation();
        
        Vector playerEyes = playerLoc.clone().add(0, player.getEyeHeight(), 0).toVector();
        Vector targetPos = targetLoc.clone().add(0, target.getHeight() / 2, 0).toVector();
        
        double distance = playerEyes.distance(targetPos);
        
        // Compenso il ping e altri fattori
        double pingCompensation = getPingCompensation(player);
        double movementCompensation = getMovementCompensation(player, target);
        
        // Example: a distance of 6.0 blocks at 50 ms ping, with neither side moving, gives 6.0 -
        // 0.2 - 0 = 5.8.
        double compensatedDistance = distance - pingCompensation - movementCompensation;
        
        // Every game mode other than creative, including adventure and spectator, uses the
        // survival limit.
        double maxReach = player.getGameMode() == GameMode.CREATIVE 
                ? maxReachCreative 
                : maxReachSurvival;
        
        // The survival default gives 4.2 + 0.7 = 4.9, and the extra 0.2 below makes 5.1; creative
        // gives 7.4. The 5.8 example above therefore fails in survival and passes in creative.
        double threshold = maxReach + bufferZone;
        
        // Margine di errore aggiuntivo
        double extraTolerance = 0.2;
        
        if (compensatedDistance > threshold + extraTolerance) {
            String info = String.format("D: %.2f, Max: %.2f", compensatedDistance, maxReach);
            fail(player, info);
            
            // Salvo i dati dell'hit
            lastHits.put(player.getUniqueId(), new HitData(
                    compensatedDistance, 
                    player.getLocation(),
                    target.getLocation(),
                    System.currentTimeMillis()
            ));
        }
    }
    
    private double getPingCompensation(Player player) {
        int ping = player.getPing();
        // The allowance grows by 0.004 blocks per millisecond of reported ping and reaches its 1.0
        // cap at 250 ms; for example, 100 ms gives 0.4.
        return Math.min(ping * 0.004, 1.0);
    }
    
    private double getMovementCompensation(Player player, Entity target) {
        double compensation = 0.0;
        
        // Any nonzero velocity counts, so each moving side adds a flat 0.3 whatever its speed, and
        // the total is 0, 0.3 or 0.6.
        if (player.getVelocity().length() > 0) {
            compensation += 0.3;
        }
        
        if (target.getVelocity().length() > 0) {
            compensation += 0.3;
        }
        
        return Math.min(compensation, 1.0);
    }
    
    @Override
    public void onDisable() {
        protocolManager.removePacketListener(packetListener);
    }
    
    // Struttura dati per salvare informazioni sugli hit
    private static class HitData {
        /**
         * Snapshot of a flagged hit: the compensated distance, both locations read at flag time,
         * and wall-clock milliseconds.
         */
        private final double distance;
        private final Location playerLoc;
        private final Location targetLoc;
        private final long timestamp;
        
        public HitData(double distance, Location playerLoc, Location targetLoc, long timestamp) {
            this.distance = distance;
            this.playerLoc = playerLoc;
            this.targetLoc = targetLoc;
            this.timestamp = timestamp;
        }
    }
}
