/*
 * Watches the rate of a player's movement packets, both too many per second and gaps that are too
 * long while moving. The listener receives position, look, position-and-look and flying packets,
 * and keeps per-player counters in a TimerData held in a concurrent map. Each window of at least
 * one second is turned into packets per second and compared with MAX_PACKETS_PER_SECOND.
 * Separately, a gap over 100 ms between packets, while the server-side position changed, raises a
 * suspicion counter that fails the player once it passes 10.
 */
package com.ixverex.anticheat.checks.movement;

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

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

public class TimerCheck extends Check {

    private final Map<UUID, TimerData> timerData = new ConcurrentHashMap<>();
    private final ProtocolManager protocolManager;
    private PacketAdapter packetListener;
    
    private static final long TIMER_CHECK_INTERVAL = 1000; // 1 sekunda
    private static final int MAX_PACKETS_PER_SECOND = 22; // Maksymalnie 22 pakietów na sekundę (20 normalnie + lag buffer)

    public TimerCheck(VanguardAnticheat plugin) {
        super(plugin, "Timer", CheckType.MOVEMENT, 20.0);
        this.protocolManager = ProtocolLibrary.getProtocolManager();
    }

    @Override
    public void onEnable() {
        packetListener = new PacketAdapter(plugin, 
                PacketType.Play.Client.POSITION,
                PacketType.Play.Client.POSITION_LOOK,
                PacketType.Play.Client.LOOK,
                PacketType.Play.Client.FLYING) {
            @Override
            public void onPacketReceiving(PacketEvent event) {
                Player player = event.getPlayer();
                UUID uuid = player.getUniqueId();
                long now = System.currentTimeMillis();
                Location currentLocation = player.getLocation();

                // A new entry starts its window at creation time, and the packet that creates it
                // is the first one counted.
                TimerData data = timerData.computeIfAbsent(uuid, k -> new TimerData());
                data.packets++;

                if (now - data.lastCheck >= TIMER_CHECK_INTERVAL) {
                    // The window is the real elapsed time, not a fixed second. Example: 33 packets
                    // over 1100 ms give 30.0 pps, which is above 22. The multiplier is then 1.5,
                    // which is not above 1.5, so no damage follows; 34 packets give about 30.9 pps
                    // and a multiplier near 1.55.
                    double pps = (data.packets * 1000.0) / (now - data.lastCheck);
                    
                    if (pps > MAX_PACKETS_PER_SECOND) {
                        double multiplier = pps / 20.0; // Normalna wartość to 20 PPS
                        fail(player, String.format("PPS: %.2f (%.1fx)", pps, multiplier));

                        if (multiplier > 1.5) {
                            // Never kills. A player at 2.0 health or less ends at exactly 1.0.
                            // Health is changed on the main thread, on the next tick, not on this
                            // network thread.
                            Bukkit.getScheduler().runTask(plugin, () -> player.setHealth(Math.max(1.0, player.getHealth() - 1.0)));
                        }
                    }

                    // The count is reset after every evaluated window, whether or not that window
                    // failed.
                    data.packets = 0;
                    data.lastCheck = now;
                }

                // This is skipped on the player's first packet, when there is no earlier time or
                // position.
                if (data.lastPacket != 0 && data.lastLocation != null) {
                    // Uses the server-side location, not the packet coordinates. So look-only and
                    // flying packets can count as moving once the server has moved the player.
                    boolean isMoving = currentLocation.distance(data.lastLocation) > 0.01;
                    
                    if (isMoving) {
                        long timeDiff = now - data.lastPacket;
                        
                        // Jeśli pakiety przychodzą zbyt wolno podczas ruchu (powyżej normalnego tickrate)
                        if (timeDiff > 100) { // 100ms = 10TPS
                            // It takes more than 10 slow gaps to fail, with one taken off for each
                            // normal gap or still packet. After a failure the counter starts again
                            // from zero.
                            data.suspiciousPackets++;
                            if (data.suspiciousPackets > 10) {
                                fail(player, "Timer Slow: " + timeDiff + "ms");
                                data.suspiciousPackets = 0;
                            }
                        } else {
                            data.suspiciousPackets = Math.max(0, data.suspiciousPackets - 1);
                        }
                    } else {
                        // Gracz nie rusza się - zmniejszamy licznik podejrzanych pakietów
                        data.suspiciousPackets = Math.max(0, data.suspiciousPackets - 1);
                    }
                }

                data.lastPacket = now;
                data.lastLocation = currentLocation.clone();
            }
        };
        protocolManager.addPacketListener(packetListener);
    }

    @Override
    public void onDisable() {
        protocolManager.removePacketListener(packetListener);
    }

    private static class TimerData {
        private int packets = 0;
        /**
         * Starts at creation time rather than zero, so the first window is measured from the first
         * packet.
         */
        private long lastCheck = System.currentTimeMillis();
        /**
         * Zero marks that no packet has been seen yet.
         */
        private long lastPacket = 0;
        private int suspiciousPackets = 0;
        private Location lastLocation = null;
    }
}
