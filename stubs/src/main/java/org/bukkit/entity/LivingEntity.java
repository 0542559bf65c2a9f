// Stand-in for the Minecraft server: only the Bukkit API members the plug-ins call.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

/** An entity with health; the stand-in's only living entities are players. */
public class LivingEntity extends Entity {
    private double health = 20;

    public LivingEntity(UUID uniqueId, Location location) {
        super(uniqueId, location);
    }

    public double getHealth() {
        return health;
    }

    public void setHealth(double health) {
        this.health = health;
    }

    public double getMaxHealth() {
        return 20;
    }

    public double getEyeHeight() {
        return 1.62;
    }
}
