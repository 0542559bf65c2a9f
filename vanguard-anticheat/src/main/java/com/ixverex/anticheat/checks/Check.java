/*
 * Base for every check: holds a check's name, type, violation threshold and bypass permission, and
 * routes each detection through fail. Subclasses register their listeners in onEnable, remove them
 * in onDisable, and call fail when they detect something. fail drops the call for a disabled
 * check, an exempted player or a holder of the bypass permission, then passes the violation to the
 * shared ViolationManager and calls punish once the player's stored level for this check reaches
 * the threshold.
 */
package com.ixverex.anticheat.checks;

import com.ixverex.anticheat.VanguardAnticheat;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;

public abstract class Check {
    protected final VanguardAnticheat plugin;
    protected final String name;
    protected final CheckType type;
    private final double vlThreshold;
    private final String permissionNode;
    private boolean enabled = true;
    private final Set<UUID> exemptedPlayers = new HashSet<>();
    private double violationWeight = 1.0;
    private long cooldown = 1000; // ms

    public Check(VanguardAnticheat plugin, String name, CheckType type, double vlThreshold) {
        this.plugin = plugin;
        this.name = name;
        this.type = type;
        this.vlThreshold = vlThreshold;
        // A name such as "Kill Aura" becomes vanguard.bypass.kill_aura. PermissionDefault.OP means
        // ops hold the node by default, so fail ignores them unless the node is negated.
        this.permissionNode = "vanguard.bypass." + name.toLowerCase().replace(" ", "_");
        
        // Register permission node
        plugin.getServer().getPluginManager().addPermission(new Permission(
            permissionNode,
            "Allows bypassing the " + name + " check",
            PermissionDefault.OP
        ));
    }

    public abstract void onEnable();
    public abstract void onDisable();

    protected void fail(Player player, String info) {
        // Early exit conditions
        if (!enabled || isExempted(player) || player.hasPermission(permissionNode)) {
            return;
        }

        long currentTime = System.currentTimeMillis();
        // Measures elapsed time from getLastViolationTime against cooldown. With a cooldown of 0
        // this test never returns.
        if (currentTime - getLastViolationTime(player) < cooldown) {
            return;
        }
        
        // addViolation applies its own one-second per-check cooldown and may ignore this call. The
        // level read next is whatever is stored either way.
        ViolationManager.getInstance().addViolation(player, this, info);
        
        // React to excessive violations
        if (ViolationManager.getInstance().getViolationLevel(player, this) >= vlThreshold) {
            // Runs on every fail once the stored level is at or above the threshold, including
            // calls the manager's cooldown skipped, so an override must tolerate repeated calls.
            punish(player);
        }
    }
    
    /**
     * Empty hook that subclasses override to act on a player whose level has reached the
     * threshold.
     */
    protected void punish(Player player) {
        // Default punishment, can be overridden
    }

    // Getters/Setters
    public String getName() {
        return name;
    }
    
    public CheckType getType() {
        return type;
    }
    
    public double getVlThreshold() {
        return vlThreshold;
    }
    
    public boolean isExempted(Player player) {
        // Exemption is kept by UUID, so it survives a relog for as long as this check instance
        // lives.
        return player != null && exemptedPlayers.contains(player.getUniqueId());
    }
    
    public void setExempted(Player player, boolean exempted) {
        if (player != null) {
            if (exempted) {
                exemptedPlayers.add(player.getUniqueId());
            } else {
                exemptedPlayers.remove(player.getUniqueId());
            }
        }
    }
    
    public long getLastViolationTime(Player player) {
        // Not tracked here; always reports no previous violation
        return 0;
    }
    
    public double getViolationWeight() {
        return violationWeight;
    }
    
    public void setViolationWeight(double weight) {
        // Clamped to at least 0.1 so each counted violation raises the level. addViolation adds
        // this value once per counted violation.
        this.violationWeight = Math.max(0.1, weight);
    }
    
    public long getCooldown() {
        return cooldown;
    }
    
    public void setCooldown(long cooldownMs) {
        // Negative values become 0.
        this.cooldown = Math.max(0, cooldownMs);
    }
    
    public boolean isEnabled() {
        return enabled;
    }
    
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
