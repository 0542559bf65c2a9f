// Stand-in for the Minecraft server: only the Bukkit API members the plug-ins call.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.util.Vector;

public class Entity {
    private static int nextId = 1;
    private final int entityId = nextId++;
    private final UUID uniqueId;
    protected Location location;
    private Vector velocity = new Vector(0, 0, 0);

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

    public Vector getVelocity() {
        return velocity;
    }

    public void setVelocity(Vector velocity) {
        this.velocity = velocity;
    }

    public double getHeight() {
        // A fixed 1.8 in this stub, unlike Bukkit, where a player's height follows its pose and is
        // lower when sneaking or swimming.
        return 1.8;
    }

    public double getWidth() {
        return 0.6;
    }

    public boolean teleport(Location target) {
        location = target.clone();
        return true;
    }
}
