/*
 * Flags a totem of undying that appears in the offhand sooner than min-swap-time after the
 * previous offhand click. A ProtocolLib listener on inventory-click packets passes each click on
 * slot 45 to checkTotemSwap, scheduled for the next tick, when the inventory can be read. lastSwap
 * and hadTotem hold, per player, the time of the previous slot-45 click and whether a totem was in
 * the offhand after it. checkTotemSwap compares against both and then overwrites them. onDisable
 * removes both listeners and clears both maps.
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

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class AutoTotemCheck extends Check {
    private final Map<UUID, Long> lastSwap = new ConcurrentHashMap<>();
    private final Map<UUID, Boolean> hadTotem = new ConcurrentHashMap<>();
    
    private final ProtocolManager protocolManager = ProtocolLibrary.getProtocolManager();
    private PacketAdapter windowClickListener;
    private PacketAdapter heldItemListener;
    private long minSwapTime;

    public AutoTotemCheck(VanguardAnticheat plugin) {
        super(plugin, "AutoTotem", CheckType.COMBAT, 
            plugin.getConfig().getDouble("anticheat.sensitivity.combat.autototem.violation-threshold", 20.0));
        // Default 100 ms.
        this.minSwapTime = plugin.getConfig().getLong("anticheat.sensitivity.combat.autototem.min-swap-time", 100);
    }

    @Override
    public void onEnable() {
        // Listen for inventory packets to detect hotbar/offhand swaps
        windowClickListener =
            new PacketAdapter(plugin, PacketType.Play.Client.WINDOW_CLICK) {
                @Override
                public void onPacketReceiving(PacketEvent event) {
                    Player player = event.getPlayer();
                    
                    // Check if this is a swap involving the offhand
                    PacketContainer packet = event.getPacket();
                    // The clicked slot is taken from the packet's second integer field.
                    int slot = packet.getIntegers().read(1); // Slot number
                    
                    // Only clicks on slot 45 are checked, on the next tick, once the server has
                    // applied the click to the inventory.
                    if (slot == 45) { // Offhand slot
                        // The player is captured now and used on the next tick.
                        Bukkit.getScheduler().runTask(plugin, () -> checkTotemSwap(player));
                    }
                }
            };
        protocolManager.addPacketListener(windowClickListener);
        
        // Listen for hotbar changes
        heldItemListener =
            new PacketAdapter(plugin, PacketType.Play.Client.HELD_ITEM_SLOT) {
                @Override
                public void onPacketReceiving(PacketEvent event) {
                }
            };
        protocolManager.addPacketListener(heldItemListener);
    }
    
    private void checkTotemSwap(Player player) {
        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();
        // 0 means no earlier slot-45 click, which the last > 0 test below excludes.
        long last = lastSwap.getOrDefault(uuid, 0L);
        boolean hadTotemBefore = hadTotem.getOrDefault(uuid, false);
        boolean hasTotemNow = hasTotemInOffhand(player);
        
        // A totem appeared in the offhand shortly after the previous offhand click
        if (hasTotemNow && !hadTotemBefore && last > 0 && (now - last) < minSwapTime) {
            // Example: a click at t=1000 leaves the offhand empty; a click at 1060 brings a totem.
            // 60 < 100, so fail reports 60ms.
            fail(player, "Quick totem swap: " + (now - last) + "ms");
        }
        
        // Both entries are updated on every slot-45 click, flagged or not, so each click is
        // measured against the one before it.
        lastSwap.put(uuid, now);
        hadTotem.put(uuid, hasTotemNow);
    }
    
    private boolean hasTotemInOffhand(Player player) {
        ItemStack offhand = player.getInventory().getItemInOffHand();
        // Covers an empty offhand as well as a non-totem item.
        return offhand != null && offhand.getType() == Material.TOTEM_OF_UNDYING;
    }

    @Override
    public void onDisable() {
        protocolManager.removePacketListener(windowClickListener);
        protocolManager.removePacketListener(heldItemListener);
        // After clearing, the first click following a re-enable reads last as 0 and is never
        // flagged.
        lastSwap.clear();
        hadTotem.clear();
    }
}
