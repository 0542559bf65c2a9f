// Stand-in for the Minecraft server: only the Bukkit API members the plug-ins call.
package org.bukkit.inventory;

import org.bukkit.event.inventory.InventoryType;

public class InventoryView {
    private final InventoryType type;

    public InventoryView(InventoryType type) {
        this.type = type;
    }

    /** The open inventory; the stand-in keeps no contents in it. */
    public Inventory getTopInventory() {
        return new Inventory();
    }

    public InventoryType getType() {
        return type;
    }
}
