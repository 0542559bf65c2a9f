// Stand-in for the Minecraft server: only the Bukkit API members the plug-ins call.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public class Block {
    private final World world;
    private final int x, y, z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public Block getRelative(BlockFace face) {
        return new Block(world, x + face.dx, y + face.dy, z + face.dz);
    }

    /**
     * Only stores the type, while Bukkit's setType also applies block physics.
     */
    public void setType(Material type) {
        world.setType(x, y, z, type);
    }

    public Material getType() {
        return world.getType(x, y, z);
    }
}
