/*
 * Flags attacks that arrive too fast or from too far away. A ProtocolLib listener on incoming
 * entity-use packets reacts only to ATTACK actions on living targets: it first records a timestamp
 * through trackAttackRate, then measures the distance from the player's eyes to the target's
 * center. Both tests report through the base class fail method, and punish kicks the player.
 * onDisable removes the same listener instance that onEnable registered, and the limits are read
 * from config once in the constructor.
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

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public class KillAuraCheck extends Check {
    
    /**
     * Per-player attack times in milliseconds, oldest first; a deque is created on the first
     * attack and trimmed on each new one.
     */
    private final Map<UUID, Deque<Long>> attackTimestamps = new ConcurrentHashMap<>();
    private final ProtocolManager protocolManager;
    private PacketAdapter packetListener;
    private int maxCPS;
    private long cpsWindow;
    private double reachThreshold;
    
    public KillAuraCheck(VanguardAnticheat plugin) {
        super(plugin, "KillAura", CheckType.COMBAT, 
              plugin.getConfig().getDouble("anticheat.sensitivity.combat.killaura.violation-threshold", 45.0));
        this.protocolManager = ProtocolLibrary.getProtocolManager();
        this.maxCPS = plugin.getConfig().getInt("anticheat.sensitivity.combat.killaura.max-cps", 40);
        this.cpsWindow = plugin.getConfig().getLong("anticheat.sensitivity.combat.killaura.cps-window", 2500);
        this.reachThreshold = plugin.getConfig().getDouble("anticheat.sensitivity.combat.killaura.reach-threshold", 6.5);
    }
    
    @Override
    public void onEnable() {
        packetListener = new PacketAdapter(plugin, PacketType.Play.Client.USE_ENTITY) {
            @Override
            public void onPacketReceiving(PacketEvent event) {
                PacketContainer packet = event.getPacket();
                Player player = event.getPlayer();
                
                if (packet.getEntityUseActions().read(0) == EnumWrappers.EntityUseAction.ATTACK) {
                    Entity target = packet.getEntityModifier(event).read(0);
                    
                    // Non-living targets return before trackAttackRate runs, so they add nothing
                    // to the attack rate either.
                    if (!(target instanceof LivingEntity)) {
                        return;
                    }
                    
                    trackAttackRate(player);
                    
                    Location playerLoc = player.getLocation();
                    Location targetLoc = target.getLocation();
                    
                    Vector playerEyes = playerLoc.clone().add(0, player.getEyeHeight(), 0).toVector();
                    // Distance is measured to the vertical middle of the target's box, so a target
                    // of height 1.8 is aimed at 0.9 above its feet.
                    Vector targetCenter = targetLoc.clone().add(0, target.getHeight() / 2, 0).toVector();
                    
                    double distance = playerEyes.distance(targetCenter);
                    double buffer = 0.3;
                    
                    // With the default threshold of 6.5 the limit is 6.8: a distance of 6.81 fails
                    // and 6.80 passes.
                    if (distance > reachThreshold + buffer) {
                        fail(player, "Reach: " + String.format("%.2f", distance));
                    }
                }
            }
        };
        protocolManager.addPacketListener(packetListener);
    }
    
    @Override
    public void onDisable() {
        protocolManager.removePacketListener(packetListener);
    }
    
    @Override
    protected void punish(Player player) {
        player.kickPlayer(ChatColor.RED + "Kickato per Cheating\n" + ChatColor.GRAY + "Motivo: KillAura");
    }
    
    private void trackAttackRate(Player player) {
        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();
        Deque<Long> history = attackTimestamps.computeIfAbsent(uuid, k -> new ArrayDeque<>());
        
        history.addLast(now);
        
        // Timestamps strictly older than now minus the window are dropped; one exactly at the
        // boundary is still counted.
        long windowStart = now - cpsWindow;
        while (!history.isEmpty() && history.peekFirst() < windowStart) {
            history.pollFirst();
        }
        
        int attacks = history.size();
        // The rate is attacks per second over the whole window, not since the first attack. With
        // the defaults of 2500 ms and 40, 106 attacks give 42.4 and fail, while 105 give exactly
        // 42.0 and pass.
        double rate = (attacks * 1000.0) / cpsWindow;
        
        if (rate > maxCPS + 2) {
            fail(player, "APS: " + String.format("%.2f", rate));
        }
    }
}
