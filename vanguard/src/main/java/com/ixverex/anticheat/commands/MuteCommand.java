/*
 * Mutes a player by UUID, resolved from the name with Bukkit.getOfflinePlayer, so an offline
 * player can be muted too. The duration and reason are parsed with BanCommand's helpers and the
 * record is added to the punishment manager. An online target is then sent the sender's name, the
 * reason and the formatted duration.
 */
package com.ixverex.anticheat.commands;

import com.ixverex.anticheat.Vanguard;
import com.ixverex.anticheat.punishment.Punishment;
import com.ixverex.anticheat.punishment.PunishmentManager;
import com.ixverex.anticheat.punishment.PunishmentType;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Mutes a player by UUID, online or not, and tells them when online.
 */
public class MuteCommand implements CommandExecutor {

    private final Vanguard plugin;

    public MuteCommand(Vanguard plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("vanguard.mute")) {
            sender.sendMessage(ChatColor.RED + "You don't have permission to use this command!");
            return true;
        }

        if (args.length < 1) {
            sender.sendMessage(ChatColor.RED + "Usage: /mute <player> [duration] [reason]");
            return true;
        }

        PunishmentManager manager = plugin.getPunishmentManager();
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[0]);
        // With "/mute Alex perm spam", "perm" counts as a duration, so the reason starts at index
        // 2 and is "spam". With no second word, the reason is "No reason given".
        boolean timed = BanCommand.hasDuration(args, manager);
        long duration = timed ? manager.parseDuration(args[1]) : -1;
        Punishment mute = new Punishment(target.getUniqueId(), target.getName(), PunishmentType.MUTE,
            BanCommand.reason(args, timed ? 2 : 1), duration, sender.getName());
        manager.addPunishment(mute);

        // This second, online-only lookup just decides whether to message the target; the mute is
        // already stored by UUID.
        Player online = Bukkit.getPlayer(args[0]);
        if (online != null) {
            online.sendMessage(ChatColor.RED + "You have been muted by " + sender.getName() + "!");
            online.sendMessage(ChatColor.GRAY + "Reason: " + ChatColor.WHITE + mute.getReason());
            // The same formatted duration is echoed to the sender below.
            online.sendMessage(ChatColor.GRAY + "Duration: " + ChatColor.WHITE + manager.formatDuration(duration));
        }

        sender.sendMessage(ChatColor.GREEN + "Muted " + target.getName() + " (" +
            manager.formatDuration(duration) + "): " + ChatColor.WHITE + mute.getReason());
        return true;
    }
}
