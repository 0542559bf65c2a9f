/*
 * Checks that a player actually moves with the knockback the server sends them. The outgoing
 * listener catches ENTITY_VELOCITY packets aimed at the receiving player's own entity. It replaces
 * that player's VelocityData with the new expected velocity and the server-side position. The
 * incoming listener compares each client position step with the expected velocity for up to
 * maxVelocityTicks packets, decaying the expectation after each step. checkVelocity fails the
 * player when the horizontal or the vertical share of that expectation falls below
 * minVelocityPercentage, unless isInNaturalMotion excuses the move.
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
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public class VelocityCheck extends Check {

    /**
     * Holds one entry for each player who has received knockback; a later velocity packet
     * overwrites the entry.
     */
    private final Map<UUID, VelocityData> velocityData = new ConcurrentHashMap<>();
    private final ProtocolManager protocolManager;
    private PacketAdapter velocityListener;
    private PacketAdapter positionListener;

    private static final double MIN_HORIZONTAL_VELOCITY = 0.01;
    private static final double MIN_VERTICAL_VELOCITY = 0.01;
    /**
     * Both values are read once in the constructor from config, with 30 as the default for each.
     */
    private int maxVelocityTicks;
    private int minVelocityPercentage;

    public VelocityCheck(VanguardAnticheat plugin) {
        super(plugin, "Velocity", CheckType.MOVEMENT, plugin.getConfig().getDouble("anticheat.sensitivity.movement.velocity.violation-threshold", 25.0));
        this.maxVelocityTicks = plugin.getConfig().getInt("anticheat.sensitivity.movement.velocity.max-velocity-ticks", 30);
        this.minVelocityPercentage = plugin.getConfig().getInt("anticheat.sensitivity.movement.velocity.min-velocity-percentage", 30);
        this.protocolManager = ProtocolLibrary.getProtocolManager();
    }

    @Override
    public void onEnable() {
        velocityListener = new PacketAdapter(plugin, PacketType.Play.Server.ENTITY_VELOCITY) {
            @Override
            public void onPacketSending(PacketEvent event) {
                PacketContainer packet = event.getPacket();
                Player player = event.getPlayer();

                // Index 0 is the entity id, so velocity packets about other entities seen by this
                // player are ignored.
                if (packet.getIntegers().read(0) == player.getEntityId()) {
                    // The packet carries velocity in 1/8000 of a block per tick, so a value of
                    // 4000 becomes 0.5.
                    double velocityX = packet.getIntegers().read(1) / 8000.0;
                    double velocityY = packet.getIntegers().read(2) / 8000.0;
                    double velocityZ = packet.getIntegers().read(3) / 8000.0;

                    // A new object replaces the old one, so the position listener on the network
                    // thread never sees it half set.
                    VelocityData data = new VelocityData();
                    data.expectedVelocity = new Vector(velocityX, velocityY, velocityZ);
                    data.ticksSinceVelocity = 0;
                    // The first measured step runs from the server-side position at send time to
                    // the next client position.
                    data.lastLocation = player.getLocation();
                    velocityData.put(player.getUniqueId(), data);
                }
            }
        };
        protocolManager.addPacketListener(velocityListener);

        // Listener dla ruchu gracza
        positionListener = new PacketAdapter(plugin, 
                PacketType.Play.Client.POSITION, 
                PacketType.Play.Client.POSITION_LOOK) {
            @Override
            public void onPacketReceiving(PacketEvent event) {
                Player player = event.getPlayer();
                UUID uuid = player.getUniqueId();
                VelocityData data = velocityData.get(uuid);
                // Each position packet counts as one tick, so with the default of 30 the check
                // stops after 30 packets following the knockback.
                if (data == null || data.expectedVelocity == null || data.ticksSinceVelocity >= maxVelocityTicks) {
                    return;
                }

                PacketContainer packet = event.getPacket();
                Location currentLoc = new Location(
                    player.getWorld(),
                    packet.getDoubles().read(0),
                    packet.getDoubles().read(1),
                    packet.getDoubles().read(2)
                );

                if (data.lastLocation != null) {
                    // The step is measured before the decay below, so the first step is compared
                    // with the velocity as it was sent.
                    Vector actualMovement = currentLoc.toVector().subtract(data.lastLocation.toVector());
                    checkVelocity(player, data, actualMovement);
                }

                // Each move is measured from the previous packet's position, and the expected
                // velocity then slows as the game's does each tick: air drag of 0.91 on x and z,
                // gravity of 0.08 and drag of 0.98 on y.
                data.lastLocation = currentLoc;
                data.ticksSinceVelocity++;
                Vector v = data.expectedVelocity;
                // Example: a y of 0.42 becomes (0.42 − 0.08) × 0.98 = 0.3332, and an x of 0.4
                // becomes 0.364.
                data.expectedVelocity = new Vector(v.getX() * 0.91, (v.getY() - 0.08) * 0.98, v.getZ() * 0.91);
            }
        };
        protocolManager.addPacketListener(positionListener);
    }

    private void checkVelocity(Player player, VelocityData data, Vector actualMovement) {
        // Example: an expected (0.4, 0.42, 0) against an actual step of (0.1, 0.3, 0) gives 25%
        // horizontal and about 71% vertical. Since 25 is below the default of 30, the player fails
        // unless excused.
        double expectedHorizontal = Math.sqrt(
            data.expectedVelocity.getX() * data.expectedVelocity.getX() +
            data.expectedVelocity.getZ() * data.expectedVelocity.getZ()
        );

        double actualHorizontal = Math.sqrt(
            actualMovement.getX() * actualMovement.getX() +
            actualMovement.getZ() * actualMovement.getZ()
        );

        // Sprawdzaj procent ruchu
        if (expectedHorizontal > MIN_HORIZONTAL_VELOCITY) {
            double horizontalPercentage = (actualHorizontal / expectedHorizontal) * 100;
            
            // Only while the expected velocity still rises; past the apex the player falls, and a
            // downward move would give a negative percentage, always below the threshold.
            if (data.expectedVelocity.getY() > MIN_VERTICAL_VELOCITY) {
                double verticalPercentage = (actualMovement.getY() / data.expectedVelocity.getY()) * 100;

                // Either share below the threshold is enough to fail, and both shares use the same
                // minVelocityPercentage.
                if (horizontalPercentage < minVelocityPercentage || 
                    verticalPercentage < minVelocityPercentage) {
                    
                    if (!isInNaturalMotion(player)) {
                        fail(player, String.format("H: %.1f%%, V: %.1f%%", 
                            horizontalPercentage, verticalPercentage));
                    }
                }
            }
        }
    }

    /**
     * Any one of the conditions below excuses the move. getFirstPlayed is the millisecond
     * timestamp of the player's first join, so players are spared for their first 5 seconds.
     */
    private boolean isInNaturalMotion(Player player) {
        // Sprawdź, czy gracz jest na ziemi
        if (player.isOnGround()) return true;

        // Sprawdź, czy gracz jest w wodzie
        if (player.isInWater()) return true;

        // Sprawdź, czy gracz się skrada
        if (player.isSneaking()) return true;

        // Sprawdź, czy gracz blokuje (np. tarczą)
        if (player.isBlocking()) return true;

        // Sprawdź, czy gracz wszedł na serwer pierwszy raz mniej niż 5 sekund temu
        if (System.currentTimeMillis() - player.getFirstPlayed() < 5000) {
            return true;
        }

        return false;
    }

    @Override
    public void onDisable() {
        protocolManager.removePacketListener(velocityListener);
        protocolManager.removePacketListener(positionListener);
    }

    private static class VelocityData {
        private Vector expectedVelocity;
        private Location lastLocation;
        /**
         * Counts position packets received since the knockback, not server ticks.
         */
        private int ticksSinceVelocity;
    }
}
