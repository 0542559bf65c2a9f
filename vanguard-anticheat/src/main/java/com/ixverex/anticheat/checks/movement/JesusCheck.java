/*
 * Flags players who stay above water or lava for too many consecutive movement packets without
 * being in the liquid. A listener on position packets reads the packet's coordinates and checks
 * the block just under them. It keeps a per-player count of packets spent over liquid, plus a flag
 * for whether the previous packet was over liquid. Exempt states reset both values, and once the
 * count passes the configured minimum, each further packet over liquid reports unless
 * isInWaterMovement excuses it. onDisable removes the listener and clears both maps.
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

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;

public class JesusCheck extends Check {
    
    /**
     * Counts packets rather than server ticks, since it rises by one for each position packet.
     */
    private final Map<UUID, Integer> liquidTicks = new ConcurrentHashMap<>();
    private final Map<UUID, Boolean> wasOnLiquid = new ConcurrentHashMap<>();
    private final ProtocolManager protocolManager;
    private PacketAdapter packetListener;
    
    private int minLiquidTime;
    
    public JesusCheck(VanguardAnticheat plugin) {
        super(plugin, "Jesus", CheckType.MOVEMENT, 
              plugin.getConfig().getDouble("anticheat.sensitivity.movement.jesus.violation-threshold", 15.0));
        this.protocolManager = ProtocolLibrary.getProtocolManager();
        this.minLiquidTime = plugin.getConfig().getInt("anticheat.sensitivity.movement.jesus.min-liquid-time", 20);
    }
    
    @Override
    public void onEnable() {
        packetListener = new PacketAdapter(plugin, 
                PacketType.Play.Client.POSITION, PacketType.Play.Client.POSITION_LOOK) {
            @Override
            public void onPacketReceiving(PacketEvent event) {
                Player player = event.getPlayer();
                UUID uuid = player.getUniqueId();
                PacketContainer packet = event.getPacket();
                
                // Ignora alcuni stati legittimi
                if (isInNaturalLiquidState(player)) {
                    // Exempt states zero the counter, so time spent flying or gliding over liquid
                    // does not carry over into the next normal packet.
                    liquidTicks.put(uuid, 0);
                    wasOnLiquid.put(uuid, false);
                    return;
                }
                
                // Recupera le coordinate dal pacchetto
                double x = packet.getDoubles().read(0);
                double y = packet.getDoubles().read(1);
                double z = packet.getDoubles().read(2);
                
                Location loc = new Location(player.getWorld(), x, y, z);
                
                // Probing 0.1 below the packet position finds the block under the feet; a
                // submerged player also has liquid there, and isInWaterMovement then excuses them.
                boolean onLiquid = isOnLiquid(loc);
                boolean wasOnLiquidPrev = wasOnLiquid.getOrDefault(uuid, false);
                
                if (onLiquid) {
                    int ticks = liquidTicks.getOrDefault(uuid, 0) + 1;
                    liquidTicks.put(uuid, ticks);
                    
                    // With the default of 20, the 21st consecutive packet over liquid is the first
                    // that can report, and each later one reports again.
                    if (ticks > minLiquidTime && !isInWaterMovement(loc, player)) {
                        fail(player, "Walking on liquid: " + ticks + " ticks");
                    }
                    
                    wasOnLiquid.put(uuid, true);
                } else {
                    // The counter is reset only on the first packet off liquid; later packets off
                    // liquid find it already at zero.
                    if (wasOnLiquidPrev) {
                        liquidTicks.put(uuid, 0);
                    }
                    wasOnLiquid.put(uuid, false);
                }
            }
        };
        protocolManager.addPacketListener(packetListener);
    }
    
    private boolean isInNaturalLiquidState(Player player) {
        if (player.getAllowFlight()) return true;
        if (player.hasPotionEffect(PotionEffectType.LEVITATION)) return true;
        if (player.getGameMode() == GameMode.CREATIVE) return true;
        if (player.isGliding()) return true;
        return false;
    }
    
    private boolean isOnLiquid(Location loc) {
        Location below = loc.clone().subtract(0, 0.1, 0);
        Material belowMaterial = below.getBlock().getType();
        
        return belowMaterial == Material.WATER || 
               belowMaterial == Material.LAVA;
    }
    
    /**
     * Returns true if the feet block itself is water or lava (the player is in the liquid, not on
     * top of it), if the player is rising faster than 0.1 blocks per tick, or while they are
     * sneaking.
     */
    private boolean isInWaterMovement(Location loc, Player player) {
        Material feetMaterial = loc.getBlock().getType();
        
        if (feetMaterial == Material.WATER || feetMaterial == Material.LAVA) {
            return true;
        }
        
        double velocityY = player.getVelocity().getY();
        if (velocityY > 0.1) return true;
        if (player.isSneaking()) return true;
        
        return false;
    }
    
    @Override
    public void onDisable() {
        protocolManager.removePacketListener(packetListener);
        liquidTicks.clear();
        wasOnLiquid.clear();
    }
}
