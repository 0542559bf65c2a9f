/*
 * Enforces stored punishments as players join and chat, reading all state from the plugin's
 * PunishmentManager. At login an active IP ban is checked first, then an active ban on the
 * player's UUID, and either one refuses the login with text built by banMessage. In chat an active
 * mute cancels the message and tells the sender the reason and the time left.
 */
package com.ixverex.anticheat.listeners;

import com.ixverex.anticheat.Vanguard;
import com.ixverex.anticheat.punishment.Punishment;
import com.ixverex.anticheat.punishment.PunishmentManager;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerLoginEvent;

public class PunishmentListener implements Listener {

    private final Vanguard plugin;

    public PunishmentListener(Vanguard plugin) {
        this.plugin = plugin;
    }

    /**
     * HIGHEST priority makes this handler run after handlers of lower priority, so its refusal is
     * the one left on the event when they are done.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onLogin(PlayerLoginEvent event) {
        Player player = event.getPlayer();
        // The player's own address is not set yet during login, so the event's is read.
        String ip = event.getAddress().getHostAddress();

        if (plugin.getPunishmentManager().isIPBanned(ip)) {
            // The null check covers a ban that expires between the isIPBanned call and this
            // lookup. Returning after the refusal keeps the UUID check from replacing the IP-ban
            // text.
            Punishment ipBan = plugin.getPunishmentManager().getActiveIPBan(ip);
            if (ipBan != null) {
                event.disallow(PlayerLoginEvent.Result.KICK_BANNED,
                    banMessage("Your IP has been banned!", ipBan, plugin.getPunishmentManager()));
                return;
            }
        }

        if (plugin.getPunishmentManager().isBanned(player.getUniqueId())) {
            Punishment ban = plugin.getPunishmentManager().getActiveBan(player.getUniqueId());
            if (ban != null) {
                event.disallow(PlayerLoginEvent.Result.KICK_BANNED,
                    banMessage("You have been banned!", ban, plugin.getPunishmentManager()));
            }
        }
    }

    /**
     * The text a banned player is shown, at login and when the ban command kicks them.
     */
    public static String banMessage(String title, Punishment ban, PunishmentManager manager) {
        // Duration shows the time left, not the length first set, so a permanent ban reads
        // "Permanent" and a timed one with 90 minutes left reads "1h".
        return ChatColor.RED + title + "\n\n" +
            ChatColor.GRAY + "Reason: " + ChatColor.WHITE + ban.getReason() + "\n" +
            ChatColor.GRAY + "Duration: " + ChatColor.WHITE + 
                manager.formatDuration(ban.getTimeRemaining()) + "\n\n" +
            ChatColor.GRAY + "Banned by: " + ChatColor.WHITE + ban.getIssuer();
    }

    /**
     * LOWEST priority runs this handler first, so handlers after it already see the muted message
     * as cancelled.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();

        if (plugin.getPunishmentManager().isMuted(player.getUniqueId())) {
            Punishment mute = plugin.getPunishmentManager().getActiveMute(player.getUniqueId());
            if (mute != null) {
                event.setCancelled(true);
                player.sendMessage(ChatColor.RED + "You are muted!");
                player.sendMessage(ChatColor.GRAY + "Reason: " + ChatColor.WHITE + mute.getReason());
                player.sendMessage(ChatColor.GRAY + "Time remaining: " + ChatColor.WHITE + 
                    plugin.getPunishmentManager().formatDuration(mute.getTimeRemaining()));
            }
        }
    }
}
