/*
 * Pairs ProtocolLib use-item and dig packets with Bukkit's consume event to time eating and
 * drinking. A use-item packet while the main hand holds a consumable stores the start time and
 * item type. The consume event takes that entry and fails the player if less than 1000 ms (drinks)
 * or 1300 ms (food) passed. Packet handlers and the event handler share one concurrent map. Both
 * listeners and the event registration are set up in onEnable.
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

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Measures the time from a use-item packet while holding a consumable to the moment the item is
 * consumed. A release-use-item dig packet before that ends the eating, and is not judged.
 */
public class FastEatCheck extends Check implements Listener {
    
    /**
     * Holds at most one pending start per player.
     */
    private final Map<UUID, EatData> eatData;
    private final ProtocolManager protocolManager;
    private PacketAdapter useItemListener;
    private PacketAdapter blockDigListener;
    /**
     * Minimum ms for items that are not drinks; the drink minimum follows.
     */
    private static final long MIN_EAT_TIME = 1300;
    private static final long MIN_DRINK_TIME = 1000;
    
    public FastEatCheck(VanguardAnticheat plugin) {
        // Uses a fixed violation threshold of 20, not a config value.
        super(plugin, "FastEat", CheckType.PLAYER, 20.0);
        this.eatData = new ConcurrentHashMap<>();
        this.protocolManager = ProtocolLibrary.getProtocolManager();
    }
    
    @Override
    public void onEnable() {
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        
        useItemListener = new PacketAdapter(plugin, PacketType.Play.Client.USE_ITEM) {
            @Override
            public void onPacketReceiving(PacketEvent event) {
                Player player = event.getPlayer();
                // Only the main hand is checked. An off-hand item never starts a timer, so its
                // consume event finds no entry and is not judged.
                ItemStack item = player.getInventory().getItemInMainHand();
                
                if (isConsumable(item)) {
                    // Reuses a pending entry, so each further use packet moves the start time
                    // later.
                    EatData data = eatData.computeIfAbsent(player.getUniqueId(), k -> new EatData());
                    data.startTime = System.currentTimeMillis();
                    // The type at the start decides whether the drink or the eat minimum applies.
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
                
                // Matches by substring on the dig action name. Letting go before the item is
                // eaten only stops eating, so the start is dropped.
                if (packet.getPlayerDigTypes().read(0).name().contains("RELEASE_USE_ITEM")) {
                    eatData.remove(uuid);
                }
            }
        };
        protocolManager.addPacketListener(blockDigListener);
    }
    
    @EventHandler
    public void onItemConsume(PlayerItemConsumeEvent event) {
        Player player = event.getPlayer();
        // Removing here means each start is measured once, and the map keeps no finished eating.
        EatData data = eatData.remove(player.getUniqueId());
        if (data != null) {
            long eatTime = System.currentTimeMillis() - data.startTime;
            // For example, a potion consumed 800 ms after its start is under 1000 and fails.
            long minTime = isDrink(data.itemType) ? MIN_DRINK_TIME : MIN_EAT_TIME;
            
            if (eatTime < minTime) {
                fail(player, String.format("Time: %dms, Required: %dms", eatTime, minTime));
                // Cancelling keeps the item from being consumed.
                event.setCancelled(true);
            }
        }
    }
    
    private boolean isConsumable(ItemStack item) {
        if (item == null) return false;
        Material type = item.getType();
        // True for edible materials and for the four drink types.
        return type.isEdible() || isDrink(type);
    }
    
    private boolean isDrink(Material type) {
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
    
    /**
     * Mutable holder, updated in place by the use-item handler.
     */
    private static class EatData {
        private long startTime;
        private Material itemType;
    }
}
