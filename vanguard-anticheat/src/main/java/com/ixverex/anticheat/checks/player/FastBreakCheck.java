/*
 * Times block digging from ProtocolLib dig packets. A start packet stores the time and the type of
 * the block the player is looking at. A stop packet compares the elapsed ms with an expected time,
 * and fails if it is under 70% of that. An abort packet discards the start. The expected time
 * comes from a per-block base time, scaled by tool tier, Efficiency, and Haste or Mining Fatigue.
 * Two concurrent maps keyed by UUID hold the pending start. The listener is added in onEnable and
 * removed in onDisable, so onEnable must run first.
 */
package com.ixverex.anticheat.checks.player;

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
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;

public class FastBreakCheck extends Check {
    
    private final Map<UUID, Long> blockBreakStart = new ConcurrentHashMap<>();
    /**
     * The block type is sampled when digging starts, not when it stops.
     */
    private final Map<UUID, Material> breakingBlock = new ConcurrentHashMap<>();
    private final ProtocolManager protocolManager;
    private PacketAdapter packetListener;
    
    public FastBreakCheck(VanguardAnticheat plugin) {
        super(plugin, "FastBreak", CheckType.PLAYER, 
              plugin.getConfig().getDouble("anticheat.sensitivity.player.fastbreak.violation-threshold", 20.0));
        // Only fetches the manager; no packets are seen until onEnable adds the listener.
        this.protocolManager = ProtocolLibrary.getProtocolManager();
    }
    
    @Override
    public void onEnable() {
        packetListener = new PacketAdapter(plugin, PacketType.Play.Client.BLOCK_DIG) {
            @Override
            public void onPacketReceiving(PacketEvent event) {
                Player player = event.getPlayer();
                UUID uuid = player.getUniqueId();
                PacketContainer packet = event.getPacket();
                
                // The dig action is compared by its enum constant name.
                String action = packet.getPlayerDigTypes().read(0).name();
                
                if (action.equals("START_DESTROY_BLOCK")) {
                    // The type comes from the block in the player's line of sight within 6 blocks,
                    // with null meaning only air is passed through. It is not the block position
                    // carried in the packet.
                    Material blockType = player.getTargetBlock(null, 6).getType();
                    // A second start before a stop overwrites the first, so timing restarts.
                    blockBreakStart.put(uuid, System.currentTimeMillis());
                    breakingBlock.put(uuid, blockType);
                    
                } else if (action.equals("STOP_DESTROY_BLOCK")) {
                    Long startTime = blockBreakStart.get(uuid);
                    Material blockType = breakingBlock.get(uuid);
                    
                    // A stop with no recorded start is ignored and changes nothing.
                    if (startTime != null && blockType != null) {
                        long breakTime = System.currentTimeMillis() - startTime;
                        double expectedTime = getExpectedBreakTime(player, blockType);
                        
                        // 30% slack. For example, an expected 394 ms fails any break under 275.8
                        // ms. A creative player's expected 0 cannot fail while the clock moves
                        // forward.
                        if (breakTime < expectedTime * 0.7) {
                            fail(player, String.format("Break time: %dms, Expected: %.0fms", breakTime, expectedTime));
                        }
                        
                        // Both entries are cleared only after a stop that found both.
                        blockBreakStart.remove(uuid);
                        breakingBlock.remove(uuid);
                    }
                    
                } else if (action.equals("ABORT_DESTROY_BLOCK")) {
                    blockBreakStart.remove(uuid);
                    breakingBlock.remove(uuid);
                }
            }
        };
        protocolManager.addPacketListener(packetListener);
    }
    
    private double getExpectedBreakTime(Player player, Material blockType) {
        if (player.getGameMode() == GameMode.CREATIVE) {
            return 0;
        }
        
        // Only the main hand is considered.
        ItemStack tool = player.getInventory().getItemInMainHand();
        double baseTime = getBaseBreakTime(blockType);
        
        if (tool != null) {
            baseTime = applyToolEfficiency(baseTime, tool, blockType);
        }
        
        // Effects scale the time after the tool does.
        baseTime = applyMiningEffects(baseTime, player);
        
        // Converts seconds to milliseconds. For example, diamond ore is 4.5 s; a diamond pickaxe
        // (speed 8) gives 0.5625 s; haste (0.7) gives 0.39375 s, which is 394 ms.
        return baseTime * 1000;
    }
    
    /**
     * Base times are in seconds: the block's hardness × 1.5, the time a tool of speed 1 that can
     * harvest it takes. Any block not listed uses 2.0.
     */
    private double getBaseBreakTime(Material blockType) {
        switch (blockType) {
            case STONE:
                return 2.25;
            case COBBLESTONE:
                return 3.0;
            case OBSIDIAN:
                return 75.0;
            case DIAMOND_ORE:
            case GOLD_ORE:
            case IRON_ORE:
                return 4.5;
            case DIRT:
            case SAND:
                return 0.75;
            case GRASS_BLOCK:
                return 0.9;
            default:
                return 2.0;
        }
    }
    
    private double applyToolEfficiency(double baseTime, ItemStack tool, Material blockType) {
        if (tool == null) return baseTime;
        
        Material toolType = tool.getType();
        
        // Only a tool that matches the block is faster: the time is divided by the speed of its
        // tier, plus level² + 1 for Efficiency. The tier is the first word of the name, so
        // shovels and axes are covered too; golden tools, the fastest at 12, take the default.
        if (isCorrectTool(toolType, blockType)) {
            // No Efficiency adds nothing to the divisor; level n adds n² + 1. For example,
            // Efficiency V adds 26, so a diamond pickaxe on stone gives 2.25 / 34 = 0.066 s.
            int efficiency = tool.getEnchantmentLevel(Enchantment.EFFICIENCY);
            double bonus = efficiency > 0 ? efficiency * efficiency + 1 : 0;
            // Splitting on underscore takes the tier word, so DIAMOND_PICKAXE gives DIAMOND.
            switch (toolType.name().split("_")[0]) {
                case "WOODEN":
                    return baseTime / (2 + bonus);
                case "STONE":
                    return baseTime / (4 + bonus);
                case "IRON":
                    return baseTime / (6 + bonus);
                case "DIAMOND":
                    return baseTime / (8 + bonus);
                case "NETHERITE":
                    return baseTime / (9 + bonus);
                default:
                    return baseTime / (12 + bonus);
            }
        }
        
        return baseTime;
    }
    
    /**
     * Matching is by substrings of the enum names. For example, REDSTONE_ORE and
     * DEEPSLATE_IRON_ORE both match the pickaxe rule.
     */
    private boolean isCorrectTool(Material toolType, Material blockType) {
        String toolName = toolType.name();
        String blockName = blockType.name();
        
        if (toolName.contains("PICKAXE")) {
            return blockName.contains("STONE") || blockName.contains("ORE") || 
                   blockName.equals("COBBLESTONE") || blockName.equals("OBSIDIAN");
        }
        if (toolName.contains("SHOVEL")) {
            return blockName.contains("DIRT") || blockName.contains("SAND") || 
                   blockName.equals("GRASS_BLOCK");
        }
        // Reached only when the name has no PICKAXE, since PICKAXE itself contains AXE; the
        // pickaxe test must stay first.
        if (toolName.contains("AXE")) {
            return blockName.contains("WOOD") || blockName.contains("LOG");
        }
        
        return false;
    }
    
    private double applyMiningEffects(double baseTime, Player player) {
        // The first matching effect in iteration order decides, and the amplifier is not used. A
        // player with both Haste and Mining Fatigue gets whichever comes first.
        for (PotionEffect effect : player.getActivePotionEffects()) {
            // Both the newer and the older effect type names are accepted.
            if (effect.getType().getName().equals("HASTE") || effect.getType().getName().equals("FAST_DIGGING")) {
                return baseTime * 0.7;
            }
            if (effect.getType().getName().equals("MINING_FATIGUE") || effect.getType().getName().equals("SLOW_DIGGING")) {
                return baseTime * 1.5;
            }
        }
        
        return baseTime;
    }
    
    @Override
    public void onDisable() {
        // Removes the listener and discards any pending starts.
        protocolManager.removePacketListener(packetListener);
        blockBreakStart.clear();
        breakingBlock.clear();
    }
}
