/*
 * Flags bow releases that come too soon after the draw starts. A use-item listener stamps
 * bowPullStart when the main hand holds a bow. A block-dig listener, on the release-use-item
 * action with a bow still in hand, computes the draw time from that stamp, calls fail if it is
 * short, records the shot in lastBowShot, and clears the start. Both listeners are registered in
 * onEnable and removed in onDisable.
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

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class FastBowCheck extends Check {
    private final Map<UUID, Long> lastBowShot = new ConcurrentHashMap<>();
    private final Map<UUID, Long> bowPullStart = new ConcurrentHashMap<>();
    
    private final ProtocolManager protocolManager = ProtocolLibrary.getProtocolManager();
    private PacketAdapter useItemListener;
    private PacketAdapter blockDigListener;
    private long minPullTime;

    public FastBowCheck(VanguardAnticheat plugin) {
        super(plugin, "FastBow", CheckType.COMBAT, 
            plugin.getConfig().getDouble("anticheat.sensitivity.combat.fastbow.violation-threshold", 15.0));
        // Default 200 ms.
        this.minPullTime = plugin.getConfig().getLong("anticheat.sensitivity.combat.fastbow.min-pull-time", 200);
    }

    @Override
    public void onEnable() {
        // Listen for bow use
        useItemListener = new PacketAdapter(plugin, PacketType.Play.Client.USE_ITEM) {
            @Override
            public void onPacketReceiving(PacketEvent event) {
                Player player = event.getPlayer();
                ItemStack item = player.getInventory().getItemInMainHand();
                
                // Only the main hand is checked, so a bow held in the offhand is neither stamped
                // nor judged.
                if (item != null && item.getType() == Material.BOW) {
                    // A later use-item packet with a bow overwrites the stamp, so the draw is
                    // measured from the most recent one.
                    bowPullStart.put(player.getUniqueId(), System.currentTimeMillis());
                }
            }
        };
        protocolManager.addPacketListener(useItemListener);
        
        // Listen for bow release
        blockDigListener = new PacketAdapter(plugin, PacketType.Play.Client.BLOCK_DIG) {
            @Override
            public void onPacketReceiving(PacketEvent event) {
                Player player = event.getPlayer();
                UUID uuid = player.getUniqueId();
                PacketContainer packet = event.getPacket();
                
                // Dig packets also carry block-breaking actions; only the release action is
                // handled here.
                if (packet.getPlayerDigTypes().read(0).name().contains("RELEASE_USE_ITEM")) {
                    ItemStack item = player.getInventory().getItemInMainHand();
                    if (item != null && item.getType() == Material.BOW) {
                        long now = System.currentTimeMillis();
                        // With no recorded start, the draw time comes out as 0.
                        long pullStart = bowPullStart.getOrDefault(uuid, now);
                        long pullTime = now - pullStart;
                        
                        // The second test decides: with the default 200, a release fails only
                        // below 150 ms. Example: 140 ms fails and 170 ms passes. A draw time of 0
                        // fails for any minPullTime above 50.
                        if (pullTime < minPullTime && pullTime < minPullTime - 50) { // Allow 50ms tolerance
                            fail(player, "PullTime: " + pullTime + "ms");
                        }
                        
                        lastBowShot.put(uuid, now);
                        // With the start removed, the next release needs a fresh use-item stamp.
                        bowPullStart.remove(uuid);
                    }
                }
            }
        };
        protocolManager.addPacketListener(blockDigListener);
    }

    @Override
    public void onDisable() {
        protocolManager.removePacketListener(useItemListener);
        protocolManager.removePacketListener(blockDigListener);
    }
}
