/*
 * Detects a player passing through solid blocks by sampling points along the line between the
 * player's two latest client-reported positions. The packet listener builds each target from the
 * packet's x, y and z in the player's current world. It passes that target and the previous
 * position to checkPhase, then stores the target as the start of the next move. checkPhase skips
 * moves inside the one-second window set by onBlockPlace, and moves that look like teleports. It
 * then walks the line in 0.1-block steps, and on the first solid sample not exempted it fails the
 * player and teleports them back.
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

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;

public class PhaseCheck extends Check implements Listener {

    /**
     * Holds the previous packet position for each player. A player's first packet only seeds this
     * map, so no check runs on it.
     */
    private final Map<UUID, Location> lastLocation = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastPhaseWarning = new ConcurrentHashMap<>();
    /**
     * Holds the end of each player's block-place immunity in epoch milliseconds, compared with
     * currentTimeMillis.
     */
    private final Map<UUID, Long> blockPlaceImmunity = new ConcurrentHashMap<>();
    private final ProtocolManager protocolManager;
    private PacketAdapter packetListener;
    /**
     * A failure exactly 500 ms after the last one is still suppressed, because the test below is
     * strictly greater than.
     */
    private static final long WARNING_COOLDOWN = 500; // Cooldown 500ms

    public PhaseCheck(VanguardAnticheat plugin) {
        super(plugin, "Phase", CheckType.MOVEMENT, 20.0);
        this.protocolManager = ProtocolLibrary.getProtocolManager();
    }

    @Override
    public void onEnable() {
        // This must be registered for onBlockPlace to run and fill the immunity map.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);

        packetListener = new PacketAdapter(plugin, 
                PacketType.Play.Client.POSITION, 
                PacketType.Play.Client.POSITION_LOOK) {
            @Override
            public void onPacketReceiving(PacketEvent event) {
                Player player = event.getPlayer();
                UUID uuid = player.getUniqueId();

                Location to = new Location(
                    player.getWorld(),
                    event.getPacket().getDoubles().read(0),
                    event.getPacket().getDoubles().read(1),
                    event.getPacket().getDoubles().read(2)
                );

                if (lastLocation.containsKey(uuid)) {
                    Location from = lastLocation.get(uuid);
                    checkPhase(player, from, to);
                }

                // The position is stored even when checkPhase teleported the player back, so the
                // next move is measured from the packet position.
                lastLocation.put(uuid, to);
            }
        };
        protocolManager.addPacketListener(packetListener);
    }

    private void checkPhase(Player player, Location from, Location to) {
        UUID uuid = player.getUniqueId();
        
        // Sprawdź, czy gracz nie stawiał ostatnio bloków
        Long immunityEnd = blockPlaceImmunity.get(uuid);
        if (immunityEnd != null && System.currentTimeMillis() < immunityEnd) {
            return; // Gracz ma immunitet, pomijamy sprawdzanie
        }

        // Sprawdź czy to nie teleport
        if (!from.getWorld().equals(to.getWorld()) || from.distance(to) > 10) { // Inny świat lub duża odległość sugeruje teleport/respawn
            return;
        }

        // For a zero-length move, distance is 0 and the divisions below yield NaN. The loop
        // condition 0.1 < 0 is then false, so no sample is taken.
        double distance = from.distance(to);
        double dx = to.getX() - from.getX();
        double dy = to.getY() - from.getY();
        double dz = to.getZ() - from.getZ();
        
        // Normalizuj wektor kierunku
        dx /= distance;
        dy /= distance;
        dz /= distance;

        // Sprawdzaj co 0.1 bloku
        for (double d = 0.1; d < distance; d += 0.1) {
            // Each sample lies d along the move, short of the target, and the start block is never
            // tested. For a 0.35-block move, samples fall at 0.1, 0.2 and 0.3.
            Block block = from.clone().add(dx * d, dy * d, dz * d).getBlock();

            // Only the first solid sample on the path matters, because break ends the walk whether
            // or not the cooldown lets a failure through.
            if (isPhaseableBlock(block) && !canPhaseThrough(player, block)) {
                long now = System.currentTimeMillis();
                long lastWarning = lastPhaseWarning.getOrDefault(player.getUniqueId(), 0L);

                // A player with no earlier warning gets the default of 0, so their first hit
                // always fails.
                if (now - lastWarning > WARNING_COOLDOWN) {
                    fail(player, "Block: " + block.getType().name());
                    lastPhaseWarning.put(player.getUniqueId(), now);
                    // Sends the player back to the start of the move, which is the previous packet
                    // position.
                    player.teleport(from);
                }
                break;
            }
        }
    }

    private boolean isPhaseableBlock(Block block) {
        Material type = block.getType();
        return type.isSolid() && type != Material.AIR;
    }

    /**
     * For a block that already passed isPhaseableBlock, only a spectator, who flies through blocks,
     * and the water-above clause can exempt it, because water and lava are not solid.
     */
    private boolean canPhaseThrough(Player player, Block block) {
        return player.getGameMode() == GameMode.SPECTATOR ||
               block.getType() == Material.WATER ||
               block.getType() == Material.LAVA ||
               !block.getType().isSolid() ||
               block.getRelative(BlockFace.UP).getType() == Material.WATER;
    }

    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        // Each placement restarts the window by setting its end to one second past now, which
        // replaces any earlier value.
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        
        // Ustawiamy 1-sekundowy immunitet
        blockPlaceImmunity.put(uuid, System.currentTimeMillis() + 1000);
    }

    @Override
    public void onDisable() {
        protocolManager.removePacketListener(packetListener);
    }
}
