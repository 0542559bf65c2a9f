/*
 * Measures each non-creative player's horizontal speed between consecutive client position
 * packets. It fails them when that speed is above a limit built from sprinting and the Speed
 * effect. The packet listener keeps the last position and its receive time for each player in two
 * concurrent maps. It measures only samples at least 50 ms apart, in the same world and within 10
 * blocks. Flying players and moves accepted by isInNaturalMotion are exempt, and punish sends a
 * player back to the stored position.
 */
package com.ixverex.anticheat.checks.movement;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.ixverex.anticheat.VanguardAnticheat;
import com.ixverex.anticheat.checks.Check;
import com.ixverex.anticheat.checks.CheckType;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class SpeedCheck extends Check {

    private final Map<UUID, Location> lastLocation = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastMoveTime = new ConcurrentHashMap<>();
    private final ProtocolManager protocolManager;
    private PacketAdapter packetListener;

    /**
     * This is in seconds, because timeDiff is converted from milliseconds before the comparison.
     */
    private static final double MIN_SAMPLE_INTERVAL = 0.05; // 50ms

    public SpeedCheck(VanguardAnticheat plugin) {
        // The last argument comes from the config key shown, or 25.0 when the key is absent.
        super(plugin, "Speed", CheckType.MOVEMENT, plugin.getConfig().getDouble("anticheat.sensitivity.movement.speed.violation-threshold", 25.0));
        this.protocolManager = ProtocolLibrary.getProtocolManager();
    }

    @Override
    public void onEnable() {
        packetListener = new PacketAdapter(plugin, PacketType.Play.Client.POSITION, PacketType.Play.Client.POSITION_LOOK) {
            @Override
            public void onPacketReceiving(PacketEvent event) {
                Player player = event.getPlayer();
                UUID uuid = player.getUniqueId();
                PacketContainer packet = event.getPacket();

                // Creative players return before their position is stored. Their first measured
                // move after leaving creative therefore starts from the last position stored
                // before that.
                if (player.getGameMode().name().equals("CREATIVE")) return;

                double x = packet.getDoubles().read(0);
                double y = packet.getDoubles().read(1);
                double z = packet.getDoubles().read(2);

                Location currentLoc = new Location(player.getWorld(), x, y, z);
                long currentTime = System.currentTimeMillis();

                if (lastLocation.containsKey(uuid)) {
                    Location lastLoc = lastLocation.get(uuid);
                    Long lastTime = lastMoveTime.get(uuid);
                    if (lastTime != null) {
                        double timeDiff = (currentTime - lastTime) / 1000.0; // sekundy

                        // A change of world, or more than 10 blocks in one packet, is a teleport
                        // by the server, not a move, so it is not measured.
                        if (timeDiff >= MIN_SAMPLE_INTERVAL && lastLoc.getWorld().equals(currentLoc.getWorld()) && lastLoc.distance(currentLoc) <= 10) {
                            // Odwzorowanie wektora przesunięcia tylko w płaszczyźnie XZ (ignorujemy Y)
                            double horizontalDistance = Math.sqrt(Math.pow(currentLoc.getX() - lastLoc.getX(), 2) + Math.pow(currentLoc.getZ() - lastLoc.getZ(), 2));
                            // The result is in blocks per second. Example: 0.45 blocks in 50 ms
                            // gives 9.0, which is above the sprinting limit of 7.59 without Speed.
                            double horizontalSpeed = horizontalDistance / timeDiff;

                            double speedLimit = calculateSpeedLimit(player);

                            if (horizontalSpeed > speedLimit && !player.isFlying() && !isInNaturalMotion(player, lastLoc, currentLoc)) {
                                fail(player, "Speed: " + String.format("%.2f", horizontalSpeed));
                            }
                        }
                    }
                }

                // Position and time are stored even when the sample was too short to measure. So
                // packets arriving under 50 ms apart are never measured; each one just becomes the
                // new start.
                lastLocation.put(uuid, currentLoc);
                lastMoveTime.put(uuid, currentTime);
            }
        };
        protocolManager.addPacketListener(packetListener);
    }




    /**
     * Ground is tested at the packet position, while water, lava and gliding come from the
     * player's server-side state.
     */
    private boolean isInNaturalMotion(Player player, Location lastLoc, Location currentLoc) {
        double verticalMovement = Math.abs(currentLoc.getY() - lastLoc.getY());
        boolean isOnGround = isOnGround(currentLoc);

        // Skakanie/spadanie
        if (!isOnGround && verticalMovement > 0.1) {
            return true;
        }

        // Woda/lawa
        if (player.isInWater() || isInLava(player)) {
            return true;
        }

        // Lot na elytrach
        if (player.isGliding()) {
            return true;
        }

        return false;
    }

    private boolean isOnGround(Location location) {
        // Only the single block 0.1 below the exact point counts, and it counts as ground only if
        // its type is solid.
        Location below = location.clone().subtract(0, 0.1, 0);
        Material belowMaterial = below.getBlock().getType();
        return belowMaterial.isSolid();
    }

    private boolean isInLava(Player player) {
        // Tests the block at the player's server-side position, not the position in the packet.
        return player.getLocation().getBlock().getType() == Material.LAVA;
    }

    /**
     * Walking gives 4.3 + 2.0 = 6.3 blocks per second. Sprinting gives 4.3 × 1.3 = 5.59, plus 2.0
     * = 7.59. Sprinting with Speed II gives 5.59 × 1.4 = 7.826, plus 2.0 = 9.826.
     */
    private double calculateSpeedLimit(Player player) {
        double baseSpeed = 4.3;
        double sprintMultiplier = 1.3;
        boolean isSprinting = player.isSprinting();

        double currentSpeed = baseSpeed * (isSprinting ? sprintMultiplier : 1.0);

        // podnoszenie limitu o zaleznosc od efektu szybkości
        for (PotionEffect effect : player.getActivePotionEffects()) {
            if (effect.getType().equals(PotionEffectType.SPEED)) {
                int amplifier = effect.getAmplifier();
                double speedBonus = 0.2 * (amplifier + 1);
                currentSpeed *= (1 + speedBonus);
            }
        }

        double buffer = 2.0;

        return currentSpeed + buffer;
    }

    @Override
    public void onDisable() {
        protocolManager.removePacketListener(packetListener);
    }

    @Override
    protected void punish(Player player) {
        // Cofnięcie na ostatnią lokację
        if (lastLocation.containsKey(player.getUniqueId())) {
            // Teleports the player to the most recent position stored for them; if none is stored,
            // nothing happens.
            player.teleport(lastLocation.get(player.getUniqueId()));
        }
    }
}
