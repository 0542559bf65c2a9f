/*
 * Handles the warn command: after the permission and argument checks, it resolves the named player
 * whether or not they are online, stores a permanent WARN punishment through the plugin's
 * punishment manager, then reads back that player's warnings to report the new total. The target,
 * if online, is told the issuer, reason and count, and the sender gets a confirmation. Every path
 * returns true, so Bukkit never adds its own usage message.
 */
package com.ixverex.anticheat.commands;

import com.ixverex.anticheat.Vanguard;
import com.ixverex.anticheat.punishment.Punishment;
import com.ixverex.anticheat.punishment.PunishmentType;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Records a warning and tells the target, when online, how many warnings they now hold.
 */
public class WarnCommand implements CommandExecutor {

    /**
     * Gives access to the punishment manager that holds the stored warnings.
     */
    private final Vanguard plugin;

    public WarnCommand(Vanguard plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("vanguard.warn")) {
            sender.sendMessage(ChatColor.RED + "You don't have permission to use this command!");
            return true;
        }

        if (args.length < 1) {
            sender.sendMessage(ChatColor.RED + "Usage: /warn <player> [reason]");
            return true;
        }

        // A name that is not online still yields a player record, so offline players can be
        // warned.
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[0]);
        // A warning never expires; its duration only marks it permanent.
        Punishment warning = new Punishment(target.getUniqueId(), target.getName(), PunishmentType.WARN,
            BanCommand.reason(args, 1), -1, sender.getName());
        plugin.getPunishmentManager().addPunishment(warning);
        // Read after the add, so the count includes this warning; a second warning reports 2.
        int count = plugin.getPunishmentManager().getWarnings(target.getUniqueId()).size();

        // Looked up separately because only an online player can be messaged; null means the
        // target just gets nothing.
        Player online = Bukkit.getPlayer(args[0]);
        if (online != null) {
            online.sendMessage(ChatColor.RED + "You have been warned by " + sender.getName() + "!");
            online.sendMessage(ChatColor.GRAY + "Reason: " + ChatColor.WHITE + warning.getReason());
            online.sendMessage(ChatColor.GRAY + "Warnings: " + ChatColor.WHITE + count);
        }

        // Sent whether or not the target was online.
        sender.sendMessage(ChatColor.GREEN + "Warned " + target.getName() + " (" + count + " warnings): " +
            ChatColor.WHITE + warning.getReason());
        return true;
    }
}
