// Stand-in for the Minecraft server: only the Bukkit API members the plug-ins call.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;

public class ItemStack {
    private final Material type;

    public ItemStack(Material type) {
        this.type = type;
    }

    public Material getType() {
        return type;
    }

    /** The stand-in's items carry no enchantments. */
    public int getEnchantmentLevel(Enchantment enchantment) {
        return 0;
    }
}
