/*
 * Lets a sender holding vanguard.broadcast.admin start, stop or reload the automatic broadcast
 * through the AutoBroadcastManager passed in. The first argument picks the action and is compared
 * case-insensitively. Every path returns true, so the server never shows the command's usage text.
 */
package com.ixverex.anticheat.broadcast;

import com.ixverex.anticheat.VanguardAnticheat;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class BroadcastAdminCommand implements CommandExecutor {
    private final VanguardAnticheat plugin;
    private final AutoBroadcastManager broadcastManager;

    public BroadcastAdminCommand(VanguardAnticheat plugin, AutoBroadcastManager broadcastManager) {
        this.plugin = plugin;
        this.broadcastManager = broadcastManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The denial text comes from the messages.no-permission config key.
        if (!sender.hasPermission("vanguard.broadcast.admin")) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                plugin.getConfig().getString("messages.no-permission")));
            return true;
        }

        if (args.length == 0) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&',
                "&cUsage: /broadcastadmin <start|stop|reload>"));
            return true;
        }

        String subCommand = args[0].toLowerCase();
        switch (subCommand) {
            case "start":
                // startAutoBroadcast returns without scheduling anything when
                // broadcast.auto.enabled is false, yet the started message is still sent.
                broadcastManager.startAutoBroadcast();
                sender.sendMessage(ChatColor.translateAlternateColorCodes('&',
                    "&aAuto-broadcast system started!"));
                break;

            case "stop":
                broadcastManager.stopAutoBroadcast();
                sender.sendMessage(ChatColor.translateAlternateColorCodes('&',
                    "&aAuto-broadcast system stopped!"));
                break;

            case "reload":
                // The config is reloaded first so the restarted task reads the new interval, order
                // and message list.
                plugin.reloadConfig();
                broadcastManager.reload();
                sender.sendMessage(ChatColor.translateAlternateColorCodes('&',
                    "&aAuto-broadcast configuration reloaded!"));
                break;

            default:
                sender.sendMessage(ChatColor.translateAlternateColorCodes('&',
                    "&cUsage: /broadcastadmin <start|stop|reload>"));
                break;
        }
        return true;
    }
}
