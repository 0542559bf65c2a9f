// Stand-in for the Minecraft server: only the Bukkit API members the plug-ins call.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketContainer;

import standin.Server;

/** An online player of the stand-in server; its state is set by the console lines. */
public class Player extends LivingEntity implements CommandSender, OfflinePlayer {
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
    private boolean sneaking;
    private boolean blocking;
    private boolean handRaised;
    private int foodLevel = 20;
    private int ping;
    private float fallDistance;
    private final long firstPlayed = System.currentTimeMillis();
    private final PlayerInventory inventory = new PlayerInventory();
    private InventoryType openInventory = InventoryType.CRAFTING;
    private Block targetBlock;
    private Entity spectatorTarget;
    private float walkSpeed = 0.2f;
    private float flySpeed = 0.1f;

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

    /** Null until the login is allowed and after the player left. */
    public InetSocketAddress getAddress() {
        return isOnline() ? address : null;
    }

    public void kickPlayer(String reason) {
        server.print("[kick " + name + "] ", reason);
        server.quit(this);
    }

    /** Moves the player; on ground when the block beneath the feet is solid. */
    @Override
    public boolean teleport(Location target) {
        super.teleport(target);
        onGround = target.clone().subtract(0, 0.01, 0).getBlock().getType().isSolid();
        return true;
    }

    /** Also sends the server's ENTITY_VELOCITY packet, in 1/8000 blocks per tick. */
    @Override
    public void setVelocity(Vector velocity) {
        super.setVelocity(velocity);
        PacketContainer packet = new PacketContainer(PacketType.Play.Server.ENTITY_VELOCITY);
        packet.getIntegers().write(0, getEntityId()).write(1, (int) (velocity.getX() * 8000))
            .write(2, (int) (velocity.getY() * 8000)).write(3, (int) (velocity.getZ() * 8000));
        server.getProtocolManager().pass(this, packet);
    }

    public boolean isOnline() {
        return server.getPlayer(name) == this;
    }

    public long getFirstPlayed() {
        return firstPlayed;
    }

    public int getPing() {
        return ping;
    }

    public int getFoodLevel() {
        return foodLevel;
    }

    public float getFallDistance() {
        return fallDistance;
    }

    public boolean isSneaking() {
        return sneaking;
    }

    public boolean isBlocking() {
        return blocking;
    }

    /** True when the block at the feet is water. */
    public boolean isInWater() {
        return location.getBlock().getType() == Material.WATER;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public InventoryView getOpenInventory() {
        return new InventoryView(openInventory);
    }

    public String getDisplayName() {
        return name;
    }

    public int getLevel() {
        // Always 0 here, while Bukkit returns the player's experience level.
        return 0;
    }

    public float getExp() {
        // Always 0 here, while Bukkit returns the progress toward the next level.
        return 0;
    }

    public String getLocale() {
        // Fixed in this stub; Bukkit gives the language the client reports.
        return "en_us";
    }

    public int getClientViewDistance() {
        // Fixed in this stub; Bukkit gives the view distance the client reports.
        return 10;
    }

    /** The stand-in's players are online, so they last played at their join. */
    public long getLastPlayed() {
        return firstPlayed;
    }

    public void setGameMode(GameMode mode) {
        // Only the mode changes here; in Bukkit a new mode also sets the flight abilities, so
        // creative allows flight and survival turns it off.
        gameMode = mode;
    }

    public void setFlying(boolean value) {
        // Accepted even when flight is not allowed, where Bukkit throws IllegalArgumentException.
        flying = value;
    }

    public void setAllowFlight(boolean value) {
        // Bukkit also stops flying when flight is disallowed; this stub leaves flying as it was.
        allowFlight = value;
    }

    public void setWalkSpeed(float value) {
        // Any value is kept, where Bukkit throws IllegalArgumentException outside -1 to 1.
        walkSpeed = value;
    }

    public void setFlySpeed(float value) {
        // As with walk speed, there is no range check here, unlike Bukkit's -1 to 1.
        flySpeed = value;
    }

    public Entity getSpectatorTarget() {
        return spectatorTarget;
    }

    public void setSpectatorTarget(Entity target) {
        if (gameMode != GameMode.SPECTATOR) throw new IllegalArgumentException("Player must be in spectator mode");
        spectatorTarget = target;
    }

    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        return true;
    }

    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    /** The stand-in has no clients to hide a player from. */
    public void hidePlayer(Plugin plugin, Player other) {
    }

    public void showPlayer(Plugin plugin, Player other) {
    }

    public Collection<PotionEffect> getActivePotionEffects() {
        return List.copyOf(effects.values());
    }

    /** The block the player last aimed a dig at; the stand-in has no line of sight. */
    public Block getTargetBlock(Set<Material> transparent, int maxDistance) {
        return targetBlock != null ? targetBlock : location.getBlock();
    }

    public void setTargetBlock(Block block) {
        targetBlock = block;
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

    /** True when the block at the feet is a ladder. */
    public boolean isClimbing() {
        return location.getBlock().getType() == Material.LADDER;
    }

    public boolean isHandRaised() {
        return handRaised;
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
            case "sneaking" -> sneaking = Boolean.parseBoolean(value);
            case "blocking" -> blocking = Boolean.parseBoolean(value);
            case "handraised" -> handRaised = Boolean.parseBoolean(value);
            case "health" -> setHealth(Double.parseDouble(value));
            case "food" -> foodLevel = Integer.parseInt(value);
            case "ping" -> ping = Integer.parseInt(value);
            case "falldistance" -> fallDistance = Float.parseFloat(value);
            case "mainhand" -> inventory.setItemInMainHand(new ItemStack(Material.valueOf(value.toUpperCase())));
            case "offhand" -> inventory.setItemInOffHand(new ItemStack(Material.valueOf(value.toUpperCase())));
            case "inventory" -> openInventory = InventoryType.valueOf(value.toUpperCase());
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
