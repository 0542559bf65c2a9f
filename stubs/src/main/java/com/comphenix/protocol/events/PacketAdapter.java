// Stand-in for the Minecraft server: only the ProtocolLib members the plug-ins call.
package com.comphenix.protocol.events;

import java.util.Set;

import org.bukkit.plugin.Plugin;

import com.comphenix.protocol.PacketType;

public abstract class PacketAdapter {
    protected final Plugin plugin;
    private final Set<PacketType> types;

    public PacketAdapter(Plugin plugin, PacketType... types) {
        this.plugin = plugin;
        this.types = Set.of(types);
    }

    public boolean listensTo(PacketType type) {
        return types.contains(type);
    }

    /**
     * Both handlers do nothing here, while ProtocolLib's PacketAdapter throws unless they are
     * overridden.
     */
    public void onPacketReceiving(PacketEvent event) {
    }

    public void onPacketSending(PacketEvent event) {
    }
}
