package com.ixverex.anticheat.broadcast;

import com.ixverex.anticheat.VanguardAnticheat;

import java.util.List;
import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.scheduler.BukkitTask;

public class AutoBroadcastManager {
    private final VanguardAnticheat plugin;
    private BukkitTask broadcastTask;
    private int currentIndex = 0;
    private Random random = new Random();

    public AutoBroadcastManager(VanguardAnticheat plugin) {
        this.plugin = plugin;
    }

    public void startAutoBroadcast() {
        // Check if auto-broadcast is enabled
        if (!plugin.getConfig().getBoolean("broadcast.auto.enabled", false)) {
            return;
        }

        // Get interval from config (in seconds)
        int interval = plugin.getConfig().getInt("broadcast.auto.interval", 60);

        // Cancel existing task if it exists
        if (broadcastTask != null) {
            broadcastTask.cancel();
        }

        // Schedule new task
        broadcastTask = Bukkit.getScheduler().runTaskTimer(plugin, this::sendNextBroadcast, 
            interval * 20L, interval * 20L);
    }

    public void stopAutoBroadcast() {
        if (broadcastTask != null) {
            broadcastTask.cancel();
            broadcastTask = null;
        }
    }

    private void sendNextBroadcast() {
        List<String> messages = plugin.getConfig().getStringList("broadcast.auto.messages");
        if (messages.isEmpty()) {
            return;
        }

        // Get broadcast order from config
        String order = plugin.getConfig().getString("broadcast.auto.order", "sequential").toLowerCase();
        String message;

        if (order.equals("random")) {
            // Random order
            message = messages.get(random.nextInt(messages.size()));
        } else {
            // Sequential order; the list may have shrunk after a reload
            if (currentIndex >= messages.size()) {
                currentIndex = 0;
            }
            message = messages.get(currentIndex);
            currentIndex = (currentIndex + 1) % messages.size();
        }

        // Send the message to all players
        Bukkit.broadcastMessage(ChatColor.translateAlternateColorCodes('&', message));
    }

    public void reload() {
        stopAutoBroadcast();
        startAutoBroadcast();
    }
}
