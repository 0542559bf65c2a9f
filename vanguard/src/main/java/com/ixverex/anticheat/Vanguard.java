/*
 * Bootstraps the anti-cheat plugin. On enable it writes the default config if one is absent,
 * builds the violation, alert, check and punishment managers, binds each command name to its
 * executor and registers the punishment listener. Checks and commands receive this plugin and
 * reach the managers through its getters, so those fields must be set before any event or command
 * runs. Bukkit delivers events and commands only after onEnable returns, so the order inside
 * onEnable is enough for that. On disable it only asks the check manager to shut down.
 */
package com.ixverex.anticheat;

import com.ixverex.anticheat.checks.CheckManager;
import com.ixverex.anticheat.commands.BanCommand;
import com.ixverex.anticheat.commands.BanIPCommand;
import com.ixverex.anticheat.commands.KickIPCommand;
import com.ixverex.anticheat.commands.MuteCommand;
import com.ixverex.anticheat.commands.UnbanCommand;
import com.ixverex.anticheat.commands.UnbanIPCommand;
import com.ixverex.anticheat.commands.UnmuteCommand;
import com.ixverex.anticheat.commands.VanguardCommand;
import com.ixverex.anticheat.commands.WarnCommand;
import com.ixverex.anticheat.listeners.PunishmentListener;
import com.ixverex.anticheat.managers.AlertManager;
import com.ixverex.anticheat.managers.ViolationManager;
import com.ixverex.anticheat.punishment.PunishmentManager;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class Vanguard extends JavaPlugin {
    
    /**
     * Set first in onEnable so that getInstance returns this object to anything built afterwards;
     * it is null before enable.
     */
    private static Vanguard instance;
    private ViolationManager violationManager;
    private AlertManager alertManager;
    private CheckManager checkManager;
    private PunishmentManager punishmentManager;
    
    @Override
    public void onEnable() {
        instance = this;
        
        // Save default config
        saveDefaultConfig();
        
        // Initialize managers
        this.violationManager = new ViolationManager();
        this.alertManager = new AlertManager(this);
        // The check manager picks and registers its listeners inside its constructor by reading
        // the config, which is why the default config is saved before it.
        this.checkManager = new CheckManager(this);
        this.punishmentManager = new PunishmentManager(this);
        
        // Register commands
        getCommand("vanguard").setExecutor(new VanguardCommand(this));
        // Each name must be declared in the plugin description, because getCommand returns null
        // for an unknown name and setExecutor would then throw, stopping the rest of onEnable.
        getCommand("ban").setExecutor(new BanCommand(this));
        getCommand("unban").setExecutor(new UnbanCommand(this));
        getCommand("ban-ip").setExecutor(new BanIPCommand(this));
        getCommand("unban-ip").setExecutor(new UnbanIPCommand(this));
        getCommand("mute").setExecutor(new MuteCommand(this));
        getCommand("unmute").setExecutor(new UnmuteCommand(this));
        getCommand("warn").setExecutor(new WarnCommand(this));
        getCommand("kick-ip").setExecutor(new KickIPCommand(this));
        
        // Register punishment listener
        Bukkit.getPluginManager().registerEvents(new PunishmentListener(this), this);
        
        getLogger().info("Vanguard Anti-Cheat has been enabled!");
        getLogger().info("Version: " + getDescription().getVersion());
    }
    
    @Override
    public void onDisable() {
        // Clear data
        if (checkManager != null) {
            // The null guard covers an onEnable that failed before the check manager was assigned.
            checkManager.shutdown();
        }
        
        getLogger().info("Vanguard Anti-Cheat has been disabled!");
    }
    
    public static Vanguard getInstance() {
        return instance;
    }
    
    public ViolationManager getViolationManager() {
        return violationManager;
    }
    
    public AlertManager getAlertManager() {
        return alertManager;
    }
    
    public CheckManager getCheckManager() {
        return checkManager;
    }
    
    public PunishmentManager getPunishmentManager() {
        return punishmentManager;
    }
}
