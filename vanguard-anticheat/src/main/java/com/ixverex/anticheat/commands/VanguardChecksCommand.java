/*
 * Lists every registered check to a sender holding the checks permission, one line per check with
 * its name, type, violation threshold and enabled state, then a summary line. The loop counts
 * enabled checks as it prints, and the disabled figure is derived from the total.
 */
package com.ixverex.anticheat.commands;

import com.ixverex.anticheat.VanguardAnticheat;
import com.ixverex.anticheat.checks.Check;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class VanguardChecksCommand implements CommandExecutor {
    
    private final VanguardAnticheat plugin;
    
    public VanguardChecksCommand(VanguardAnticheat plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!sender.hasPermission("vanguard.checks")) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                plugin.getConfig().getString("messages.no-permission")));
            return true;
        }
        
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&6=== Active Checks ==="));
        
        int enabledCount = 0;
        // The total is read once before the loop; with 5 checks of which 3 are enabled the summary
        // reads 5 checks, 3 enabled and 5 - 3 = 2 disabled.
        int totalCount = plugin.getChecks().size();
        
        for (Check check : plugin.getChecks()) {
            String status = check.isEnabled() ? "&aENABLED" : "&cDISABLED";
            // The threshold is formatted to one decimal place, so a threshold of 20 prints as
            // 20.0; the ampersand colour codes are only converted when the line is sent.
            String checkInfo = String.format("&f%s &7(%s) &7VL: %.1f - %s", 
                check.getName(),
                check.getType().toString(),
                check.getVlThreshold(),
                status);
            
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', checkInfo));
            
            if (check.isEnabled()) {
                enabledCount++;
            }
        }
        
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
            String.format("&7Total: &f%d &7checks (&a%d &7enabled, &c%d &7disabled)", 
                totalCount, enabledCount, totalCount - enabledCount)));
        
        return true;
    }
}
