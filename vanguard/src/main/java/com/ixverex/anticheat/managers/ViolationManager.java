/*
 * Counts check failures in memory per player UUID and per check name; nothing is saved.
 * addViolation creates a player's map on first use and then increments it, and the reset methods
 * drop either one check's count or the whole player.
 */
package com.ixverex.anticheat.managers;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public class ViolationManager {

    private final Map<UUID, Map<String, Integer>> violations;

    public ViolationManager() {
        this.violations = new ConcurrentHashMap<>();
    }

    public void addViolation(Player player, String checkName) {
        UUID uuid = player.getUniqueId();
        // putIfAbsent keeps an existing map, so earlier counts survive. A check with no entry
        // starts at 0, so its first failure stores 1.
        violations.putIfAbsent(uuid, new HashMap<>());

        Map<String, Integer> playerViolations = violations.get(uuid);
        int current = playerViolations.getOrDefault(checkName, 0);
        playerViolations.put(checkName, current + 1);
    }

    public int getViolations(Player player, String checkName) {
        UUID uuid = player.getUniqueId();
        if (!violations.containsKey(uuid)) {
            return 0;
        }

        return violations.get(uuid).getOrDefault(checkName, 0);
    }

    public Map<String, Integer> getAllViolations(Player player) {
        // A known player gets the stored map itself, so changes to it change the counts. An
        // unknown player gets a fresh empty map.
        return violations.getOrDefault(player.getUniqueId(), new HashMap<>());
    }

    public void resetViolations(Player player) {
        violations.remove(player.getUniqueId());
    }

    public void resetViolations(Player player, String checkName) {
        UUID uuid = player.getUniqueId();
        if (violations.containsKey(uuid)) {
            violations.get(uuid).remove(checkName);
        }
    }

    public void clearAll() {
        violations.clear();
    }
}
