// Stand-in for the Minecraft server: only the Bukkit API members the plug-ins call.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

public class Entity {
    private static int nextId = 1;
    private final int entityId = nextId++;
    private final UUID uniqueId;
    protected Location location;

    public Entity(UUID uniqueId, Location location) {
        this.uniqueId = uniqueId;
        this.location = location;
    }

    public int getEntityId() {
        return entityId;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    /** The stand-in has no vehicles. */
    public Entity getVehicle() {
        return null;
    }

    public boolean teleport(Location target) {
        location = target.clone();
        return true;
    }
}
