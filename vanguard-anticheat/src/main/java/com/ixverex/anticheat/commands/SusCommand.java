package com.ixverex.anticheat.commands;

import com.ixverex.anticheat.VanguardAnticheat;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Toggles a spectator monitoring mode for staff. The location and game mode from before entry are
 * kept in memory per staff UUID until exit.
 */
public class SusCommand implements CommandExecutor {

    private final VanguardAnticheat plugin;
    private final Map<UUID, Location> lastLocations = new HashMap<>();
    private final Map<UUID, GameMode> lastGameModes = new HashMap<>();

    public SusCommand(VanguardAnticheat plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "This command can only be used by players.");
            return true;
        }

        Player staff = (Player) sender;
        
        if (!staff.hasPermission("vanguard.sus")) {
            staff.sendMessage(ChatColor.RED + "You don't have permission to use this command.");
            return true;
        }

        if (args.length != 1) {
            staff.sendMessage(ChatColor.RED + "Usage: /sus <player>");
            return true;
        }

        Player target = Bukkit.getPlayer(args[0]);
        if (target == null) {
            staff.sendMessage(ChatColor.RED + "Player not found or is not online.");
            return true;
        }

        // Counts as an exit only while still spectating this same target. Spectating anyone else
        // goes through enterSusMode, which keeps the state saved before monitoring began.
        if (staff.getGameMode() == GameMode.SPECTATOR && staff.getSpectatorTarget() == target) {
            // If already spectating this player, stop
            exitSusMode(staff);
            staff.sendMessage(ChatColor.GREEN + "Stopped monitoring " + target.getName() + ".");
        } else {
            // Enter sus mode
            enterSusMode(staff, target);
            staff.sendMessage(ChatColor.GREEN + "Now monitoring " + target.getName() + ". Use /sus again to stop.");
            staff.sendMessage(ChatColor.GRAY + "You are now invisible to other players.");
        }

        return true;
    }

    private void enterSusMode(Player staff, Player target) {
        // Save current state, unless already monitoring someone else
        lastLocations.putIfAbsent(staff.getUniqueId(), staff.getLocation());
        // Saved before the switch so exit can restore it. Exit falls back to SURVIVAL when no mode
        // was saved.
        lastGameModes.putIfAbsent(staff.getUniqueId(), staff.getGameMode());

        // Set up sus mode
        staff.setGameMode(GameMode.SPECTATOR);
        // Must come after the switch to spectator, because Bukkit only accepts a spectator target
        // in that mode.
        staff.setSpectatorTarget(target);
        
        // Make staff invisible and let them fly
        staff.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, Integer.MAX_VALUE, 1, false, false));
        staff.setAllowFlight(true);
        staff.setFlying(true);
        
        // Hide from all players except other staff
        for (Player online : Bukkit.getOnlinePlayers()) {
            // The staff member and holders of vanguard.staff keep seeing them. Only players online
            // at this moment are hidden from.
            if (online != staff && !online.hasPermission("vanguard.staff")) {
                online.hidePlayer(plugin, staff);
            }
        }
    }

    private void exitSusMode(Player staff) {
        // Restore original state. The target is cleared first, because Bukkit only accepts that
        // in spectator mode.
        staff.setSpectatorTarget(null);
        staff.setGameMode(lastGameModes.getOrDefault(staff.getUniqueId(), GameMode.SURVIVAL));
        staff.removePotionEffect(PotionEffectType.INVISIBILITY);
        
        // Return to last location
        Location lastLocation = lastLocations.get(staff.getUniqueId());
        if (lastLocation != null) {
            staff.teleport(lastLocation);
        }

        // Make visible to all players again
        for (Player online : Bukkit.getOnlinePlayers()) {
            // Shown to every online player, including those who were never hidden.
            online.showPlayer(plugin, staff);
        }

        // Clean up
        lastLocations.remove(staff.getUniqueId());
        lastGameModes.remove(staff.getUniqueId());
    }
}
