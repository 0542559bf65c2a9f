// Stand-in for the Minecraft server: only the Bukkit API members the plug-ins call.
package org.bukkit.inventory;

import org.bukkit.Material;

/** A player's hands; the stand-in keeps no other slots. */
public class PlayerInventory extends Inventory {
    private ItemStack mainHand = new ItemStack(Material.AIR);
    private ItemStack offHand = new ItemStack(Material.AIR);

    public ItemStack getItemInMainHand() {
        return mainHand;
    }

    public ItemStack getItemInOffHand() {
        return offHand;
    }

    public void setItemInMainHand(ItemStack item) {
        mainHand = item;
    }

    public void setItemInOffHand(ItemStack item) {
        offHand = item;
    }

    public void clear() {
        mainHand = new ItemStack(Material.AIR);
        offHand = new ItemStack(Material.AIR);
    }
}
