/*
 * Flags runs of arm-swing packets that arrive less than 50 ms apart. A ProtocolLib listener,
 * registered in onEnable and removed in onDisable, times each swing per player. lastSwing holds
 * the previous swing, and consistentClicks counts consecutive fast gaps, resetting to 0 on any
 * slower gap. Once the count passes max-consistency, each further fast swing calls fail.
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

import org.bukkit.entity.Player;

public class AutoClickerCheck extends Check {
    private final Map<UUID, Long> lastSwing = new ConcurrentHashMap<>();
    private final Map<UUID, Integer> consistentClicks = new ConcurrentHashMap<>();
    
    private final ProtocolManager protocolManager = ProtocolLibrary.getProtocolManager();
    private PacketAdapter packetListener;
    private int maxConsistency;

    public AutoClickerCheck(VanguardAnticheat plugin) {
        super(plugin, "AutoClicker", CheckType.COMBAT, 
            plugin.getConfig().getDouble("anticheat.sensitivity.combat.autoclicker.violation-threshold", 25.0));
        // With the default 20, fail starts on the 21st consecutive fast swing.
        this.maxConsistency = plugin.getConfig().getInt("anticheat.sensitivity.combat.autoclicker.max-consistency", 20);
    }

    @Override
    public void onEnable() {
        packetListener =
            new PacketAdapter(plugin, PacketType.Play.Client.ARM_ANIMATION) {
                @Override
                public void onPacketReceiving(PacketEvent event) {
                    Player player = event.getPlayer();
                    UUID uuid = player.getUniqueId();
                    
                    // Creative players return before lastSwing is updated, so their swings never
                    // feed the count.
                    if (player.getGameMode().name().equals("CREATIVE")) return;
                    
                    long now = System.currentTimeMillis();
                    // A player's first swing defaults to now, so its gap is 0 and it counts as
                    // fast.
                    long last = lastSwing.getOrDefault(uuid, now);
                    
                    // Example: swings 40 ms apart raise the count each time; one 60 ms gap sets it
                    // back to 0.
                    if (now - last < 50) { // Less than 50ms between swings is suspicious
                        int consistent = consistentClicks.getOrDefault(uuid, 0) + 1;
                        consistentClicks.put(uuid, consistent);
                        
                        if (consistent > maxConsistency) {
                            fail(player, "Consistent CPS: " + consistent);
                        }
                    } else {
                        consistentClicks.put(uuid, 0);
                    }
                    
                    // Stored after the comparison, so the next swing measures its gap from this
                    // one.
                    lastSwing.put(uuid, now);
                }
            };
        protocolManager.addPacketListener(packetListener);
    }

    @Override
    public void onDisable() {
        protocolManager.removePacketListener(packetListener);
    }
}
