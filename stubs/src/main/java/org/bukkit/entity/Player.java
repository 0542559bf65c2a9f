// Stand-in for the Minecraft server: only the Bukkit API members the plug-ins call.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

import standin.Server;

/** An online player of the stand-in server; its state is set by the console lines. */
public class Player extends Entity implements CommandSender, OfflinePlayer {
    private final Server server;
    private final String name;
    private final InetSocketAddress address;
    private final Map<PotionEffectType, PotionEffect> effects = new HashMap<>();
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean onGround = true;
    private boolean flying;
    private boolean allowFlight;
    private boolean sprinting;
    private boolean gliding;
    private boolean swimming;

    public Player(Server server, String name, String ip, Location spawn) {
        super(Server.offlineUUID(name), spawn);
        this.server = server;
        this.name = name;
        this.address = new InetSocketAddress(ip, 25565);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void sendMessage(String message) {
        server.print("[" + name + "] ", message);
    }

    @Override
    public boolean hasPermission(String node) {
        return server.hasPermission(this, node);
    }

    public boolean isOp() {
        return server.isOp(name);
    }

    public InetSocketAddress getAddress() {
        return address;
    }

    public void kickPlayer(String reason) {
        server.print("[kick " + name + "] ", reason);
        server.removePlayer(this);
    }

    /** Moves the player; on ground when the block beneath the feet is solid. */
    @Override
    public boolean teleport(Location target) {
        super.teleport(target);
        onGround = target.clone().subtract(0, 0.01, 0).getBlock().getType().isSolid();
        return true;
    }

    public boolean isOnGround() {
        return onGround;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public boolean isFlying() {
        return flying;
    }

    public boolean getAllowFlight() {
        return allowFlight;
    }

    public boolean isSprinting() {
        return sprinting;
    }

    public boolean isGliding() {
        return gliding;
    }

    public boolean isSwimming() {
        return swimming;
    }

    public boolean isClimbing() {
        return false;
    }

    public boolean hasPotionEffect(PotionEffectType type) {
        return effects.containsKey(type);
    }

    public PotionEffect getPotionEffect(PotionEffectType type) {
        return effects.get(type);
    }

    /** The console line set NAME KEY VALUE. */
    public void set(String key, String value) {
        switch (key) {
            case "gamemode" -> gameMode = GameMode.valueOf(value.toUpperCase());
            case "sprinting" -> sprinting = Boolean.parseBoolean(value);
            case "flying" -> flying = Boolean.parseBoolean(value);
            case "allowflight" -> allowFlight = Boolean.parseBoolean(value);
            case "gliding" -> gliding = Boolean.parseBoolean(value);
            case "swimming" -> swimming = Boolean.parseBoolean(value);
            case "effect" -> {
                PotionEffectType type = PotionEffectType.getByName(value.split(":")[0]);
                effects.put(type, new PotionEffect(type, Integer.MAX_VALUE, Integer.parseInt(value.split(":")[1])));
            }
            default -> throw new IllegalArgumentException("unknown key " + key);
        }
    }
}
