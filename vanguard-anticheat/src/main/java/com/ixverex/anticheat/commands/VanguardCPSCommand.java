package com.ixverex.anticheat.commands;

import com.ixverex.anticheat.VanguardAnticheat;
import com.ixverex.anticheat.checks.combat.NoSwingCheck;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Measures an online player's clicks per second from the arm swings NoSwingCheck counts. The
 * result is sent about one second after the command.
 */
public class VanguardCPSCommand implements CommandExecutor {
    
    private final VanguardAnticheat plugin;
    
    public VanguardCPSCommand(VanguardAnticheat plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!sender.hasPermission("vanguard.cps")) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                plugin.getConfig().getString("messages.no-permission")));
            return true;
        }
        
        if (args.length < 1) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cUsage: /vanguard cps <player>"));
            return true;
        }
        
        Player target = Bukkit.getPlayer(args[0]);
        
        if (target == null) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cPlayer not found!"));
            return true;
        }
        
        // initializeChecks always registers one NoSwingCheck.
        NoSwingCheck noSwing = plugin.getChecks().stream()
            .filter(NoSwingCheck.class::isInstance)
            .map(NoSwingCheck.class::cast)
            .findFirst().get();
        
        // The check only keeps a running total of swings, so the rate is how far the total grows
        // over 20 ticks, divided by the time that really passed, which is longer when the server
        // lags.
        UUID uuid = target.getUniqueId();
        int startCount = noSwing.getSwingCount(uuid);
        long startTime = System.currentTimeMillis();
        
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&eMeasuring CPS of " + target.getName() + "..."));
        
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            double seconds = (System.currentTimeMillis() - startTime) / 1000.0;
            double cps = (noSwing.getSwingCount(uuid) - startCount) / seconds;
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                "&e" + target.getName() + "'s CPS: &f" + String.format("%.1f", cps)));
        }, 20L);
        
        return true;
    }
}
