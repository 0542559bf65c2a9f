/*
 * Runs as the plugin's entry point: onEnable connects the database, prepares auth tables, starts
 * auto-broadcasting, binds one executor object per command, registers itself and an AuthListener
 * as event listeners, builds and enables the checks, and schedules two repeating tasks. Order in
 * onEnable matters: the login-timeout task reads authManager and authListener, so both are
 * assigned before it is scheduled. The plugin's own handlers query the database at login
 * (lockdown, bans), chat (global and per-player mutes), join (IP history, auth prompts) and quit.
 * The /vanguard command is handled here by handing each subcommand, minus its first argument, to a
 * fresh executor object.
 */
package com.ixverex.anticheat;

import com.ixverex.anticheat.auth.AuthListener;
import com.ixverex.anticheat.auth.AuthManager;
import com.ixverex.anticheat.auth.LoginCommand;
import com.ixverex.anticheat.auth.PremiumCommand;
import com.ixverex.anticheat.auth.RegisterCommand;
import com.ixverex.anticheat.broadcast.AutoBroadcastManager;
import com.ixverex.anticheat.broadcast.BroadcastAdminCommand;
import com.ixverex.anticheat.checks.Check;
import com.ixverex.anticheat.checks.ViolationManager;
import com.ixverex.anticheat.checks.combat.AutoClickerCheck;
import com.ixverex.anticheat.checks.combat.AutoTotemCheck;
import com.ixverex.anticheat.checks.combat.CriticalsCheck;
import com.ixverex.anticheat.checks.combat.FastBowCheck;
import com.ixverex.anticheat.checks.combat.KillAuraCheck;
import com.ixverex.anticheat.checks.combat.NoSwingCheck;
import com.ixverex.anticheat.checks.combat.ReachCheck;
import com.ixverex.anticheat.checks.movement.FlightCheck;
import com.ixverex.anticheat.checks.movement.JesusCheck;
import com.ixverex.anticheat.checks.movement.NoSlowCheck;
import com.ixverex.anticheat.checks.movement.PhaseCheck;
import com.ixverex.anticheat.checks.movement.SpeedCheck;
import com.ixverex.anticheat.checks.movement.TimerCheck;
import com.ixverex.anticheat.checks.movement.VelocityCheck;
import com.ixverex.anticheat.checks.player.AntiXraySystem;
import com.ixverex.anticheat.checks.player.FastBreakCheck;
import com.ixverex.anticheat.checks.player.FastEatCheck;
import com.ixverex.anticheat.checks.player.FastPlaceCheck;
import com.ixverex.anticheat.checks.player.InventoryMoveCheck;
import com.ixverex.anticheat.checks.player.NoFallCheck;
import com.ixverex.anticheat.checks.player.RegenCheck;
import com.ixverex.anticheat.checks.player.ScaffoldCheck;
import com.ixverex.anticheat.commands.AlertsCommand;
import com.ixverex.anticheat.commands.BanCommand;
import com.ixverex.anticheat.commands.BanIPCommand;
import com.ixverex.anticheat.commands.BanListCommand;
import com.ixverex.anticheat.commands.BroadcastCommand;
import com.ixverex.anticheat.commands.CheckBanCommand;
import com.ixverex.anticheat.commands.ClearChatCommand;
import com.ixverex.anticheat.commands.ClearInventoryCommand;
import com.ixverex.anticheat.commands.DupeIPCommand;
import com.ixverex.anticheat.commands.HealCommand;
import com.ixverex.anticheat.commands.HistoryCommand;
import com.ixverex.anticheat.commands.IPBanCommand;
import com.ixverex.anticheat.commands.IPHistoryCommand;
import com.ixverex.anticheat.commands.KickCommand;
import com.ixverex.anticheat.commands.KickIPCommand;
import com.ixverex.anticheat.commands.LockdownCommand;
import com.ixverex.anticheat.commands.LogsCommand;
import com.ixverex.anticheat.commands.MuteChatCommand;
import com.ixverex.anticheat.commands.MuteCommand;
import com.ixverex.anticheat.commands.PingCommand;
import com.ixverex.anticheat.commands.ProfileCommand;
import com.ixverex.anticheat.commands.PunishLogsCommand;
import com.ixverex.anticheat.commands.SpeedCommand;
import com.ixverex.anticheat.commands.SusCommand;
import com.ixverex.anticheat.commands.TeleportCommand;
import com.ixverex.anticheat.commands.TempBanCommand;
import com.ixverex.anticheat.commands.UnbanCommand;
import com.ixverex.anticheat.commands.UnmuteCommand;
import com.ixverex.anticheat.commands.UnwarnCommand;
import com.ixverex.anticheat.commands.VJDayCommand;
import com.ixverex.anticheat.commands.VanguardCPSCommand;
import com.ixverex.anticheat.commands.VanguardChecksCommand;
import com.ixverex.anticheat.commands.VanguardClickAlertCommand;
import com.ixverex.anticheat.commands.VanguardConnectionCommand;
import com.ixverex.anticheat.commands.VanguardDisableCheckCommand;
import com.ixverex.anticheat.commands.VanguardFreezeCommand;
import com.ixverex.anticheat.commands.VanguardKnockbackCommand;
import com.ixverex.anticheat.commands.VanguardProfileCommand;
import com.ixverex.anticheat.commands.VanguardResetCommand;
import com.ixverex.anticheat.commands.VanguardTopCommand;
import com.ixverex.anticheat.commands.VanguardViolationsCommand;
import com.ixverex.anticheat.commands.VerboseCommand;
import com.ixverex.anticheat.commands.WarnCommand;
import com.ixverex.anticheat.storage.DatabaseManager;
import com.ixverex.anticheat.utils.DurationParser;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class VanguardAnticheat extends JavaPlugin implements Listener {
    
    /**
     * Set at the very start of onEnable; getInstance returns null before that.
     */
    private static VanguardAnticheat instance;
    /**
     * Assigned before connecting, so it stays non-null even when connect fails and the plugin
     * disables itself; onDisable then still calls disconnect on it.
     */
    private DatabaseManager databaseManager;
    /**
     * Comes from AuthManager.getInstance rather than a constructor; the handlers and the timeout
     * task still null-check it because it is unset when enabling stops at the database step.
     */
    private AuthManager authManager;
    private AutoBroadcastManager autoBroadcastManager;
    /**
     * Kept as a field because the login-timeout task reads each player's login deadline from it.
     */
    private AuthListener authListener;
    /**
     * Built in initializeChecks and walked again in onDisable; null when enabling never reached
     * that step, which onDisable guards against.
     */
    private List<Check> checks;
    
    @Override
    public void onEnable() {
        // Set first so any object constructed later in onEnable can already reach the plugin
        // through getInstance.
        instance = this;
        
        // Save default config
        saveDefaultConfig();
        
        // Initialize database
        databaseManager = new DatabaseManager();
        // Connecting and creating tables share one try: any exception from either aborts enabling.
        try {
            databaseManager.connect();
            databaseManager.initializeTables();
        } catch (Exception e) {
            getLogger().severe("Failed to initialize database!");
            e.printStackTrace();
            // The return after disabling is what stops commands, listeners, checks and tasks from
            // being set up on a plugin with no working database.
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        
        // Initialize authentication manager
        authManager = AuthManager.getInstance(this);
        // Unlike the database step, a failure here is only logged and enabling continues, so auth
        // commands and listeners are still registered.
        try {
            authManager.initializeTables();
        } catch (Exception e) {
            getLogger().severe("Failed to initialize auth tables!");
            e.printStackTrace();
        }
        
        // Initialize broadcast manager
        autoBroadcastManager = new AutoBroadcastManager(this);
        // Started right away; onDisable stops it and "/vanguard reload" calls its reload.
        autoBroadcastManager.startAutoBroadcast();
        
        // Initialize commands
        getCommand("ban").setExecutor(new BanCommand(this));
        // Bukkit's getCommand returns null for a name missing from the plugin descriptor, so every
        // name bound here must be declared there or enabling ends with an exception. "vanguard" is
        // not bound, so Bukkit falls back to this plugin's own onCommand for it.
        getCommand("ban-ip").setExecutor(new BanIPCommand(this));
        getCommand("unban").setExecutor(new UnbanCommand(this));
        getCommand("kick-ip").setExecutor(new KickIPCommand(this));
        getCommand("mute").setExecutor(new MuteCommand(this));
        getCommand("unmute").setExecutor(new UnmuteCommand(this));
        getCommand("verbose").setExecutor(new VerboseCommand(this));
        getCommand("vjday").setExecutor(new VJDayCommand(this));
        getCommand("logs").setExecutor(new LogsCommand(this));
        getCommand("punishlogs").setExecutor(new PunishLogsCommand(this));
        getCommand("register").setExecutor(new RegisterCommand(this));
        getCommand("login").setExecutor(new LoginCommand(this));
        getCommand("premium").setExecutor(new PremiumCommand(this));
        getCommand("tp").setExecutor(new TeleportCommand(this));
        getCommand("heal").setExecutor(new HealCommand(this));
        getCommand("kick").setExecutor(new KickCommand(this));
        getCommand("clearinventory").setExecutor(new ClearInventoryCommand(this));
        getCommand("broadcast").setExecutor(new BroadcastCommand(this));
        getCommand("profile").setExecutor(new ProfileCommand(this));
        getCommand("ping").setExecutor(new PingCommand(this));
        // Receives the same AutoBroadcastManager that was just started rather than a new one.
        getCommand("broadcastadmin").setExecutor(new BroadcastAdminCommand(this, autoBroadcastManager));
        getCommand("warn").setExecutor(new WarnCommand(this));
        getCommand("dupeip").setExecutor(new DupeIPCommand(this));
        getCommand("iphistory").setExecutor(new IPHistoryCommand(this));
        getCommand("history").setExecutor(new HistoryCommand(this));
        getCommand("checkban").setExecutor(new CheckBanCommand(this));
        getCommand("tempban").setExecutor(new TempBanCommand(this));
        getCommand("ipban").setExecutor(new IPBanCommand(this));
        getCommand("unwarn").setExecutor(new UnwarnCommand(this));
        getCommand("banlist").setExecutor(new BanListCommand(this));
        getCommand("mutechat").setExecutor(new MuteChatCommand(this));
        getCommand("clearchat").setExecutor(new ClearChatCommand(this));
        getCommand("lockdown").setExecutor(new LockdownCommand(this));
        getCommand("alerts").setExecutor(new AlertsCommand(this));
        getCommand("sus").setExecutor(new SusCommand(this));
        getCommand("speed").setExecutor(new SpeedCommand(this));
        
        // Register listeners
        getServer().getPluginManager().registerEvents(this, this);
        // Created after the commands and before startLoginTimeoutChecker, whose task dereferences
        // this field every second.
        authListener = new AuthListener(this);
        getServer().getPluginManager().registerEvents(authListener, this);
        // Initialize checks
        initializeChecks();
        
        // Start auth timeout checker
        startLoginTimeoutChecker();
        
        // Start violation decay task
        startViolationDecayTask();
        
        getLogger().info("VanguardAnticheat has been enabled!");
    }
    
    /**
     * List order decides the order checks are enabled and logged here and disabled in onDisable.
     * Every check is given the plugin instance.
     */
    private void initializeChecks() {
        checks = new ArrayList<>();
        
        // Combat checks
        checks.add(new KillAuraCheck(this));
        checks.add(new ReachCheck(this));
        checks.add(new FastBowCheck(this));
        checks.add(new CriticalsCheck(this));
        checks.add(new AutoClickerCheck(this));
        checks.add(new NoSwingCheck(this));
        checks.add(new AutoTotemCheck(this));
        
        // Player checks
        checks.add(new FastEatCheck(this));
        checks.add(new FastPlaceCheck(this));
        checks.add(new RegenCheck(this));
        checks.add(new FastBreakCheck(this));
        checks.add(new AntiXraySystem(this));
        checks.add(new InventoryMoveCheck(this));
        
        // Movement checks
        checks.add(new SpeedCheck(this));
        checks.add(new FlightCheck(this));
        checks.add(new NoSlowCheck(this));
        checks.add(new PhaseCheck(this));
        checks.add(new TimerCheck(this));
        checks.add(new VelocityCheck(this));
        checks.add(new JesusCheck(this));
        checks.add(new NoFallCheck(this));
        checks.add(new ScaffoldCheck(this));
        
        // Enable all checks
        for (Check check : checks) {
            // An exception from one check's onEnable ends the loop, so checks later in the list
            // are neither enabled nor logged.
            check.onEnable();
            getLogger().info("Enabled check: " + check.getName());
        }
    }
    
    /**
     * runTaskTimer runs on the server thread, first after 20 ticks and then every 20 ticks (one
     * second at 20 ticks per second). Each run kicks every online player who is not logged in and
     * whose deadline from authListener has passed.
     */
    private void startLoginTimeoutChecker() {
        new BukkitRunnable() {
            @Override
            public void run() {
                // Checked on every run, so the task stays scheduled but does nothing while auth is
                // disabled.
                if (authManager == null || !authManager.isAuthEnabled()) {
                    return;
                }
                
                for (Player player : getServer().getOnlinePlayers()) {
                    // Skip if already logged in
                    if (authManager.isLoggedIn(player)) {
                        // Logged-in players are skipped before their deadline is looked up, so a
                        // stale deadline never kicks them.
                        continue;
                    }
                    
                    // Check login timeout
                    Long timeout = authListener.getLoginTimeout(player.getUniqueId());
                    
                    // A null deadline means none is recorded and the player is left alone. The
                    // comparison is strict: with a deadline of 10000 ms, a run at 10000 ms keeps
                    // the player and a run at 10001 ms kicks them.
                    if (timeout != null && System.currentTimeMillis() > timeout) {
                        // Kick player for timeout
                        player.kickPlayer(ChatColor.translateAlternateColorCodes('&', "&cYou took too long to login/register. Please try again."));
                    }
                }
            }
        }.runTaskTimer(this, 20L, 20L); // Run every second
    }
    
    /**
     * Calls decay on the shared ViolationManager instance every 1200 ticks (60 seconds at 20 ticks
     * per second), with the first call after one full interval.
     */
    private void startViolationDecayTask() {
        // Start a task that decays violations every 60 seconds
        new BukkitRunnable() {
            @Override
            public void run() {
                ViolationManager.getInstance().decay();
            }
        }.runTaskTimer(this, 1200L, 1200L); // 60 seconds
    }
    
    /**
     * Only "vanguard" is handled here; any other command routed to the plugin gets false, which
     * makes Bukkit print that command's usage text. Delegating cases pass everything after the
     * subcommand and return the delegate's own result: "/vanguard freeze Steve" arrives as
     * ["freeze", "Steve"] and VanguardFreezeCommand receives ["Steve"].
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equalsIgnoreCase("vanguard")) {
            // With no subcommand the help text is shown, the same as "/vanguard help".
            if (args.length == 0) {
                showHelp(sender);
                return true;
            }
            
            // Lowercased so "Reload" and "RELOAD" reach the same case.
            String subCommand = args[0].toLowerCase();
            
            switch (subCommand) {
                case "reload":
                    // This is the only permission test made in this method; every other subcommand
                    // reaches its executor without one.
                    if (!sender.hasPermission("vanguard.admin")) {
                        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages.no-permission")));
                        return true;
                    }
                    // The config file is re-read first, then the broadcast manager is reloaded; no
                    // other object is reloaded here.
                    reloadConfig();
                    sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&aVanguardAnticheat configuration reloaded!"));
                    
                    // Reload broadcast manager if it exists
                    if (autoBroadcastManager != null) {
                        autoBroadcastManager.reload();
                    }
                    break;
                    
                case "help":
                    showHelp(sender);
                    break;
                    
                case "disablecheck":
                    // Subcommands that need a target are guarded before a delegate is built;
                    // returning true after the usage line stops Bukkit from also printing the
                    // descriptor's usage.
                    if (args.length < 2) {
                        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cUsage: /vanguard disablecheck <checkname>"));
                        return true;
                    }
                    // A new executor object is built on every invocation, so no state survives
                    // from one call to the next in these instances.
                    return new VanguardDisableCheckCommand(this).onCommand(sender, command, label, 
                        Arrays.copyOfRange(args, 1, args.length));
                    
                case "freeze":
                    if (args.length < 2) {
                        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cUsage: /vanguard freeze <player>"));
                        return true;
                    }
                    return new VanguardFreezeCommand(this).onCommand(sender, command, label, 
                        Arrays.copyOfRange(args, 1, args.length));
                    
                case "violations":
                    if (args.length < 2) {
                        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cUsage: /vanguard violations <player>"));
                        return true;
                    }
                    return new VanguardViolationsCommand(this).onCommand(sender, command, label, 
                        Arrays.copyOfRange(args, 1, args.length));
                    
                case "cps":
                    if (args.length < 2) {
                        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cUsage: /vanguard cps <player>"));
                        return true;
                    }
                    return new VanguardCPSCommand(this).onCommand(sender, command, label, 
                        Arrays.copyOfRange(args, 1, args.length));
                    
                case "knockback":
                    if (args.length < 2) {
                        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cUsage: /vanguard knockback <player>"));
                        return true;
                    }
                    return new VanguardKnockbackCommand(this).onCommand(sender, command, label, 
                        Arrays.copyOfRange(args, 1, args.length));
                    
                // Unlike the guarded cases, these take no required argument: "/vanguard checks"
                // alone passes copyOfRange(args, 1, 1), an empty array.
                case "checks":
                    return new VanguardChecksCommand(this).onCommand(sender, command, label, 
                        Arrays.copyOfRange(args, 1, args.length));
                    
                case "reset":
                    return new VanguardResetCommand(this).onCommand(sender, command, label, 
                        Arrays.copyOfRange(args, 1, args.length));
                    
                case "top":
                    return new VanguardTopCommand(this).onCommand(sender, command, label, 
                        Arrays.copyOfRange(args, 1, args.length));
                
                case "connection":
                    if (args.length < 2) {
                        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cUsage: /vanguard connection <player>"));
                        return true;
                    }
                    return new VanguardConnectionCommand(this).onCommand(sender, command, label, 
                        Arrays.copyOfRange(args, 1, args.length));
                    
                case "profile":
                    if (args.length < 2) {
                        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cUsage: /vanguard profile <player>"));
                        return true;
                    }
                    return new VanguardProfileCommand(this).onCommand(sender, command, label, 
                        Arrays.copyOfRange(args, 1, args.length));
                    
                case "clickalert":
                    return new VanguardClickAlertCommand(this).onCommand(sender, command, label, 
                        Arrays.copyOfRange(args, 1, args.length));
                    
                // True is returned so Bukkit does not add the descriptor's usage text to this
                // message.
                default:
                    sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cUnknown subcommand. Use /vanguard help for all available commands."));
                    return true;
            }
            
            // Reached only by "reload" and "help", the two cases that break instead of returning.
            return true;
        }
        // Reached for any command name other than "vanguard".
        return false;
    }
    
    /**
     * The text is fixed, not built from registered commands, so a command added in onEnable shows
     * up here only once a line is added for it.
     */
    private void showHelp(CommandSender sender) {
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&6=== Vanguard Complete Command Help ==="));
        
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&e&lModeration Commands:"));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "  &7• &f/ban <player> <reason> <duration> &7- Ban a player"));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "  &7• &f/ban-ip <player> <reason> &7- Ban player's IP"));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "  &7• &f/tempban [-s] <player> <time> [reason] &7- Temporary ban"));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "  &7• &f/ipban <ip> [reason] &7- Ban an IP address"));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "  &7• &f/unban <player> &7- Unban a player"));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "  &7• &f/banlist [page] &7- View active bans"));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "  &7• &f/checkban <player> &7- Check ban status"));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "  &7• &f/kick <player> [reason] &7- Kick a player"));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "  &7• &f/kick-ip <player> <reason> &7- Kick by IP"));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "  &7• &f/mute <player> <reason> &7- Mute a player"));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "  &7• &f/unmute <player> &7- Unmute a player"));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "  &7• &f/warn <player> [reason] &7- Warn a player"));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "  &7• &f/unwarn <player> &7- Remove warning"));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "  &7• &f/mutechat [server:*] &7- Toggle global chat mute"));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "  &7• &f/clearchat [server:*] &7- Clear chat"));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "  &7• &f/lockdown [reason] &7- Server lockdown"));
        
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&e&lPlayer Management:"));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "  &7• &f/heal [player] &7- Heal yourself or another player"));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "  &7• &f/tp <player> [target] &7- Teleport to player"));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "  &7• &f/clearinventory [player] &7- Clear inventory"));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "  &7• &f/broadcast <message> &7- Broadcast message"));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "  &7• &f/broadcastadmin <start|stop|reload> &7- Manage auto-broadcast"));
        
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&e&lAnticheat Commands:"));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "  &7• &f/alerts &7- Toggle anticheat alerts"));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "  &7• &f/profile <player> &7- Detailed player profile (&f/p&7)"));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "  &7• &f/verbose &7- Toggle verbose messages"));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "  &7• &f/vanguard help &7- Show Vanguard subcommands"));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "  &7• &f/vanguard reload &7- Reload configuration"));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "  &7• &f/vanguard checks &7- List all checks"));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "  &7• &f/vanguard violations <player> &7- Player violations"));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "  &7• &f/vanguard freeze <player> &7- Freeze/unfreeze player"));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "  &7• &f/vanguard connection <player> &7- Connection info"));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "  &7• &f/vanguard cps <player> &7- Player CPS"));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "  &7• &f/vanguard profile <player> &7- Player profile"));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "  &7• &f/vanguard disablecheck <check> &7- Disable check"));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "  &7• &f/vanguard reset &7- Reset violations"));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "  &7• &f/vanguard knockback <player> &7- Test knockback"));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "  &7• &f/vanguard top &7- Violations leaderboard"));
        
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&e&lInvestigation Tools:"));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "  &7• &f/dupeip <player> &7- Find duplicate IPs"));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "  &7• &f/iphistory <player> &7- IP history"));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "  &7• &f/history <player> &7- Punishment history"));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "  &7• &f/logs <player> [page] &7- Violation logs"));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "  &7• &f/punishlogs <player> &7- Punishment logs"));
        
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&e&lAuthentication:"));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "  &7• &f/register <password> <confirm> &7- Register account"));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "  &7• &f/login <password> &7- Login to account"));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "  &7• &f/premium &7- Set premium status"));
        
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&e&lUtility:"));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "  &7• &f/ping [player] &7- Check ping"));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "  &7• &f/vjday <add|execute|list|clear> [player] &7- Judgement Day"));
        
        // Prints a gray rule of 55 "=" characters, with &m applying strikethrough; String.repeat
        // needs Java 11 or later.
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7&m" + "=".repeat(55)));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&eFor detailed Vanguard help: &f/vanguard help"));
    }
    
    @Override
    public void onDisable() {
        // Order on shutdown: the database is disconnected first, then broadcasting stops, then
        // each check's onDisable runs, so checks are disabled after the connection is closed.
        if (databaseManager != null) {
            databaseManager.disconnect();
        }
        
        // Stop auto-broadcast
        if (autoBroadcastManager != null) {
            // Null when enabling stopped at the database step, because the broadcast manager had
            // not been built yet.
            autoBroadcastManager.stopAutoBroadcast();
        }
        
        // Disable all checks
        if (checks != null) {
            // Same list and order as in initializeChecks.
            for (Check check : checks) {
                check.onDisable();
            }
        }
        
        getLogger().info("VanguardAnticheat has been disabled!");
    }
    
    /**
     * Static access to the running plugin for code without a reference; null until onEnable has
     * run.
     */
    public static VanguardAnticheat getInstance() {
        return instance;
    }
    
    /**
     * Returns the manager even after a failed connect, since the field is assigned before connect
     * is tried.
     */
    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }
    
    public AuthManager getAuthManager() {
        return authManager;
    }
    
    /**
     * The same AuthListener registered in onEnable and read by the timeout task.
     */
    public AuthListener getAuthListener() {
        return authListener;
    } 
    /**
     * Returns the live list, not a copy, so changes made through it also change what onDisable
     * walks.
     */
    public List<Check> getChecks() {
        return checks;
    }
    
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Join runs on the server thread, so the IP-history queries in trackPlayerIP finish before
        // the join message and prompts are handled.
        Player player = event.getPlayer();
        // Track player's IP
        trackPlayerIP(player);
        // Modify join message based on configuration
        if (getConfig().getBoolean("auth.hide-join-message", true)) {
            // Completely hide join messages
            event.setJoinMessage(null);
        }
        // Auto-enable alerts for players with permission
        if (player.hasPermission("vanguard.alerts")) {
            // Paired with disableAlertsForPlayer in onPlayerQuit, which runs for every quitting
            // player whether or not they hold the permission.
            AlertsCommand.enableAlertsForPlayer(player.getUniqueId());
        }
        // Handle authentication
        if (authManager != null) {
            // The prompt is chosen by whether the name is registered and is sent whenever
            // authManager exists; isAuthEnabled is not consulted here. The defaults apply when the
            // config keys are missing.
            if (authManager.isRegistered(player.getName())) {
                // Show login message
                String message = getConfig().getString("auth.login-message", "&aPlease login with /login <password>");
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', message));
            } else {
                // Show register message
                String message = getConfig().getString("auth.register-message", "&aPlease register with /register <password> <confirm_password>");
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', message));
            }
        }
    }
    
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // The quit message is hidden unless the config sets the flag to false, mirroring the join
        // handler.
        Player player = event.getPlayer();
        
        // Modify quit message based on configuration
        if (getConfig().getBoolean("auth.hide-leave-message", true)) {
            // Completely hide leave messages
            event.setQuitMessage(null);
        }
        
        // Remove from alerts list
        AlertsCommand.disableAlertsForPlayer(player.getUniqueId());
        if (authManager != null) {
            // Logs the player out in authManager, so a player who leaves and rejoins goes through
            // the login or register prompt from onPlayerJoin again.
            authManager.logoutPlayer(player);
        }
    }
    
    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        // Both checks below run for every message: a player without the bypass who is also muted
        // gets both notices, and the event stays cancelled once either check cancels it.
        Player player = event.getPlayer();
        
        try {
            // Check if chat is muted
            if (isChatMuted() && !player.hasPermission("vanguard.mutechat.bypass")) {
                event.setCancelled(true);
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                    "&cChat is currently muted!"));
            }
            
            // Check if the player is muted
            String[] mute = getActivePunishment("vanguard_mutes", player.getName(), null);
            // The IP is passed as null, and in SQL "ip = NULL" is never true, so only a row for
            // the player's name can match. A null second element means a permanent mute, so no
            // bracketed expiry is added: reason "spam" gives "You are muted for: spam".
            if (mute != null) {
                event.setCancelled(true);
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                    "&cYou are muted for: " + mute[0] + (mute[1] == null ? "" : " (" + mute[1] + ")")));
            }
            
        } catch (SQLException e) {
            // If the global-mute query fails the message goes through; if only the personal-mute
            // query fails, a cancel from the global check still holds.
            getLogger().warning("Failed to check chat mute status: " + e.getMessage());
        }
    }
    
    /**
     * Check if player can login during lockdown or while banned
     */
    @EventHandler
    public void onPlayerLogin(PlayerLoginEvent event) {
        // Lockdown is checked before bans; when both apply, the second disallow replaces the first
        // result and message, so a banned player sees the ban text instead of the lockdown text.
        Player player = event.getPlayer();
        
        try {
            // Check if server is in lockdown
            if (isLockdownActive() && !player.hasPermission("vanguard.lockdown.bypass")) {
                // Read with a separate query from isLockdownActive, so the reason comes from a
                // second round trip.
                String lockdownReason = getLockdownReason();
                event.disallow(PlayerLoginEvent.Result.KICK_OTHER, 
                    ChatColor.translateAlternateColorCodes('&', 
                        "&cServer is under lockdown!\n&7Reason: " + lockdownReason));
            }
            
            // Check if the player's name or address is banned
            String[] ban = getActivePunishment("vanguard_bans", player.getName(), event.getAddress().getHostAddress());
            // The connecting address is passed as well as the name, so a ban row matches on
            // either. %reason% gets the stored reason and %expires% the formatted expiry, or
            // "Never" for a permanent ban.
            if (ban != null) {
                event.disallow(PlayerLoginEvent.Result.KICK_BANNED, ChatColor.translateAlternateColorCodes('&', 
                    getConfig().getString("messages.banned").replace("%reason%", ban[0]).replace("%expires%", ban[1] == null ? "Never" : ban[1])));
            }
            
        } catch (SQLException e) {
            // A failed query leaves the login allowed unless a disallow was already applied before
            // the failure.
            getLogger().warning("Failed to check lockdown status: " + e.getMessage());
        }
    }
    
    /**
     * Reason and formatted expiry of an active row (expires NULL or later than now) in the bans or
     * mutes table for the name or the IP, or null when there is none. A permanent row gives a null
     * expiry.
     */
    private String[] getActivePunishment(String tableName, String playerName, String ip) throws SQLException {
        // With no database manager nothing counts as active, so players are neither kept out nor
        // muted by this lookup.
        if (databaseManager == null) return null;
        
        // The table name is concatenated into the SQL text because JDBC placeholders bind only
        // values; both callers pass a fixed table name.
        String query = "SELECT reason, expires FROM " + tableName + 
            " WHERE (player = ? OR ip = ?) AND (expires IS NULL OR expires > ?) LIMIT 1";
        
        try (PreparedStatement ps = databaseManager.getConnection().prepareStatement(query)) {
            ps.setString(1, playerName);
            ps.setString(2, ip);
            // The current time is bound from the server clock and compared against expires in the
            // database; a row whose expiry equals this instant already counts as expired, because
            // the test is strictly greater.
            ps.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            try (ResultSet rs = ps.executeQuery()) {
                // LIMIT 1 with no ORDER BY: when several rows match, which one supplies the reason
                // and expiry is whatever the database returns first.
                if (!rs.next()) return null;
                Timestamp expires = rs.getTimestamp("expires");
                // DurationParser.formatExpiration receives the expiry as epoch milliseconds, and
                // its text becomes the second element of the result.
                return new String[] {rs.getString("reason"), expires == null ? null : DurationParser.formatExpiration(expires.getTime())};
            }
        }
    }
    
    /**
     * Check if chat is muted globally
     */
    private boolean isChatMuted() throws SQLException {
        // Without a database manager chat is treated as not muted.
        if (databaseManager == null) return false;
        
        // The table name comes from databaseManager; only rows with chat_muted = 1 are selected.
        String query = "SELECT chat_muted FROM " + databaseManager.getChatSettingsTable() + " WHERE chat_muted = 1 LIMIT 1";
        
        try (PreparedStatement ps = databaseManager.getConnection().prepareStatement(query);
             ResultSet rs = ps.executeQuery()) {
            
            // True when /mutechat has muted at least one server scope. Only existence is tested;
            // the column value is not read.
            return rs.next();
        }
    }
    
    /**
     * Check if lockdown is active
     */
    private boolean isLockdownActive() throws SQLException {
        // Lockdown counts as active when any row in the lockdown table has enabled = 1; without a
        // database manager it is treated as inactive.
        if (databaseManager == null) return false;
        
        String query = "SELECT enabled FROM " + databaseManager.getLockdownTable() + " WHERE enabled = 1 LIMIT 1";
        
        try (PreparedStatement ps = databaseManager.getConnection().prepareStatement(query);
             ResultSet rs = ps.executeQuery()) {
            
            return rs.next();
        }
    }
    
    /**
     * Get lockdown reason
     */
    private String getLockdownReason() throws SQLException {
        // The default is also returned when no enabled row is found, such as when lockdown ends
        // between this query and isLockdownActive. A row whose reason is NULL returns null instead
        // of the default.
        if (databaseManager == null) return "Server lockdown";
        
        String query = "SELECT reason FROM " + databaseManager.getLockdownTable() + " WHERE enabled = 1 LIMIT 1";
        
        try (PreparedStatement ps = databaseManager.getConnection().prepareStatement(query);
             ResultSet rs = ps.executeQuery()) {
            
            if (rs.next()) {
                return rs.getString("reason");
            }
        }
        
        return "Server lockdown";
    }
    
    /**
     * Track player's IP address
     */
    private void trackPlayerIP(Player player) {
        // Keeps one row per player-and-IP pair: a new pair is inserted and a known pair gets its
        // last_seen refreshed. For example, joining from address A inserts a row, a later join
        // from B adds a second row, and joining from A again only updates A's row.
        if (databaseManager == null) return;
        
        try {
            // getAddress gives the socket address; getHostAddress turns its InetAddress into the
            // textual IP, without the port.
            String ip = player.getAddress().getAddress().getHostAddress();
            String playerName = player.getName();
            
            // Check if this IP-player combo exists
            String checkQuery = "SELECT id FROM " + databaseManager.getIPHistoryTable() + 
                " WHERE player = ? AND ip = ?";
            
            try (PreparedStatement checkPs = databaseManager.getConnection().prepareStatement(checkQuery)) {
                checkPs.setString(1, playerName);
                checkPs.setString(2, ip);
                
                // Only whether a matching row exists is tested; the id column is not read.
                if (checkPs.executeQuery().next()) {
                    // Update last seen
                    String updateQuery = "UPDATE " + databaseManager.getIPHistoryTable() + 
                        " SET last_seen = CURRENT_TIMESTAMP WHERE player = ? AND ip = ?";
                    
                    // The update matches on the same name and IP pair that the lookup found, and
                    // the database supplies the new last_seen through CURRENT_TIMESTAMP.
                    try (PreparedStatement updatePs = databaseManager.getConnection().prepareStatement(updateQuery)) {
                        updatePs.setString(1, playerName);
                        updatePs.setString(2, ip);
                        updatePs.executeUpdate();
                    }
                } else {
                    // Insert new record
                    String insertQuery = "INSERT INTO " + databaseManager.getIPHistoryTable() + 
                        " (player, ip) VALUES (?, ?)";
                    
                    // Only player and ip are written; every other column takes whatever the table
                    // defines.
                    try (PreparedStatement insertPs = databaseManager.getConnection().prepareStatement(insertQuery)) {
                        insertPs.setString(1, playerName);
                        insertPs.setString(2, ip);
                        insertPs.executeUpdate();
                    }
                }
            }
            
        } catch (SQLException e) {
            // A failure here is logged and the join carries on; the IP history simply misses this
            // visit.
            getLogger().warning("Failed to track player IP: " + e.getMessage());
        }
    }

    
}
