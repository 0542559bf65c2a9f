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

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;

/**
 * Flags block placement faster than 12 per second, counted from client block-place packets. Also
 * flags placements farther than 4.5 blocks, the survival reach, from the player.
 */
public class ScaffoldCheck extends Check implements Listener {
    private final Map<UUID, ScaffoldData> playerData = new ConcurrentHashMap<>();
    private final ProtocolManager protocolManager;
    private PacketAdapter packetListener;
    
    /**
     * Per-player counting window: when it started, when the latest packet arrived, and how many
     * packets it has counted so far.
     */
    private static class ScaffoldData {
        long firstPlaceTime = 0;
        long lastPlaceTime = 0;
        int placementCount = 0;
    }
    
    public ScaffoldCheck(VanguardAnticheat plugin) {
        super(plugin, "Scaffold", CheckType.PLAYER, 20.0);
        this.protocolManager = ProtocolLibrary.getProtocolManager();
    }

    @Override
    public void onEnable() {
        // Listeners are registered here rather than in the constructor, so the check does nothing
        // until onEnable runs.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        
        // Register packet listener for block placement timing
        packetListener = new PacketAdapter(plugin, PacketType.Play.Client.BLOCK_PLACE) {
            @Override
            public void onPacketReceiving(PacketEvent event) {
                Player player = event.getPlayer();
                UUID playerId = player.getUniqueId();
                
                ScaffoldData data = playerData.computeIfAbsent(playerId, k -> new ScaffoldData());
                data.lastPlaceTime = System.currentTimeMillis();
                
                // Calculate BPS if we have previous placements
                if (data.placementCount > 0) {
                    long timeDiff = data.lastPlaceTime - data.firstPlaceTime;
                    
                    if (timeDiff < 1000) { // Within 1 second
                        // placementCount holds only the earlier packets in the window. For
                        // example, 12 earlier packets within 800 ms give 12 * 1000 / 800 = 15.0
                        // BPS, which fails. Fewer than 12 never fail, however close together, as
                        // a rate from two or three quick clicks says nothing of a second.
                        double blocksPerSecond = (double) data.placementCount * 1000 / timeDiff;
                        
                        if (data.placementCount >= 12 && blocksPerSecond > 12.0) {
                            fail(player, "BPS: " + String.format("%.1f", blocksPerSecond));
                        }
                    } else {
                        // Reset counters after a second
                        data.firstPlaceTime = data.lastPlaceTime;
                        // After the increment below, the current packet becomes the first of a new
                        // window with a count of 1.
                        data.placementCount = 0;
                    }
                } else {
                    // First packet of a window starts the clock. The increment below then sets the
                    // count to 1.
                    data.firstPlaceTime = data.lastPlaceTime;
                }
                
                data.placementCount++;
            }
        };
        protocolManager.addPacketListener(packetListener);
    }
    
    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        Player player = event.getPlayer();
        Block block = event.getBlock();
        Block against = event.getBlockAgainst();
        
        // Check block reach
        if (against.getType() != Material.AIR) {
            Location playerLoc = player.getLocation();
            Location blockLoc = block.getLocation();
            
            // Measured from the player's feet position to the block's minimum corner, not its
            // centre.
            double dist = playerLoc.distance(blockLoc);
            if (dist > 4.5) {
                fail(player, "Reach: " + String.format("%.2f", dist));
                // The violation is recorded first, then the placement is cancelled.
                event.setCancelled(true);
            }
        }
    }

    @Override
    public void onDisable() {
        protocolManager.removePacketListener(packetListener);
    }
}
