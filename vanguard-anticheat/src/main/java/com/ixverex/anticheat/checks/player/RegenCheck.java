/*
 * Estimates each player's health regeneration in HP per second and flags rates above a configured
 * maximum. onRegainHealth records the player's health and the time at each regain event. When
 * health rose since the last record, it stores the rise divided by the elapsed seconds. A
 * repeating task started in the constructor passes every stored rate through checkRegenRates,
 * which calls fail for each online player over maxRegenRate.
 */
package com.ixverex.anticheat.checks.player;

import com.ixverex.anticheat.VanguardAnticheat;
import com.ixverex.anticheat.checks.Check;
import com.ixverex.anticheat.checks.CheckType;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.scheduler.BukkitRunnable;

public class RegenCheck extends Check implements Listener {
    private final Map<UUID, Double> healthLog = new HashMap<>();
    private final Map<UUID, Long> lastRegen = new HashMap<>();
    private final Map<UUID, Double> regenRate = new HashMap<>();
    private double maxRegenRate;

    public RegenCheck(VanguardAnticheat plugin) {
        super(plugin, "Regen", CheckType.PLAYER,
            plugin.getConfig().getDouble("anticheat.sensitivity.player.regen.violation-threshold", 25.0));
        this.maxRegenRate = plugin.getConfig().getDouble("anticheat.sensitivity.player.regen.max-regen-rate", 2.0);
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        // Runs after 20 ticks and then every 20 ticks, which is once a second at the normal tick
        // rate.
        new BukkitRunnable() {
            @Override
            public void run() {
                checkRegenRates();
            }
        }.runTaskTimer(plugin, 20L, 20L);
    }

    @EventHandler
    public void onRegainHealth(EntityRegainHealthEvent event) {
        if (event.getEntity() instanceof Player) {
            Player player = (Player) event.getEntity();
            UUID playerId = player.getUniqueId();
            double currentHealth = player.getHealth();
            // A player's first event finds no record, so the default makes the rise 0 and no rate
            // is stored.
            double previousHealth = healthLog.getOrDefault(playerId, currentHealth);
            double regeneratedAmount = currentHealth - previousHealth;
            long now = System.currentTimeMillis();
            long lastRegenTime = lastRegen.getOrDefault(playerId, now);
            healthLog.put(playerId, currentHealth);
            lastRegen.put(playerId, now);

            if (regeneratedAmount > 0) {
                // Example: health logged at 14.0 and read as 18.0 1.5 s later gives 4.0 / 1.5 ≈
                // 2.67 HP/s, which is above the default maximum of 2.0.
                double timeDiff = (now - lastRegenTime) / 1000.0; // Convert to seconds
                double rate = regeneratedAmount / timeDiff;
                regenRate.put(playerId, rate);
            }
        }
    }

    private void checkRegenRates() {
        for (Map.Entry<UUID, Double> entry : regenRate.entrySet()) {
            UUID playerId = entry.getKey();
            double rate = entry.getValue();
            Player player = plugin.getServer().getPlayer(playerId);
            // A rate stays stored until a later rise replaces it or onDisable clears the maps, so
            // it is checked again each second.
            if (player != null && rate > maxRegenRate) {
                fail(player, String.format("Regen rate: %.2f HP/s", rate));
            }
        }
    }

    @Override
    public void onEnable() {}

    @Override
    public void onDisable() {
        healthLog.clear();
        lastRegen.clear();
        regenRate.clear();
    }
}
