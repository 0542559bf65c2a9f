/*
 * Shows staff the details of one online player: identity, game mode, health, position, address,
 * and violation levels for each enabled check, read from the ViolationManager singleton. Levels
 * above zero are listed and summed, and the sum picks a risk label from fixed thresholds.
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

public class VanguardProfileCommand implements CommandExecutor {
    
    private final VanguardAnticheat plugin;
    
    public VanguardProfileCommand(VanguardAnticheat plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!sender.hasPermission("vanguard.profile")) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                plugin.getConfig().getString("messages.no-permission")));
            return true;
        }
        
        if (args.length < 1) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cUsage: /vanguard profile <player>"));
            return true;
        }
        
        String playerName = args[0];
        Player target = Bukkit.getPlayer(playerName);
        
        if (target == null) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cPlayer not found!"));
            return true;
        }
        
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&6=== Vanguard Profile for " + target.getName() + " ==="));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&eUUID: &f" + target.getUniqueId()));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&eGamemode: &f" + target.getGameMode()));
        // Health is printed to one decimal place against a fixed denominator of 20 that is not
        // read from the player.
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&eHealth: &f" + String.format("%.1f", target.getHealth()) + "/20"));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&eLocation: &f" + 
            String.format("%.1f, %.1f, %.1f", target.getLocation().getX(), target.getLocation().getY(), target.getLocation().getZ())));
        
        // The address can be null, and the IP line is left out in that case.
        if (target.getAddress() != null) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&eIP: &f" + target.getAddress().getAddress().getHostAddress()));
        }
        
        // Show violation statistics
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&eViolation Statistics:"));
        
        // Disabled checks are skipped even if they hold a level, and a check counts as failed only
        // when its level is above zero.
        double totalViolations = 0;
        int checksWithViolations = 0;
        
        for (Check check : plugin.getChecks()) {
            if (check.isEnabled()) {
                double violations = ViolationManager.getInstance().getViolationLevel(target, check);
                if (violations > 0) {
                    sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                        "  &f" + check.getName() + ": &e" + String.format("%.1f", violations)));
                    totalViolations += violations;
                    checksWithViolations++;
                }
            }
        }
        
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&eTotal Violations: &f" + String.format("%.1f", totalViolations)));
        // The denominator counts all checks, enabled or not; with 8 checks, 2 of them disabled and
        // 3 with levels, the line reads 3/8.
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&eChecks Failed: &f" + checksWithViolations + "/" + plugin.getChecks().size()));
        
        // Calculate risk level
        String riskLevel = getRiskLevel(totalViolations);
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&eRisk Level: " + riskLevel));
        
        return true;
    }
    
    /**
     * Thresholds are tested from the highest down and each one is inclusive: a total of 25.0 gives
     * High, 24.9 gives Medium, and 0.5 gives None because it is below 1.
     */
    private String getRiskLevel(double totalViolations) {
        if (totalViolations >= 50) return "&cVery High";
        if (totalViolations >= 25) return "&eHigh";
        if (totalViolations >= 10) return "&6Medium";
        if (totalViolations >= 1) return "&aLow";
        return "&fNone";
    }
}
