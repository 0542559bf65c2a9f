// Stand-in for the Minecraft server: only the Bukkit API members the plug-ins call.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

/** A command of a plugin.yml; runs its executor, else the plug-in's onCommand, and on false the usage. */
public class PluginCommand extends Command {
    private final JavaPlugin plugin;
    private CommandExecutor executor;

    public PluginCommand(String name, String usage, List<String> aliases, JavaPlugin plugin) {
        super(name, usage, aliases);
        this.plugin = plugin;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public JavaPlugin getPlugin() {
        return plugin;
    }

    public boolean execute(CommandSender sender, String label, String[] args) {
        boolean handled = (executor != null ? executor : plugin).onCommand(sender, this, label, args);
        if (!handled && !getUsage().isEmpty()) {
            sender.sendMessage(getUsage().replace("<command>", label));
        }
        return handled;
    }
}
