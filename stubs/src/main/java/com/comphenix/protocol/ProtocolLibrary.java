// Stand-in for the Minecraft server: only the ProtocolLib members the plug-ins call.
package com.comphenix.protocol;

import org.bukkit.Bukkit;

public final class ProtocolLibrary {
    private ProtocolLibrary() {
    }

    /** The running server's manager. */
    public static ProtocolManager getProtocolManager() {
        return Bukkit.getServer().getProtocolManager();
    }
}
