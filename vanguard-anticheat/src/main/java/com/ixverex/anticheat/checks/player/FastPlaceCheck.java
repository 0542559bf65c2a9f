/*
 * Times use-item packets from players not in creative mode and fails any packet that arrives
 * sooner than the configured minimum after that player's previous one. The last time per player is
 * kept in a concurrent map written on every counted packet, so each gap is measured from the
 * packet just before it.
 */
package com.ixverex.anticheat.checks.player;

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

import org.bukkit.entity.Player;

public class FastPlaceCheck extends Check {
    
    private final Map<UUID, Long> lastPlace = new ConcurrentHashMap<>();
    private final ProtocolManager protocolManager;
    private PacketAdapter packetListener;
    private long minPlaceTime;
    
    public FastPlaceCheck(VanguardAnticheat plugin) {
        super(plugin, "FastPlace", CheckType.PLAYER, 
              plugin.getConfig().getDouble("anticheat.sensitivity.player.fastplace.violation-threshold", 20.0));
        this.protocolManager = ProtocolLibrary.getProtocolManager();
        // Minimum gap in ms, default 150.
        this.minPlaceTime = plugin.getConfig().getLong("anticheat.sensitivity.player.fastplace.min-place-time", 150);
    }
    
    @Override
    public void onEnable() {
        packetListener = new PacketAdapter(plugin, PacketType.Play.Client.USE_ITEM) {
            @Override
            public void onPacketReceiving(PacketEvent event) {
                Player player = event.getPlayer();
                UUID uuid = player.getUniqueId();
                
                // Creative packets are skipped before recording, so the stored time stays at the
                // last packet sent outside creative mode.
                if (player.getGameMode().name().equals("CREATIVE")) return;
                
                long now = System.currentTimeMillis();
                // A player's first packet compares with 0, a gap of the whole current epoch time,
                // so it never fails.
                long last = lastPlace.getOrDefault(uuid, 0L);
                
                // For example, packets at 1000 and 1100 ms are 100 ms apart, under 150, which
                // fails.
                if (now - last < minPlaceTime) {
                    fail(player, "Place time: " + (now - last) + "ms");
                }
                
                // Recorded even after a failure, so a burst is judged gap by gap.
                lastPlace.put(uuid, now);
            }
        };
        protocolManager.addPacketListener(packetListener);
    }
    
    @Override
    public void onDisable() {
        // The lastPlace map is kept.
        protocolManager.removePacketListener(packetListener);
    }
}
