/*
 * Builds one alert line from the configurable prefix and format, sends it to every online player
 * holding vanguard.alerts, and logs it as a warning when logging is enabled.
 */
package com.ixverex.anticheat.managers;

import com.ixverex.anticheat.Vanguard;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public class AlertManager {

    private final Vanguard plugin;

    public AlertManager(Vanguard plugin) {
        this.plugin = plugin;
    }

    public void sendAlert(Player player, String checkName, int violations) {
        String prefix = ChatColor.translateAlternateColorCodes('&',
            plugin.getConfig().getString("general.prefix", "&8[&cVanguard&8]&r"));

        String format = ChatColor.translateAlternateColorCodes('&',
            plugin.getConfig().getString("general.alert-format", 
                "&c{player} &7failed &e{check} &7(VL: &c{violations}&7)"));

        // The replace calls bind to format alone, so placeholders typed into the prefix stay as
        // they are. For example, {player}=P, {check}=Speed and {violations}=3 give "P failed Speed
        // (VL: 3)" after the prefix.
        String message = prefix + " " + format
            .replace("{player}", player.getName())
            .replace("{check}", checkName)
            .replace("{violations}", String.valueOf(violations));

        for (Player staff : Bukkit.getOnlinePlayers()) {
            if (staff.hasPermission("vanguard.alerts")) {
                staff.sendMessage(message);
            }
        }

        // Logging stays on unless the config sets this key to false.
        if (plugin.getConfig().getBoolean("logging.log-violations", true)) {
            plugin.getLogger().warning(player.getName() + " failed " + checkName + 
                " (VL: " + violations + ")");
        }
    }
}
