package com.ixverex.anticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.function.IntFunction;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * The player checks, one test each: Steve feeds a check what it reads until it fails, once a round,
 * and Mod, an op whose alerts the join turned on, is alerted at the check's threshold.
 */
class PlayerChecksTest extends PluginTest {

    @Test
    void fastEatFlagsFoodEatenTooSoon() {
        run("op Mod", "join Mod", "join Steve", "set Steve mainhand bread");
        // letting go early only stops eating
        run("use Steve", "release Steve", "eat Steve");
        assertTrue(run("/vanguard violations Steve").contains("[console]   FastEat: 0.0"));
        failsUntilAlert("FastEat", 20, "Time: \\d+ms, Required: 1300ms", "use Steve", "eat Steve");
    }

    @Test
    void fastPlaceFlagsUsesCloserThanTheMinimum() throws IOException {
        threshold("player", "fastplace", 2);
        run("op Mod", "join Mod", "join Steve");
        failsUntilAlert("FastPlace", 2, "Place time: \\d+ms", "use Steve", "use Steve");
    }

    @Test
    void fastBreakFlagsAStopBeforeTheToolCouldBreakTheBlock() throws IOException {
        threshold("player", "fastbreak", 2);
        run("op Mod", "join Mod", "join Steve", "set Steve mainhand diamond_pickaxe");
        // Stone takes 2.25 s at speed 1, an eighth of that with a diamond pickaxe: 300 ms is a normal break
        run("dig Steve start 0 63 0", "sleep 300", "dig Steve stop 0 63 0");
        assertTrue(run("/vanguard violations Steve").contains("[console]   FastBreak: 0.0"));
        failsUntilAlert("FastBreak", 2, "Break time: \\d+ms, Expected: 281ms", "dig Steve start 0 63 0", "dig Steve stop 0 63 0");
    }

    @Test
    void antiXrayFlagsOreBreaksFarApartOnACommonOreLevel() throws IOException {
        threshold("player", "xray", 2);
        run("op Mod", "join Mod", "join Steve");
        // Twelve diamond ores 6 blocks apart at y 15: 10 for the path and 6 for the level
        for (int x = 0; x < 72; x += 6) {
            run("block " + x + " 15 0 diamond_ore", "break Steve " + x + " 15 0");
        }
        // Even gaps between the breaks can add 5 for timing; the analysis runs at tick 100, then every 200
        failsUntilAlert("AntiXray", 2, "X-ray suspicion: (16|21)\\.0", "tick 200");
    }

    @Test
    void scaffoldFlagsAPlacementOutOfReach() {
        run("op Mod", "join Mod", "join Steve");
        // two quick placements, and one three blocks away, are no violation
        run("place Steve 1 64 0 stone", "place Steve 1 65 0 stone", "place Steve 3 64 0 stone");
        assertTrue(run("/vanguard violations Steve").contains("[console]   Scaffold: 0.0"));
        failsUntilAlert("Scaffold", 20, "Reach: 4\\.53", "place Steve 5 64 0 stone");
    }

    @Test
    void noFallFlagsASlowDescent() {
        run("op Mod", "join Mod", "join Steve", "move Steve 0.5 66 0.5", "sleep 1001");
        // A tenth of a block down each second
        failsUntilAlert("NoFall", 15, "Speed: 0\\.\\d\\d", vl -> new String[] {"move Steve 0.5 " + (66 - vl / 10.0) + " 0.5"});
    }

    @Test
    void inventoryMoveFlagsWalkingWithAChestOpen() throws IOException {
        threshold("player", "inventorymove", 2);
        run("op Mod", "join Mod", "join Steve", "set Steve inventory chest");
        failsUntilAlert("InventoryMove", 2, "Moving while inventory open", "move Steve 2 64 0.5", "move Steve 0.5 64 0.5");
    }

    void failsUntilAlert(String check, int threshold, String info, String... round) {
        failsUntilAlert(check, threshold, info, vl -> round);
    }

    /** Runs the round once a second until the threshold: no alert of the check below it, one at it. */
    void failsUntilAlert(String check, int threshold, String info, IntFunction<String[]> round) {
        String alert = "[Mod] [Vanguard] Steve failed " + check + " [";
        List<String> alerts = List.of();
        for (int vl = 1; vl <= threshold; vl++) {
            assertEquals(List.of(), alerts, "VL " + (vl - 1));
            alerts = run(round.apply(vl)).stream().filter(l -> l.startsWith(alert)).toList();
            if (vl < threshold) {
                run("sleep 1001");
            }
        }
        assertTrue(alerts.size() == 1 && alerts.get(0).matches(Pattern.quote(alert) + info + "] VL: " + threshold + "\\.0"), alerts.toString());
        assertTrue(run("/vanguard violations Steve").contains("[console]   " + check + ": " + threshold + ".0"));
    }
}
