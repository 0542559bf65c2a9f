package com.ixverex.anticheat.commands;

import com.ixverex.anticheat.Vanguard;
import com.ixverex.anticheat.listeners.PunishmentListener;
import com.ixverex.anticheat.punishment.Punishment;
import com.ixverex.anticheat.punishment.PunishmentManager;
import com.ixverex.anticheat.punishment.PunishmentType;

import java.util.Arrays;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Bans a player by UUID, online or not, and kicks them when online with the text shown at login.
 */
public class BanCommand implements CommandExecutor {

    private final Vanguard plugin;

    public BanCommand(Vanguard plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("vanguard.ban")) {
            sender.sendMessage(ChatColor.RED + "You don't have permission to use this command!");
            return true;
        }

        if (args.length < 1) {
            sender.sendMessage(ChatColor.RED + "Usage: /ban <player> [duration] [reason]");
            return true;
        }

        PunishmentManager manager = plugin.getPunishmentManager();
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[0]);
        boolean timed = hasDuration(args, manager);
        long duration = timed ? manager.parseDuration(args[1]) : -1;
        Punishment ban = new Punishment(target.getUniqueId(), target.getName(), PunishmentType.BAN,
            reason(args, timed ? 2 : 1), duration, sender.getName());
        manager.addPunishment(ban);

        Player online = Bukkit.getPlayer(args[0]);
        if (online != null) {
            online.kickPlayer(PunishmentListener.banMessage("You have been banned!", ban, manager));
        }

        sender.sendMessage(ChatColor.GREEN + "Banned " + target.getName() + " (" +
            manager.formatDuration(duration) + "): " + ChatColor.WHITE + ban.getReason());
        return true;
    }

    /**
     * True when the word after the target is a duration: "perm", "permanent" or a number with a
     * unit. Any other word starts the reason.
     */
    static boolean hasDuration(String[] args, PunishmentManager manager) {
        return args.length > 1 && (manager.parseDuration(args[1]) != -1 ||
            args[1].equalsIgnoreCase("perm") || args[1].equalsIgnoreCase("permanent"));
    }

    /**
     * The words from the given index on, or a default when there are none.
     */
    static String reason(String[] args, int from) {
        return args.length > from ? String.join(" ", Arrays.copyOfRange(args, from, args.length)) : "No reason given";
    }
}
