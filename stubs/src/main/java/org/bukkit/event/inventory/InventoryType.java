// Stand-in for the Minecraft server: only the Bukkit API members the plug-ins call.
package org.bukkit.event.inventory;

/** CRAFTING is the player's own inventory, open whenever no other is. */
public enum InventoryType {
    CRAFTING, CHEST, FURNACE, WORKBENCH
}
