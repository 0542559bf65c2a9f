/*
 * On each position packet, when the player has an open view that is not the crafting view,
 * compares the packet's X and Z with the server's current location. It fails if either differs by
 * more than 0.1 blocks. No per-player state is kept; only the listener, added in onEnable and
 * removed in onDisable.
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

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;

public class InventoryMoveCheck extends Check {
    
    private final ProtocolManager protocolManager;
    private PacketAdapter packetListener;
    
    public InventoryMoveCheck(VanguardAnticheat plugin) {
        super(plugin, "InventoryMove", CheckType.PLAYER, 
              plugin.getConfig().getDouble("anticheat.sensitivity.player.inventorymove.violation-threshold", 15.0));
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
                
                // A closed inventory still reports the player's crafting view as its top inventory
                if (player.getOpenInventory() != null && 
                    player.getOpenInventory().getTopInventory() != player.getInventory() &&
                    player.getOpenInventory().getType() != InventoryType.CRAFTING) {
                    
                    // Double index 0 is X and index 2 is Z; index 1, the Y, is not read.
                    PacketContainer packet = event.getPacket();
                    // Horizontal movement relative to the last known server-side position
                    double x = packet.getDoubles().read(0) - player.getLocation().getX();
                    double z = packet.getDoubles().read(2) - player.getLocation().getZ();
                    
                    // Either axis alone is enough. For example, a packet X of 100.25 against a
                    // server X of 100.1 differs by 0.15, which fails. Vertical motion is never
                    // judged.
                    if (Math.abs(x) > 0.1 || Math.abs(z) > 0.1) {
                        fail(player, "Moving while inventory open");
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
}
