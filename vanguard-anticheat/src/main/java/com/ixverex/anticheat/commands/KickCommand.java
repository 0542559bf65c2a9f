/*
 * Checks vanguard.kick and joins the words after the name into a reason, falling back to a
 * default. It then kicks the matched online player and confirms to the sender. A notice always
 * goes to every online holder of vanguard.kick, because this command has no silent flag.
 */
package com.ixverex.anticheat.commands;

import com.ixverex.anticheat.VanguardAnticheat;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Handles /kick: kicks one online player and reports it to the sender and other holders of
 * vanguard.kick. Nothing is stored.
 */
public class KickCommand implements CommandExecutor {
    private final VanguardAnticheat plugin;
    
    public KickCommand(VanguardAnticheat plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!sender.hasPermission("vanguard.kick")) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString("messages.no-permission")));
            return true;
        }
        
        if (args.length < 1) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cUsage: /kick <player> [reason]"));
            return true;
        }
        
        // The typed name is kept for the messages, so a prefix such as "Ste" appears as typed
        // rather than as the full name.
        String playerName = args[0];
        // Every word after the name forms the reason
        String reason = BanCommand.joinReason(args, 1, "Kicked by administrator");
        
        Player target = Bukkit.getPlayer(playerName);
        if (target == null) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cPlayer not found!"));
            return true;
        }
        
        // The newline puts the reason on its own line of the kick screen. "/kick Steve spam bot"
        // shows "Reason: spam bot", while "/kick Steve" shows "Reason: Kicked by administrator".
        // '&' codes typed in the reason are translated too.
        target.kickPlayer(ChatColor.translateAlternateColorCodes('&', "&cYou have been kicked!\n&7Reason: " + reason));
        
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&aSuccessfully kicked " + playerName + " for " + reason));
        
        // Tell holders of vanguard.kick
        String broadcastMessage = "&c" + playerName + " has been kicked by " + sender.getName() + " for: " + reason;
        // A sender who is an online player already passed the vanguard.kick check, so they get
        // both the confirmation and this notice.
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.hasPermission("vanguard.kick")) {
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', broadcastMessage));
            }
        }
        
        return true;
    }
}
