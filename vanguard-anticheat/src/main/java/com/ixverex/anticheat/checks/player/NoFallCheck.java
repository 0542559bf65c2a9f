/*
 * Keeps each player's last reported Y and its arrival time from position packets. When a packet's
 * Y is lower, it turns the drop into blocks per second since the previous packet. It fails below
 * 0.5, or below 3.0 when the server's fall distance is over 3. Both maps are written on every
 * packet from a player not in creative mode, including rising and level ones, so each rate covers
 * only one packet interval.
 */
package com.ixverex.anticheat.checks.player;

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

public class NoFallCheck extends Check {
    
    private final Map<UUID, Double> lastReportedY = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastReportedTime = new ConcurrentHashMap<>();
    private final ProtocolManager protocolManager;
    private PacketAdapter packetListener;
    
    public NoFallCheck(VanguardAnticheat plugin) {
        // Uses a fixed violation threshold of 15, not a config value.
        super(plugin, "NoFall", CheckType.PLAYER, 15.0);
        this.protocolManager = ProtocolLibrary.getProtocolManager();
    }
    
    @Override
    public void onEnable() {
        packetListener = new PacketAdapter(plugin, 
            PacketType.Play.Client.POSITION,
            PacketType.Play.Client.POSITION_LOOK) {
            @Override
            public void onPacketReceiving(PacketEvent event) {
                Player player = event.getPlayer();
                UUID uuid = player.getUniqueId();
                PacketContainer packet = event.getPacket();
                
                // Creative packets are neither judged nor recorded.
                if (player.getGameMode().name().equals("CREATIVE")) return;
                
                double y = packet.getDoubles().read(1);
                
                if (lastReportedY.containsKey(uuid)) {
                    double lastY = lastReportedY.get(uuid);
                    // Both maps are written together below, so a stored Y always has its time.
                    long lastTime = lastReportedTime.get(uuid);
                    long currentTime = System.currentTimeMillis();
                    
                    if (y < lastY) {
                        // For example, a drop of 0.08 over 50 ms is 1.6 blocks/s. Two packets in
                        // the same millisecond divide by zero, giving Infinity, which never fails.
                        double fallSpeed = (lastY - y) / ((currentTime - lastTime) / 1000.0);
                        
                        // A slow descent fails outright; a moderate one fails only while the
                        // server counts more than 3 blocks of falling.
                        if (fallSpeed < 0.5 || (fallSpeed < 3.0 && player.getFallDistance() > 3.0)) {
                            fail(player, "Speed: " + String.format("%.2f", fallSpeed));
                        }
                    }
                }
                
                lastReportedY.put(uuid, y);
                // Reads the clock again instead of reusing currentTime, which is only set on the
                // branch above.
                lastReportedTime.put(uuid, System.currentTimeMillis());
            }
        };
        protocolManager.addPacketListener(packetListener);
    }
    
    @Override
    public void onDisable() {
        // The per-player maps are kept.
        protocolManager.removePacketListener(packetListener);
    }
}
