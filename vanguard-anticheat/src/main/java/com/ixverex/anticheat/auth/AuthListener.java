package com.ixverex.anticheat.auth;

import com.ixverex.anticheat.VanguardAnticheat;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Keeps each online player's login deadline, which the plugin's timeout task reads every second.
 */
public class AuthListener implements Listener {
    private final VanguardAnticheat plugin;
    private final Map<UUID, Long> loginTimeouts = new HashMap<>();

    public AuthListener(VanguardAnticheat plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // An absolute deadline in epoch milliseconds, auth.login-timeout seconds from now
        long seconds = plugin.getConfig().getLong("auth.login-timeout", 60);
        loginTimeouts.put(event.getPlayer().getUniqueId(), System.currentTimeMillis() + seconds * 1000L);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        loginTimeouts.remove(event.getPlayer().getUniqueId());
    }

    /**
     * Null for a player with no deadline.
     */
    public Long getLoginTimeout(UUID uuid) {
        return loginTimeouts.get(uuid);
    }
}
