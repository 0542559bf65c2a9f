/*
 * Disables one check chosen by name, for senders with the admin permission. The name matches
 * case-insensitively, either exactly or against the check name with spaces removed. The first
 * match is switched off and has its onDisable hook run. When nothing matches, the sender gets
 * every check name in the spaceless lower-case form the command accepts.
 */
package com.ixverex.anticheat.commands;

import com.ixverex.anticheat.VanguardAnticheat;
import com.ixverex.anticheat.checks.Check;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class VanguardDisableCheckCommand implements CommandExecutor {
    
    private final VanguardAnticheat plugin;
    
    public VanguardDisableCheckCommand(VanguardAnticheat plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!sender.hasPermission("vanguard.admin")) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                plugin.getConfig().getString("messages.no-permission")));
            return true;
        }
        
        if (args.length < 1) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                "&cUsage: /vanguard disablecheck <checkname>"));
            return true;
        }
        
        // Only the check name has spaces stripped, not the argument, so a check named Kill Aura
        // matches the argument KillAura through the second comparison.
        String checkName = args[0].toLowerCase();
        boolean found = false;
        
        for (Check check : plugin.getChecks()) {
            if (check.getName().toLowerCase().equals(checkName) || 
                check.getName().toLowerCase().replace(" ", "").equals(checkName)) {
                
                // The flag is cleared before onDisable runs, and the break stops at the first
                // match, so any later check with the same name stays enabled.
                check.setEnabled(false);
                check.onDisable();
                
                sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                    "&aSuccessfully disabled check: &f" + check.getName()));
                found = true;
                break;
            }
        }
        
        if (!found) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                "&cCheck not found: &f" + checkName));
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                "&7Available checks:"));
            
            StringBuilder checksList = new StringBuilder();
            for (Check check : plugin.getChecks()) {
                // A separator goes before every name but the first, so the names end up joined by
                // commas with no trailing separator.
                if (checksList.length() > 0) {
                    checksList.append("&7, ");
                }
                checksList.append("&f").append(check.getName().toLowerCase().replace(" ", ""));
            }
            
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', checksList.toString()));
        }
        
        return true;
    }
}
