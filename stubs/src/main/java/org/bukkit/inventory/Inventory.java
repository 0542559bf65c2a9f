// Stand-in for the Minecraft server: only the Bukkit API members the plug-ins call.
package org.bukkit.inventory;

public class Inventory {
}
