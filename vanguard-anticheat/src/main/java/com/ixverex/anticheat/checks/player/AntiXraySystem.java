/*
 * Records each player's breaks of valuable ores from block-break events. A repeating task scores
 * each online player's stored breaks with four capped heuristics: long hops between ores, exact
 * ore Y levels, clustering, and even timing. When their sum exceeds the configured pattern
 * threshold, fail is called. The event handler and the timer share one map. Both are scheduled
 * through Bukkit on the server thread. Breaks older than five minutes are pruned only after a
 * player is scored, so a pass can still count a few older breaks.
 */
package com.ixverex.anticheat.checks.player;

import com.ixverex.anticheat.VanguardAnticheat;
import com.ixverex.anticheat.checks.Check;
import com.ixverex.anticheat.checks.CheckType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.scheduler.BukkitRunnable;

public class AntiXraySystem extends Check implements Listener {
    
    /**
     * Keyed by player UUID. Only valuable-ore breaks are stored. Entries older than five minutes
     * are dropped during each analysis pass, and a player whose list is then empty is removed.
     */
    private final Map<UUID, List<BlockBreakData>> playerBreakPatterns;
    private final Set<Material> valuableBlocks;
    /**
     * The sum of the four scores must be strictly greater than this. The caps are 10 + 8 + 7 + 5,
     * so the sum can reach at most 30. The default is 15.
     */
    private double patternThreshold;
    
    public AntiXraySystem(VanguardAnticheat plugin) {
        // The violation threshold goes to Check and defaults to 25. It is separate from the
        // pattern threshold read below.
        super(plugin, "AntiXray", CheckType.PLAYER, 
              plugin.getConfig().getDouble("anticheat.sensitivity.player.xray.violation-threshold", 25.0));
        this.playerBreakPatterns = new HashMap<>();
        this.patternThreshold = plugin.getConfig().getDouble("anticheat.sensitivity.player.xray.pattern-threshold", 15.0);
        
        this.valuableBlocks = new HashSet<>(Arrays.asList(
            Material.DIAMOND_ORE, Material.GOLD_ORE, Material.IRON_ORE, Material.COAL_ORE,
            Material.LAPIS_ORE, Material.REDSTONE_ORE, Material.EMERALD_ORE, Material.ANCIENT_DEBRIS
        ));
        
        // Listening starts as soon as the object is built, not in onEnable, so breaks are recorded
        // from construction on.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        
        // The first run is 100 ticks after construction and later runs are 200 ticks apart, which
        // is 5 s and then every 10 s at the nominal 20 ticks per second.
        new BukkitRunnable() {
            @Override
            public void run() {
                analyzeBreakPatterns();
            }
        }.runTaskTimer(plugin, 100L, 200L);
    }
    
    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();
        Block block = event.getBlock();
        
        // Only types in the valuable set are recorded. The list is appended in event order, so its
        // timestamps run in the order the breaks happened.
        if (valuableBlocks.contains(block.getType())) {
            BlockBreakData breakData = new BlockBreakData(
                block.getLocation(),
                block.getType(),
                System.currentTimeMillis(),
                player.getLocation()
            );
            
            playerBreakPatterns.computeIfAbsent(playerId, k -> new ArrayList<>()).add(breakData);
        }
    }
    
    private void analyzeBreakPatterns() {
        for (Map.Entry<UUID, List<BlockBreakData>> entry : playerBreakPatterns.entrySet()) {
            UUID playerId = entry.getKey();
            List<BlockBreakData> breaks = entry.getValue();
            // Now is taken once per player, so the age cutoff is the same for every break in that
            // player's list.
            long now = System.currentTimeMillis();
            
            Player player = plugin.getServer().getPlayer(playerId);
            // Offline players are not scored, but their old breaks are still pruned.
            if (player == null) {
                breaks.removeIf(data -> now - data.timestamp > 300000);
                continue;
            }
            
            // Scoring happens before the prune below, so breaks that just passed the five-minute
            // age still count in this pass.
            double suspicionLevel = analyzePlayerPattern(breaks, player);
            
            if (suspicionLevel > patternThreshold) {
                fail(player, String.format("X-ray suspicion: %.1f", suspicionLevel));
            }
            
            breaks.removeIf(data -> now - data.timestamp > 300000);
        }
        // Empty lists are removed here, after the loop, through the values view. Removing map
        // entries while iterating entrySet would throw ConcurrentModificationException.
        playerBreakPatterns.values().removeIf(List::isEmpty);
    }
    
    private double analyzePlayerPattern(List<BlockBreakData> breaks, Player player) {
        // With fewer than five stored breaks all heuristics are skipped, whatever their own
        // minimums are.
        if (breaks.size() < 5) return 0.0;
        
        double suspicion = 0.0;
        
        suspicion += checkDirectPathToOres(breaks);
        
        suspicion += checkYLevelDistribution(breaks);
        
        suspicion += checkValuableBlockClustering(breaks);
        
        suspicion += checkConsistentTiming(breaks);
        
        return suspicion;
    }
    
    private double checkDirectPathToOres(List<BlockBreakData> breaks) {
        double score = 0.0;
        // Pairs are consecutive in recording order, not nearest in space.
        for (int i = 1; i < breaks.size(); i++) {
            BlockBreakData current = breaks.get(i);
            BlockBreakData previous = breaks.get(i - 1);
            
            // Breaks in different worlds are not a path, and Bukkit's Location.distance throws for
            // them.
            if (!current.location.getWorld().equals(previous.location.getWorld())) continue;
            double distance = current.location.distance(previous.location);
            // Each hop longer than 5 blocks adds 2. For example, six breaks each 8 blocks from the
            // last give 5 hops, which is 10, the cap.
            if (distance > 5.0 && valuableBlocks.contains(current.material) && valuableBlocks.contains(previous.material)) {
                score += 2.0;
            }
        }
        return Math.min(score, 10.0);
    }
    
    private double checkYLevelDistribution(List<BlockBreakData> breaks) {
        // Needs at least ten breaks, so a list of five to nine scores 0 here.
        if (breaks.size() < 10) return 0.0;
        
        Map<Integer, Integer> yLevelCounts = new HashMap<>();
        for (BlockBreakData data : breaks) {
            // Uses the ore block's Y, not the player's.
            int y = data.location.getBlockY();
            yLevelCounts.put(y, yLevelCounts.getOrDefault(y, 0) + 1);
        }
        
        double score = 0.0;
        // Only breaks at exactly these Y values count. A break one block above or below a level
        // adds nothing.
        int[] commonOreLevels = {10, 15, 20, 30, 50, 70};
        
        for (int level : commonOreLevels) {
            int count = yLevelCounts.getOrDefault(level, 0);
            // A level needs at least four breaks, and then adds half its count. For example, 4 at
            // Y=10 and 6 at Y=15 give 2 + 3 = 5, capped at 8.
            if (count > 3) {
                score += count / 2.0;
            }
        }
        
        return Math.min(score, 8.0);
    }
    
    private double checkValuableBlockClustering(List<BlockBreakData> breaks) {
        double score = 0.0;
        
        // Compares every stored break with every other, so the work grows with the square of the
        // list size.
        for (int i = 0; i < breaks.size(); i++) {
            BlockBreakData current = breaks.get(i);
            if (!valuableBlocks.contains(current.material)) continue;
            
            int nearbyValuable = 0;
            for (int j = 0; j < breaks.size(); j++) {
                if (i == j) continue;
                
                BlockBreakData other = breaks.get(j);
                // Bukkit's Location.distance throws if the two locations are in different worlds,
                // so only breaks in the same world are compared.
                if (valuableBlocks.contains(other.material) && current.location.getWorld().equals(other.location.getWorld())) {
                    if (current.location.distance(other.location) < 10.0) {
                        nearbyValuable++;
                    }
                }
            }
            
            // More than five neighbours within 10 blocks adds the count divided by five. For
            // example, 6 neighbours add 1.2. The total is capped at 7.
            if (nearbyValuable > 5) {
                score += nearbyValuable / 5.0;
            }
        }
        
        return Math.min(score, 7.0);
    }
    
    private double checkConsistentTiming(List<BlockBreakData> breaks) {
        if (breaks.size() < 5) return 0.0;
        
        List<Long> timeDiffs = new ArrayList<>();
        for (int i = 1; i < breaks.size(); i++) {
            long diff = breaks.get(i).timestamp - breaks.get(i - 1).timestamp;
            // Gaps of zero or less, and gaps of a minute or more, are left out of the timing
            // statistics.
            if (diff > 0 && diff < 60000) {
                timeDiffs.add(diff);
            }
        }
        
        // Needs at least three usable gaps for a meaningful spread.
        if (timeDiffs.size() < 3) return 0.0;
        
        long sum = 0;
        for (long time : timeDiffs) {
            sum += time;
        }
        double average = (double) sum / timeDiffs.size();
        
        double sumSquaredDiffs = 0;
        for (long time : timeDiffs) {
            sumSquaredDiffs += Math.pow(time - average, 2);
        }
        // Population variance, dividing by the number of gaps rather than one less.
        double variance = sumSquaredDiffs / timeDiffs.size();
        double stdDev = Math.sqrt(variance);
        
        // The standard deviation must be under 10% of the mean. For example, gaps of 1000, 1050
        // and 950 ms have a mean of 1000 and a standard deviation of about 40.8, a ratio of 0.041,
        // which scores 5.
        if (average > 0 && stdDev / average < 0.1) {
            return 5.0;
        }
        
        return 0.0;
    }
    
    @Override
    public void onEnable() {
    }
    
    @Override
    public void onDisable() {
        // Drops every stored break.
        playerBreakPatterns.clear();
    }
    
    /**
     * One recorded break: the ore's location and type, the wall-clock time in ms, and where the
     * player stood.
     */
    private static class BlockBreakData {
        private final Location location;
        private final Material material;
        private final long timestamp;
        private final Location playerLocation;
        
        public BlockBreakData(Location location, Material material, long timestamp, Location playerLocation) {
            this.location = location;
            this.material = material;
            this.timestamp = timestamp;
            this.playerLocation = playerLocation;
        }
    }
}
