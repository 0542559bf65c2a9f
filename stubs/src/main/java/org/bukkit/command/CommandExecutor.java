// Stand-in for the Minecraft server: only the Bukkit API members the plug-ins call.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
