// Stand-in for the Minecraft server: only the ProtocolLib members the plug-ins call.
package com.comphenix.protocol.events;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.reflect.StructureModifier;
import com.comphenix.protocol.wrappers.EnumWrappers;

/** A packet's type and its fields, grouped by field type as ProtocolLib reads them. */
public class PacketContainer {
    private final PacketType type;
    private final StructureModifier<Integer> integers = new StructureModifier<>(new ArrayList<>());
    private final StructureModifier<Double> doubles = new StructureModifier<>(new ArrayList<>());
    private final StructureModifier<EnumWrappers.EntityUseAction> entityUseActions = new StructureModifier<>(new ArrayList<>());
    private final StructureModifier<EnumWrappers.PlayerDigType> playerDigTypes = new StructureModifier<>(new ArrayList<>());

    public PacketContainer(PacketType type) {
        this.type = type;
    }

    public PacketType getType() {
        return type;
    }

    public StructureModifier<Integer> getIntegers() {
        return integers;
    }

    public StructureModifier<Double> getDoubles() {
        return doubles;
    }

    public StructureModifier<EnumWrappers.EntityUseAction> getEntityUseActions() {
        return entityUseActions;
    }

    public StructureModifier<EnumWrappers.PlayerDigType> getPlayerDigTypes() {
        return playerDigTypes;
    }

    /** The integer fields read as entity ids, each resolved to the online player with that id. */
    public StructureModifier<Entity> getEntityModifier(PacketEvent event) {
        List<Entity> entities = new ArrayList<>();
        for (int i = 0; i < integers.size(); i++) {
            int id = integers.read(i);
            entities.add(Bukkit.getOnlinePlayers().stream().filter(p -> p.getEntityId() == id).findFirst().orElse(null));
        }
        return new StructureModifier<>(entities);
    }
}
