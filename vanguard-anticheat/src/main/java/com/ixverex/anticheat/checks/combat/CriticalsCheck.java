/*
 * Flags attacks made while slightly airborne, with a fall distance above 0 but below
 * min-fall-distance. A movement-packet listener keeps a JumpData per player: on each packet it
 * copies the player's fall distance, runs a ground test, and stamps the time of each air-to-ground
 * change. An attack listener then calls checkCriticals, which reads that state. Both listeners are
 * registered in onEnable and removed in onDisable. A player who has sent no movement packet yet
 * has no JumpData, so their attacks are not judged.
 */
package com.ixverex.anticheat.checks.combat;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketEvent;
import com.ixverex.anticheat.VanguardAnticheat;
import com.ixverex.anticheat.checks.Check;
import com.ixverex.anticheat.checks.CheckType;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;

public class CriticalsCheck extends Check {
    private final Map<UUID, JumpData> jumpData = new ConcurrentHashMap<>();
    
    private final ProtocolManager protocolManager = ProtocolLibrary.getProtocolManager();
    private PacketAdapter useEntityListener;
    private PacketAdapter positionListener;
    private double minFallDistance;
    private long landingBuffer;
    
    public CriticalsCheck(VanguardAnticheat plugin) {
        super(plugin, "Criticals", CheckType.COMBAT, 
            plugin.getConfig().getDouble("anticheat.sensitivity.combat.criticals.violation-threshold", 30.0));
        this.minFallDistance = plugin.getConfig().getDouble("anticheat.sensitivity.combat.criticals.min-fall-distance", 0.05);
        this.landingBuffer = plugin.getConfig().getLong("anticheat.sensitivity.combat.criticals.landing-buffer", 2000);
    }

    @Override
    public void onEnable() {
        // Listen for attack packets
        useEntityListener =
            new PacketAdapter(plugin, PacketType.Play.Client.USE_ENTITY) {
                @Override
                public void onPacketReceiving(PacketEvent event) {
                    Player player = event.getPlayer();
                    if (player.getGameMode() == GameMode.CREATIVE) return;
                    
                    // Only attack actions go on; interactions with entities are ignored.
                    if (event.getPacket().getEntityUseActions().read(0).name().contains("ATTACK")) {
                        checkCriticals(player);
                    }
                }
            };
        protocolManager.addPacketListener(useEntityListener);
        
        // Track player movement for landing buffer
        positionListener =
            new PacketAdapter(plugin, 
                PacketType.Play.Client.POSITION, 
                PacketType.Play.Client.POSITION_LOOK) {
                @Override
                public void onPacketReceiving(PacketEvent event) {
                    Player player = event.getPlayer();
                    UUID uuid = player.getUniqueId();
                    // Position, fall distance and ground state are read from the player, not from
                    // the packet.
                    Location loc = player.getLocation();
                    
                    JumpData data = jumpData.computeIfAbsent(uuid, k -> new JumpData());
                    // Overwritten on every movement packet, so an attack sees the value from the
                    // most recent one.
                    data.fallDistance = player.getFallDistance();
                    // wasOnGround must be copied before onGround is replaced; in the other order
                    // the landing test below could never be true.
                    data.wasOnGround = data.onGround;
                    data.onGround = isOnGround(loc);
                    
                    // Track landings
                    if (!data.wasOnGround && data.onGround) {
                        // Example: a packet in the air followed by one over a solid block stamps
                        // lastLanding, and attacks during the next landing-buffer ms are not
                        // flagged.
                        data.lastLanding = System.currentTimeMillis();
                    }
                }
            };
        protocolManager.addPacketListener(positionListener);
    }
    
    /**
     * Fails when the player is not on ground, has fallen, but less than min-fall-distance (default
     * 0.05), not in water or on a ladder, has no jump boost, and more than landing-buffer (default
     * 2000 ms) has passed since the last landing. A player still rising has fallen nothing and
     * deals no critical hit, so is not judged. lastLanding starts at 0, so before any landing
     * the buffer counts as passed.
     */
    private void checkCriticals(Player player) {
        UUID uuid = player.getUniqueId();
        JumpData data = jumpData.get(uuid);
        
        // No JumpData exists before the first movement packet.
        if (data == null) return;
        
        // Check for valid critical hit conditions
        boolean inWater = player.getLocation().getBlock().getType() == Material.WATER;
        boolean hasJumpBoost = player.hasPotionEffect(PotionEffectType.JUMP_BOOST);
        boolean onLadder = player.getLocation().getBlock().getType() == Material.LADDER;
        
        // Attacking while airborne without having fallen enough is flagged
        if (!data.onGround && 
            data.fallDistance > 0 &&
            data.fallDistance < minFallDistance && 
            !inWater && 
            !hasJumpBoost && 
            !onLadder &&
            System.currentTimeMillis() - data.lastLanding > landingBuffer) {
            
            // Ground always prints false here, since only airborne attacks reach this line.
            // Example: fall distance 0.03 with the last landing 3 s ago reports FD: 0.03, Ground:
            // false.
            fail(player, String.format("FD: %.2f, Ground: %s", 
                data.fallDistance, data.onGround));
        }
    }
    
    private boolean isOnGround(Location loc) {
        // A solid block 0.1 below the feet counts as ground; clone leaves the passed location
        // unchanged.
        return loc.clone().subtract(0, 0.1, 0).getBlock().getType().isSolid();
    }

    @Override
    public void onDisable() {
        protocolManager.removePacketListener(useEntityListener);
        protocolManager.removePacketListener(positionListener);
    }
    
    private static class JumpData {
        /**
         * Starts true so that a first packet on the ground is not taken as a landing.
         */
        private boolean onGround = true;
        private boolean wasOnGround = true;
        private float fallDistance = 0;
        private long lastLanding = 0;
    }
}
