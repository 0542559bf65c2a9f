// Stand-in for the Minecraft server: only the Bukkit API members the plug-ins call.
package org.bukkit;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.block.Block;

/** Blocks kept in a map; an unset block is STONE below y=64 and AIR from y=64 up. */
public class World {
    private final String name;
    private final Map<String, Material> blocks = new HashMap<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public Material getType(int x, int y, int z) {
        return blocks.getOrDefault(x + "," + y + "," + z, y < 64 ? Material.STONE : Material.AIR);
    }

    public void setType(int x, int y, int z, Material type) {
        blocks.put(x + "," + y + "," + z, type);
    }
}
