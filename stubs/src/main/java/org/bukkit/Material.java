// Stand-in for the Minecraft server: only the Bukkit API members the plug-ins call.
package org.bukkit;

public enum Material {
    AIR, WATER, LAVA, LADDER,
    STONE(true), COBBLESTONE(true), OBSIDIAN(true), DIRT(true), GRASS_BLOCK(true), SAND(true),
    COAL_ORE(true), IRON_ORE(true), GOLD_ORE(true), DIAMOND_ORE(true), LAPIS_ORE(true), REDSTONE_ORE(true),
    EMERALD_ORE(true), ANCIENT_DEBRIS(true),
    BOW, CROSSBOW, TRIDENT, SHIELD, TOTEM_OF_UNDYING, DIAMOND_PICKAXE,
    POTION, SPLASH_POTION, LINGERING_POTION, MILK_BUCKET, BREAD;

    private final boolean solid;

    Material() {
        this(false);
    }

    Material(boolean solid) {
        this.solid = solid;
    }

    public boolean isSolid() {
        return solid;
    }

    /** Bread is the stand-in's only food. */
    public boolean isEdible() {
        return this == BREAD;
    }
}
