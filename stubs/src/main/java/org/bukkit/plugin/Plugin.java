// Stand-in for the Minecraft server: only the Bukkit API members the plug-ins call.
package org.bukkit.plugin;

import java.util.logging.Logger;

public interface Plugin {
    String getName();

    Logger getLogger();
}
