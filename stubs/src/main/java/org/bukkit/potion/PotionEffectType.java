// Stand-in for the Minecraft server: only the Bukkit API members the plug-ins call.
package org.bukkit.potion;

import java.util.List;

public final class PotionEffectType {
    public static final PotionEffectType SPEED = new PotionEffectType("SPEED");
    public static final PotionEffectType JUMP_BOOST = new PotionEffectType("JUMP_BOOST");
    public static final PotionEffectType LEVITATION = new PotionEffectType("LEVITATION");
    public static final PotionEffectType HASTE = new PotionEffectType("HASTE");
    public static final PotionEffectType INVISIBILITY = new PotionEffectType("INVISIBILITY");
    private static final List<PotionEffectType> ALL = List.of(SPEED, JUMP_BOOST, LEVITATION, HASTE, INVISIBILITY);

    private final String name;

    private PotionEffectType(String name) {
        this.name = name;
    }

    public static PotionEffectType getByName(String name) {
        // Only these five types exist here, so any other name gives null, even one Bukkit knows.
        return ALL.stream().filter(type -> type.name.equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public String getName() {
        return name;
    }
}
