/*
 * Flags players whose server-side velocity, read on each incoming position packet, is above a
 * reduced limit while they block or use a bow, crossbow, trident, shield or edible item. A
 * ProtocolLib listener, added in onEnable and removed in onDisable, does the measuring.
 * isUsingItem and isFood decide whether a packet counts. getMaxAllowedSpeed scales a base limit by
 * the Speed effect and the use factor. The last measured speed per player goes into a concurrent
 * map keyed by UUID.
 */
package com.ixverex.anticheat.checks.movement;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketEvent;
import com.ixverex.anticheat.VanguardAnticheat;
import com.ixverex.anticheat.checks.Check;
import com.ixverex.anticheat.checks.CheckType;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;

public class NoSlowCheck extends Check {

    private final Map<UUID, Double> lastSpeed = new ConcurrentHashMap<>();
    private final ProtocolManager protocolManager;
    private PacketAdapter packetListener;

    public NoSlowCheck(VanguardAnticheat plugin) {
        super(plugin, "NoSlow", CheckType.MOVEMENT, 10.0);
        this.protocolManager = ProtocolLibrary.getProtocolManager();
    }

    @Override
    public void onEnable() {
        packetListener = new PacketAdapter(plugin, PacketType.Play.Client.POSITION, PacketType.Play.Client.POSITION_LOOK) {
            @Override
            public void onPacketReceiving(PacketEvent event) {
                Player player = event.getPlayer();
                UUID uuid = player.getUniqueId();

                // Only packets sent while blocking, or while using (hand raised) a bow, crossbow,
                // trident, shield or edible item, are measured. All other packets return here.
                if (!player.isBlocking() && !isUsingItem(player)) {
                    return;
                }

                // The length includes the vertical part of the velocity the server holds for the
                // player, not the distance carried in the packet.
                double speed = player.getVelocity().length();
                double maxSpeed = getMaxAllowedSpeed(player);

                if (speed > maxSpeed) {
                    fail(player, "Speed: " + String.format("%.2f", speed));
                }

                lastSpeed.put(uuid, speed);
            }
        };
        protocolManager.addPacketListener(packetListener);
    }

    private boolean isUsingItem(Player player) {
        Material mainHand = player.getInventory().getItemInMainHand().getType();
        
        // Merely holding the item does not slow the player; only using it does.
        return player.isHandRaised() && (mainHand == Material.BOW || 
               mainHand == Material.CROSSBOW ||
               mainHand == Material.TRIDENT ||
               mainHand == Material.SHIELD ||
               isFood(mainHand));
    }

    private boolean isFood(Material material) {
        return material.isEdible();
    }

    /**
     * This is called only after the listener's guard, so the 0.6 factor applies on every shown
     * call. Example: with Speed II the level is 2, so 0.2 × 1.4 = 0.28, then × 0.6 = 0.168, and a
     * speed of 0.17 fails.
     */
    private double getMaxAllowedSpeed(Player player) {
        double baseSpeed = 0.2;

        if (player.hasPotionEffect(PotionEffectType.SPEED)) {
            int level = player.getPotionEffect(PotionEffectType.SPEED).getAmplifier() + 1;
            baseSpeed *= 1 + (0.2 * level);
        }

        if (isUsingItem(player) || player.isBlocking()) {
            baseSpeed *= 0.6;
        }

        return baseSpeed;
    }

    @Override
    public void onDisable() {
        // Undoes the registration made in onEnable.
        protocolManager.removePacketListener(packetListener);
    }
}
