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

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;

/**
 * Counts consecutive airborne position packets and fails a long streak in which the player does
 * not descend. The punishment freezes movement for 100 ticks.
 */
public class FlightCheck extends Check {
    
    /**
     * The y from the previous packet, used to tell whether the player is still rising or level.
     */
    private final Map<UUID, Double> lastY = new ConcurrentHashMap<>();
    /**
     * airTicks and jumpTicks both count packets, not server ticks, and both reset on the ground.
     * Only airTicks resets in natural flight states, so jumpTicks is never below airTicks.
     */
    private final Map<UUID, Integer> airTicks = new ConcurrentHashMap<>();
    private final Map<UUID, Integer> jumpTicks = new ConcurrentHashMap<>();
    private final Map<UUID, Location> frozenPositions = new ConcurrentHashMap<>(); // Per tracciare posizioni congelate
    private final ProtocolManager protocolManager;
    private PacketAdapter packetListener;
    
    private int maxAirTime;
    
    public FlightCheck(VanguardAnticheat plugin) {
        super(plugin, "Flight", CheckType.MOVEMENT, 
              plugin.getConfig().getDouble("anticheat.sensitivity.movement.flight.violation-threshold", 15.0));
        this.protocolManager = ProtocolLibrary.getProtocolManager();
        this.maxAirTime = plugin.getConfig().getInt("anticheat.sensitivity.movement.flight.max-air-time", 30);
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
                
                // Ignora i giocatori con permesso di volare o in creative
                if (player.getAllowFlight() || player.getGameMode().name().equals("CREATIVE")) return;
                
                // Se il giocatore è congelato per volo illegale, cancella il movimento
if (frozenPositions.containsKey(uuid)) {
    // Every position packet is cancelled while the entry exists. Players skipped above for
    // allow-flight or creative are never held.
    event.setCancelled(true);
    return;
}

                
                // Ignora giocatori in stati di volo naturale
                if (isInNaturalFlightState(player)) {
                    airTicks.put(uuid, 0);
                    return;
                }
                
                // Both packet types carry x, y and z as their first three doubles.
                double y = packet.getDoubles().read(1);
                
                // Recupera le coordinate per creare una location
                Location loc = new Location(
                        player.getWorld(),
                        packet.getDoubles().read(0), // x
                        packet.getDoubles().read(1), // y
                        packet.getDoubles().read(2)  // z
                );
                
                // Ground is judged from the block 0.1 below the packet position, not from the
                // client's on-ground flag.
                boolean inAir = !isOnGround(loc);
                
                if (inAir) {
                    int ticks = airTicks.getOrDefault(uuid, 0) + 1;
                    airTicks.put(uuid, ticks);
                    
                    // A player's first airborne packet only seeds lastY.
                    if (lastY.containsKey(uuid)) {
                        double lastYPos = lastY.get(uuid);
                        double yDiff = y - lastYPos;
                        
                        // Fails only past maxAirTime (default 30) packets in a row, when y has not
                        // dropped since the previous packet and server velocity Y is below 0.1.
                        if (ticks > maxAirTime && yDiff >= 0 && player.getVelocity().getY() < 0.1) {
                            // Ulteriore verifica: non sta saltando o in stato di movimento speciale
                            if (!isInLegitimateJumpState(player, uuid, loc)) {
                                fail(player, "Air Ticks: " + ticks);
                            }
                        }
                    }
                    
                    // Aggiorna il contatore di salto
                    jumpTicks.put(uuid, jumpTicks.getOrDefault(uuid, 0) + 1);
                } else {
                    airTicks.put(uuid, 0);
                    jumpTicks.put(uuid, 0);
                }
                
                // Updated on every packet that reaches this point; packets that return early leave
                // the old value.
                lastY.put(uuid, y);
            }
        };
        protocolManager.addPacketListener(packetListener);
    }
    
    // Verifica se il giocatore è in uno stato naturale di volo/levitazione
    private boolean isInNaturalFlightState(Player player) {
        // Giocatore in volo con elytra
        if (player.isGliding()) return true;
        
        // Giocatore in acqua
        if (player.isInWater()) return true;
        
        // Giocatore su scala o rampicante
        if (player.isClimbing()) return true;
        
        // Giocatore con levitazione
        if (player.hasPotionEffect(PotionEffectType.LEVITATION)) return true;
        
        return false;
    }
    
    // Verifica se è in uno stato di salto legittimo
    private boolean isInLegitimateJumpState(Player player, UUID uuid, Location currentLoc) {
        // Since jumpTicks is at least airTicks, with the default 30 it is already past 20 here.
        // Only the stairs and slab test can then excuse the player; the tick windows matter only
        // for settings below 20.
        int jumpTick = jumpTicks.getOrDefault(uuid, 0);
        
        // Se ha appena saltato (meno di 10 tick fa)
        if (jumpTick < 10) return true;
        
        // Se è nella fase di discesa dopo un salto (tra 10 e 20 tick)
        if (jumpTick < 20 && player.getVelocity().getY() > -0.1) return true;
        
        // Se si trova su scale, lastre o tappeti
        if (isOnStairsOrSlab(currentLoc)) return true;
        
        return false;
    }
    
    private boolean isOnGround(Location location) {
        Location below = location.clone().subtract(0, 0.1, 0);
        Material belowMaterial = below.getBlock().getType();
        
        // Any non-solid block below counts as air.
        return belowMaterial.isSolid();
    }
    
    // Verifica se il giocatore sta passando sopra scale o lastre
    private boolean isOnStairsOrSlab(Location location) {
        Location below = location.clone().subtract(0, 0.1, 0);
        Material belowMaterial = below.getBlock().getType();
        String materialName = belowMaterial.name();
        
        // Matched by substring of the material name, so every type whose name holds one of these
        // words is covered.
        return materialName.contains("STAIRS") || 
               materialName.contains("SLAB") || 
               materialName.contains("STEP") ||
               materialName.contains("CARPET");
    }
    
    @Override
    public void onDisable() {
        protocolManager.removePacketListener(packetListener);
        // Pulisci le posizioni congelate quando il plugin viene disabilitato
        frozenPositions.clear();
    }
    
    @Override
    protected void punish(Player player) {
        // Congela la posizione corrente del giocatore
        UUID uuid = player.getUniqueId();
        
        // Salva la posizione attuale come posizione da mantenere
        // Il giocatore verrà "congelato" allo stato attuale
        frozenPositions.put(uuid, player.getLocation());
        
        // Invia messaggio al giocatore
        player.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                "&cYou have been frozen for illegal flight! Please disable your fly hack."));
        
        // Dopo 5 secondi (100 tick), sblocca il giocatore
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            // The key check avoids a second unfreeze message when the entry was already cleared,
            // for example by onDisable.
            if (frozenPositions.containsKey(uuid)) {
                frozenPositions.remove(uuid);
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                        "&aYou have been unfrozen."));
            }
        }, 100L);
    }
}
