// Stand-in for the Minecraft server: only the Bukkit API members the plug-ins call.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();

    String getName();
}
