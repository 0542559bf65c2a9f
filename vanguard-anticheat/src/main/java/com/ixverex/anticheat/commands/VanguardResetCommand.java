/*
 * Clears stored violations for every online player through the ViolationManager singleton and
 * reports how many players were cleared. Each online holder of the reset permission is then told
 * who ran it. Only online players are passed to clearViolations.
 */
package com.ixverex.anticheat.commands;

import com.ixverex.anticheat.VanguardAnticheat;
import com.ixverex.anticheat.checks.ViolationManager;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class VanguardResetCommand implements CommandExecutor {
    
    private final VanguardAnticheat plugin;
    
    public VanguardResetCommand(VanguardAnticheat plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!sender.hasPermission("vanguard.reset")) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                plugin.getConfig().getString("messages.no-permission")));
            return true;
        }
        
        // Reset all player violations
        int resetCount = 0;
        for (Player player : Bukkit.getOnlinePlayers()) {
            ViolationManager.getInstance().clearViolations(player);
            // The count covers every online player, whether or not they had any violations.
            resetCount++;
        }
        
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
            "&aSuccessfully reset violations for &f" + resetCount + " &aplayers."));
        
        // Notify staff of the action
        String broadcastMessage = "&e" + sender.getName() + " reset all player violations.";
        for (Player player : Bukkit.getOnlinePlayers()) {
            // If the sender is an online player with the permission, they get this notice as well
            // as the success line.
            if (player.hasPermission("vanguard.reset")) {
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', broadcastMessage));
            }
        }
        
        return true;
    }
}
