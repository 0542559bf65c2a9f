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

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Measures the time from a use-item packet while holding a consumable to the matching
 * release-use-item dig packet.
 */
public class FastEatCheck extends Check {
    
    private final Map<UUID, EatData> eatData;
    private final ProtocolManager protocolManager;
    private PacketAdapter useItemListener;
    private PacketAdapter blockDigListener;
    /**
     * Minimum consume times in milliseconds, for food and for drinks respectively.
     */
    private static final long MIN_EAT_TIME = 1300;
    private static final long MIN_DRINK_TIME = 1000;
    
    public FastEatCheck(VanguardAnticheat plugin) {
        super(plugin, "FastEat", CheckType.PLAYER, 20.0);
        this.eatData = new HashMap<>();
        this.protocolManager = ProtocolLibrary.getProtocolManager();
    }
    
    @Override
    public void onEnable() {
        useItemListener = new PacketAdapter(plugin, PacketType.Play.Client.USE_ITEM) {
            @Override
            public void onPacketReceiving(PacketEvent event) {
                Player player = event.getPlayer();
                // Only the main hand is inspected; an item in the off hand never starts a timer.
                ItemStack item = player.getInventory().getItemInMainHand();
                
                if (isConsumable(item)) {
                    EatData data = eatData.computeIfAbsent(player.getUniqueId(), k -> new EatData());
                    // A repeated use packet restarts the timer and overwrites the item type.
                    data.startTime = System.currentTimeMillis();
                    data.itemType = item.getType();
                }
            }
        };
        protocolManager.addPacketListener(useItemListener);
        
        blockDigListener = new PacketAdapter(plugin, PacketType.Play.Client.BLOCK_DIG) {
            @Override
            public void onPacketReceiving(PacketEvent event) {
                Player player = event.getPlayer();
                UUID uuid = player.getUniqueId();
                PacketContainer packet = event.getPacket();
                
                // Matches by substring on the dig action name.
                if (packet.getPlayerDigTypes().read(0).name().contains("RELEASE_USE_ITEM")) {
                    EatData data = eatData.get(uuid);
                    if (data != null && data.startTime > 0) {
                        long eatTime = System.currentTimeMillis() - data.startTime;
                        long minTime = isPotion(data.itemType) ? MIN_DRINK_TIME : MIN_EAT_TIME;
                        
                        if (eatTime < minTime) {
                            fail(player, String.format("Time: %dms, Required: %dms", eatTime, minTime));
                            // Cancelling stops the too-early release packet from reaching the
                            // server.
                            event.setCancelled(true);
                        }
                        
                        // Resetting here means each start is measured once; later releases without
                        // a new start are ignored.
                        data.startTime = 0;
                        data.itemType = null;
                    }
                }
            }
        };
        protocolManager.addPacketListener(blockDigListener);
    }
    
    private boolean isConsumable(ItemStack item) {
        if (item == null) return false;
        Material type = item.getType();
        return type.isEdible() || isPotion(type);
    }
    
    /**
     * Milk buckets are timed as drinks, so they need only 1000 ms.
     */
    private boolean isPotion(Material type) {
        return type == Material.POTION || 
               type == Material.SPLASH_POTION || 
               type == Material.LINGERING_POTION || 
               type == Material.MILK_BUCKET;
    }
    
    @Override
    public void onDisable() {
        // The eatData map is kept.
        protocolManager.removePacketListener(useItemListener);
        protocolManager.removePacketListener(blockDigListener);
    }
    
    private static class EatData {
        private long startTime;
        private Material itemType;
    }
}
