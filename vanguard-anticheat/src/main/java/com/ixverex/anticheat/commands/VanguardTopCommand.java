/*
 * Builds a leaderboard of online players ranked by their violation levels summed over enabled
 * checks, and prints at most ten entries, highest first. Players whose sum is zero are left out of
 * the map, so an empty map produces the no-violations message.
 */
package com.ixverex.anticheat.commands;

import com.ixverex.anticheat.VanguardAnticheat;
import com.ixverex.anticheat.checks.Check;
import com.ixverex.anticheat.checks.ViolationManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class VanguardTopCommand implements CommandExecutor {
    
    private final VanguardAnticheat plugin;
    
    public VanguardTopCommand(VanguardAnticheat plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!sender.hasPermission("vanguard.top")) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                plugin.getConfig().getString("messages.no-permission")));
            return true;
        }
        
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&6=== Top Violations Leaderboard ==="));
        
        // Get top 10 players by total violations
        Map<String, Double> playerViolations = new HashMap<>();
        
        // Calculate total violations for each player
        for (Player player : Bukkit.getOnlinePlayers()) {
            double totalViolations = 0;
            for (Check check : plugin.getChecks()) {
                if (check.isEnabled()) {
                    // Disabled checks add nothing, which matches how the profile command builds
                    // its total.
                    totalViolations += ViolationManager.getInstance().getViolationLevel(player, check);
                }
            }
            if (totalViolations > 0) {
                playerViolations.put(player.getName(), totalViolations);
            }
        }
        
        // Sort by violations (descending)
        List<Map.Entry<String, Double>> sortedPlayers = new ArrayList<>(playerViolations.entrySet());
        // Comparing b against a gives descending order; List.sort is stable, so equal totals keep
        // the HashMap's iteration order, which is unspecified.
        sortedPlayers.sort((a, b) -> Double.compare(b.getValue(), a.getValue()));
        
        // Display top 10
        int count = 0;
        for (Map.Entry<String, Double> entry : sortedPlayers) {
            // count doubles as the zero-based rank, so the printed rank is count + 1 and the loop
            // stops after rank 10.
            if (count >= 10) break;
            
            String color = getRankColor(count + 1);
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                color + "#" + (count + 1) + " &f" + entry.getKey() + " &7- &e" + 
                String.format("%.1f", entry.getValue()) + " &7violations"));
            count++;
        }
        
        if (sortedPlayers.isEmpty()) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&aNo violations found for online players."));
        }
        
        return true;
    }
    
    /**
     * Ranks 1 to 3 each get their own colour, and every later rank is white.
     */
    private String getRankColor(int rank) {
        switch (rank) {
            case 1: return "&c"; // Red for #1
            case 2: return "&6"; // Gold for #2
            case 3: return "&e"; // Yellow for #3
            default: return "&f"; // White for others
        }
    }
}
