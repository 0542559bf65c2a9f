/*
 * Compares how many arm-swing packets a player sends with how many attack packets they send. Two
 * ProtocolLib listeners each add to a running per-player total and then call checkSwingRatio. That
 * check only judges once more than five attacks are recorded. The swing total is also read by
 * getSwingCount, and onDisable removes both listeners registered in onEnable.
 */
package com.ixverex.anticheat.checks.combat;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.ixverex.anticheat.VanguardAnticheat;
import com.ixverex.anticheat.checks.Check;
import com.ixverex.anticheat.checks.CheckType;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public class NoSwingCheck extends Check {
    
    /**
     * Running totals keyed by player UUID, so the ratio covers all recorded traffic rather than a
     * recent window.
     */
    private final Map<UUID, Integer> swingCount = new ConcurrentHashMap<>();
    private final Map<UUID, Integer> attackCount = new ConcurrentHashMap<>();
    private final ProtocolManager protocolManager;
    private PacketAdapter armAnimationListener;
    private PacketAdapter useEntityListener;
    
    private double minSwingRatio;
    
    public NoSwingCheck(VanguardAnticheat plugin) {
        super(plugin, "NoSwing", CheckType.COMBAT, 
              plugin.getConfig().getDouble("anticheat.sensitivity.combat.noswing.violation-threshold", 20.0));
        this.protocolManager = ProtocolLibrary.getProtocolManager();
        this.minSwingRatio = plugin.getConfig().getDouble("anticheat.sensitivity.combat.noswing.min-swing-ratio", 0.8);
    }
    
    @Override
    public void onEnable() {
        armAnimationListener = new PacketAdapter(plugin, PacketType.Play.Client.ARM_ANIMATION) {
            @Override
            public void onPacketReceiving(PacketEvent event) {
                Player player = event.getPlayer();
                UUID uuid = player.getUniqueId();
                
                // A swing is counted for every arm-animation packet, whether or not an attack
                // follows it.
                int swings = swingCount.getOrDefault(uuid, 0) + 1;
                swingCount.put(uuid, swings);
                
                checkSwingRatio(player);
            }
        };
        protocolManager.addPacketListener(armAnimationListener);
        
        useEntityListener = new PacketAdapter(plugin, PacketType.Play.Client.USE_ENTITY) {
            @Override
            public void onPacketReceiving(PacketEvent event) {
                Player player = event.getPlayer();
                UUID uuid = player.getUniqueId();
                
                PacketContainer packet = event.getPacket();
                // An attack is detected when the enum constant's name contains ATTACK, rather than
                // by comparing it to a constant.
                if (packet.getEntityUseActions().read(0).name().contains("ATTACK")) {
                    int attacks = attackCount.getOrDefault(uuid, 0) + 1;
                    attackCount.put(uuid, attacks);
                    
                    checkSwingRatio(player);
                }
            }
        };
        protocolManager.addPacketListener(useEntityListener);
    }
    
    private void checkSwingRatio(Player player) {
        UUID uuid = player.getUniqueId();
        int swings = swingCount.getOrDefault(uuid, 0);
        int attacks = attackCount.getOrDefault(uuid, 0);
        
        // At least six attacks are needed. With 6 attacks and the default ratio of 0.8, 4 swings
        // give 0.67 and fail, while 5 swings give 0.83 and pass. Swing packets also trigger this
        // check, so each swing that still leaves the ratio below the minimum reports again.
        if (attacks > 5) {
            double ratio = (double) swings / attacks;
            if (ratio < minSwingRatio) {
                fail(player, String.format("Swing ratio: %.2f (%d/%d)", ratio, swings, attacks));
            }
        }
    }
    
    @Override
    public void onDisable() {
        protocolManager.removePacketListener(armAnimationListener);
        protocolManager.removePacketListener(useEntityListener);
    }
    
    /**
     * Total arm swings received from the player so far; /vanguard cps turns its growth into a
     * rate.
     */
    public int getSwingCount(UUID uuid) {
        return swingCount.getOrDefault(uuid, 0);
    }
}
