// Stand-in for the Minecraft server: only the Bukkit API members the plug-ins call.
package org.bukkit.permissions;

public enum PermissionDefault {
    TRUE, FALSE, OP
}
