// Stand-in for the Minecraft server: only the Bukkit API members the plug-ins call.
package org.bukkit.enchantments;

public final class Enchantment {
    public static final Enchantment EFFICIENCY = new Enchantment();

    private Enchantment() {
    }
}
