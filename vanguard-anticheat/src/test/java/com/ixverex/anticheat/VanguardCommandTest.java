/*
 * Drives the /vanguard subcommands through scripted lines given to run: players join, get op,
 * move, open inventories, meet blocks, wait and issue commands. Each test then compares the
 * returned output, where every line is tagged in brackets with who received it. Violations come
 * from stepping a player with a chest open. The tests read them back through violations, top,
 * profile and checks, so each assertion also pins the exact wording and order of those messages.
 */
package com.ixverex.anticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The /vanguard subcommands handled in VanguardAnticheat.onCommand, one test each or grouped. */
class VanguardCommandTest extends PluginTest {

    /** Gives the player one InventoryMove violation: a step with a chest open. */
    private void stepWithChestOpen(String name, double x) {
        // The y and z coordinates match the spawn position that profile reports (0.5, 64.0, 0.5),
        // so the step runs along x only and its length is x minus 0.5.
        run("set " + name + " inventory chest", "move " + name + " " + x + " 64 0.5");
    }

    @Test
    void helpWithOrWithoutArgument() {
        List<String> help = run("/vanguard help");
        assertEquals("[console] === Vanguard Complete Command Help ===", help.get(0));
        assertTrue(help.contains("[console]   • /vanguard top - Violations leaderboard"));
        // A bare /vanguard gives the same lines as help, and an unknown word gets a single hint
        // line.
        assertEquals(help, run("/vanguard"));
        assertEquals(List.of("[console] Unknown subcommand. Use /vanguard help for all available commands."), run("/vanguard nope"));
    }

    @Test
    void reloadReadsTheChangedConfig() throws IOException {
        run("join Alex");
        Files.writeString(CONFIG, Files.readString(CONFIG).replace("You don't have permission", "Not for you"));
        // The old message is still used before reload, which shows that reload is what rereads the
        // file.
        assertEquals(List.of("[Alex] You don't have permission to use this command!"), run("cmd Alex /vanguard reload"));
        assertEquals(List.of("[console] VanguardAnticheat configuration reloaded!"), run("/vanguard reload"));
        assertEquals(List.of("[Alex] Not for you to use this command!"), run("cmd Alex /vanguard reload"));
    }

    @Test
    void disablecheckStopsTheCheckAndChecksShowsIt() {
        List<String> checks = run("/vanguard checks");
        // There are 22 check lines plus two more, with the total line at index 23.
        assertEquals(24, checks.size());
        assertTrue(checks.contains("[console] InventoryMove (PLAYER) VL: 15.0 - ENABLED"));
        assertEquals("[console] Total: 22 checks (22 enabled, 0 disabled)", checks.get(23));
        run("join Mod", "op Mod", "join Alex");
        // The lowercase name still finds InventoryMove, so the lookup ignores case.
        assertEquals(List.of("[Mod] Successfully disabled check: InventoryMove"), run("cmd Mod /vanguard disablecheck inventorymove"));
        stepWithChestOpen("Alex", 2);
        // Phase, another packet check, still counts the walk back through stone
        run("block 1 64 0 stone", "move Alex 0.5 64 0.5");
        List<String> violations = run("/vanguard violations Alex");
        assertTrue(violations.contains("[console]   InventoryMove: 0.0"));
        assertTrue(violations.contains("[console]   Phase: 1.0"), violations.toString());
        checks = run("/vanguard checks");
        assertTrue(checks.contains("[console] InventoryMove (PLAYER) VL: 15.0 - DISABLED"));
        assertEquals("[console] Total: 22 checks (21 enabled, 1 disabled)", checks.get(23));
        assertEquals("[console] Check not found: nope", run("/vanguard disablecheck nope").get(0));
    }

    @Test
    void freezeHoldsThePlayerUntilClickalertUnfreezes() {
        run("join Mod", "op Mod", "join Alex");
        assertEquals(List.of("[Mod] Player Alex has been frozen.", "[Alex] You have been frozen by Mod!"), run("cmd Mod /vanguard freeze Alex"));
        run("move Alex 5 64 0.5");
        // The move to x 5 left the frozen player at spawn.
        assertTrue(run("/vanguard profile Alex").contains("[console] Location: 0.5, 64.0, 0.5"));
        // clickalert's freeze action hands the name to the same toggle
        assertEquals(List.of("[Mod] Player Alex has been unfrozen.", "[Alex] You have been unfrozen!"), run("cmd Mod /vanguard clickalert Alex freeze"));
        run("move Alex 5 64 0.5");
        // After the toggle, the same move takes effect.
        assertTrue(run("/vanguard profile Alex").contains("[console] Location: 5.0, 64.0, 0.5"));
    }

    @Test
    void topRanksPlayersByViolationsAndResetClearsThem() {
        run("join Alex", "join Bob");
        stepWithChestOpen("Alex", 2);
        stepWithChestOpen("Bob", 2);
        run("sleep 1001");
        stepWithChestOpen("Bob", 4);
        // Bob's two steps rank above Alex's one, so the list is in descending order of totals.
        assertEquals(List.of("[console] === Top Violations Leaderboard ===", "[console] #1 Bob - 2.0 violations",
            "[console] #2 Alex - 1.0 violations"), run("/vanguard top"));
        // With no name, reset covers both online players.
        assertEquals(List.of("[console] Successfully reset violations for 2 players."), run("/vanguard reset"));
        assertTrue(run("/vanguard violations Bob").contains("[console]   InventoryMove: 0.0"));
        assertEquals("[console] No violations found for online players.", run("/vanguard top").get(1));
    }

    @Test
    void profileShowsViolationsAndRiskAlsoThroughClickalertInfo() {
        run("join Alex 10.0.0.5");
        stepWithChestOpen("Alex", 2);
        List<String> profile = run("/vanguard profile Alex");
        assertEquals("[console] === Vanguard Profile for Alex ===", profile.get(0));
        // After the first five lines are skipped, the rest show one violation out of 22 checks,
        // rated Low.
        assertEquals(List.of("[console] IP: 10.0.0.5", "[console] Violation Statistics:", "[console]   InventoryMove: 1.0",
            "[console] Total Violations: 1.0", "[console] Checks Failed: 1/22", "[console] Risk Level: Low"),
            profile.subList(5, profile.size()));
        // The info action of clickalert prints exactly the profile lines.
        assertEquals(profile, run("/vanguard clickalert Alex info"));
    }
}
