package com.ixverex.anticheat.commands;

import com.ixverex.anticheat.Vanguard;
import com.ixverex.anticheat.listeners.PunishmentListener;
import com.ixverex.anticheat.punishment.Punishment;
import com.ixverex.anticheat.punishment.PunishmentManager;
import com.ixverex.anticheat.punishment.PunishmentType;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Bans the IP of an online player, or a literal IP, and kicks every player on it.
 */
public class BanIPCommand implements CommandExecutor {

    private final Vanguard plugin;

    public BanIPCommand(Vanguard plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("vanguard.ban-ip")) {
            sender.sendMessage(ChatColor.RED + "You don't have permission to use this command!");
            return true;
        }

        if (args.length < 1) {
            sender.sendMessage(ChatColor.RED + "Usage: /ban-ip <player|ip> [duration] [reason]");
            return true;
        }

        PunishmentManager manager = plugin.getPunishmentManager();
        String ip = resolveIP(args[0], manager);
        if (ip == null) {
            sender.sendMessage(ChatColor.RED + "Player not found!");
            return true;
        }

        // A literal IP has no player, so the record holds no UUID and the address as its name.
        Player named = Bukkit.getPlayer(args[0]);
        boolean timed = BanCommand.hasDuration(args, manager);
        long duration = timed ? manager.parseDuration(args[1]) : -1;
        Punishment ban = new Punishment(named == null ? null : named.getUniqueId(), named == null ? ip : named.getName(),
            PunishmentType.IP_BAN, BanCommand.reason(args, timed ? 2 : 1),
            duration, sender.getName());
        manager.addIPPunishment(ip, ban);

        for (Player player : manager.getPlayersWithIP(ip)) {
            player.kickPlayer(PunishmentListener.banMessage("Your IP has been banned!", ban, manager));
        }

        sender.sendMessage(ChatColor.GREEN + "Banned IP " + ip + " (" + manager.formatDuration(duration) + "): " +
            ChatColor.WHITE + ban.getReason());
        return true;
    }

    /**
     * The IP of the online player of that name, the word itself when it is an IPv4 address, or
     * null.
     */
    static String resolveIP(String target, PunishmentManager manager) {
        Player player = Bukkit.getPlayer(target);
        if (player != null) {
            return manager.getPlayerIP(player);
        }
        return target.matches("\\d{1,3}(\\.\\d{1,3}){3}") ? target : null;
    }
}
