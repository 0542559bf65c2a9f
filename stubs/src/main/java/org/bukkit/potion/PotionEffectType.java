// Stand-in for the Minecraft server: only the Bukkit API members the plug-ins call.
package org.bukkit.potion;

public final class PotionEffectType {
    public static final PotionEffectType SPEED = new PotionEffectType("SPEED");

    private final String name;

    private PotionEffectType(String name) {
        this.name = name;
    }

    public static PotionEffectType getByName(String name) {
        return name.equalsIgnoreCase("SPEED") ? SPEED : null;
    }

    public String getName() {
        return name;
    }
}
