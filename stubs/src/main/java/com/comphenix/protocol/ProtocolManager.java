// Stand-in for the Minecraft server: only the ProtocolLib members the plug-ins call.
package com.comphenix.protocol;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;

/** Holds the packet adapters and hands each packet to those listening for its type. */
public class ProtocolManager {
    private final List<PacketAdapter> adapters = new ArrayList<>();

    public void addPacketListener(PacketAdapter adapter) {
        adapters.add(adapter);
    }

    public void removePacketListener(PacketAdapter adapter) {
        adapters.remove(adapter);
    }

    /** Passes a packet between the player's client and the server; true unless an adapter cancelled it. */
    public boolean pass(Player player, PacketContainer packet) {
        PacketEvent event = new PacketEvent(packet, player);
        for (PacketAdapter adapter : List.copyOf(adapters)) {
            if (!adapter.listensTo(packet.getType())) continue;
            if (packet.getType().isClient()) {
                adapter.onPacketReceiving(event);
            } else {
                adapter.onPacketSending(event);
            }
        }
        return !event.isCancelled();
    }
}
