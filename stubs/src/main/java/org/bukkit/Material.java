// Stand-in for the Minecraft server: only the Bukkit API members the plug-ins call.
package org.bukkit;

public enum Material {
    AIR(false), STONE(true);

    private final boolean solid;

    Material(boolean solid) {
        this.solid = solid;
    }

    public boolean isSolid() {
        return solid;
    }
}
