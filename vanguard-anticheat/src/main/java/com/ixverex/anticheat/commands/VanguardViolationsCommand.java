/*
 * Prints one line for each check in plugin.getChecks, in that list's order. Each line holds the
 * named player's level from the ViolationManager singleton, formatted to one decimal. Nothing is
 * filtered, so a check the player never failed shows 0.0. EventsTest's level helper finds these
 * lines by the "[console]" prefix, three spaces and "Name: ", so changing this layout breaks those
 * tests.
 */
package com.ixverex.anticheat.commands;

import com.ixverex.anticheat.VanguardAnticheat;
import com.ixverex.anticheat.checks.Check;
import com.ixverex.anticheat.checks.ViolationManager;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Lists an online player's violation level for every registered check, including disabled checks
 * and levels of zero.
 */
public class VanguardViolationsCommand implements CommandExecutor {
    
    /**
     * Used only to read the no-permission message and the list of checks.
     */
    private final VanguardAnticheat plugin;
    
    public VanguardViolationsCommand(VanguardAnticheat plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Checked before anything else, so an unauthorised sender gets the same reply with or
        // without a name.
        if (!sender.hasPermission("vanguard.violations")) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                plugin.getConfig().getString("messages.no-permission")));
            return true;
        }
        
        if (args.length < 1) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cUsage: /vanguard violations <player>"));
            return true;
        }
        
        // An offline name gives null, so levels can only be listed for players who are online.
        Player target = Bukkit.getPlayer(args[0]);
        
        if (target == null) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cPlayer not found!"));
            return true;
        }
        
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&6=== Violations for " + target.getName() + " ==="));
        
        for (Check check : plugin.getChecks()) {
            // %.1f rounds half up, so a level of 1.25 prints as 1.3. String.format uses the
            // default locale, so on some systems the decimal point is a comma, and the tests'
            // "1.0" strings would no longer match.
            double violations = ViolationManager.getInstance().getViolationLevel(target, check);
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                "  &f" + check.getName() + ": &e" + String.format("%.1f", violations)));
        }
        
        return true;
    }
}
