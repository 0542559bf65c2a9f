package com.ixverex.anticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The combat checks, one test each. Steve cheats; Mod is op before he joins, so his join turns his
 * alerts on. Each check's threshold is set to 2: the second violation, a second after the first, alerts.
 */
class CombatChecksTest extends PluginTest {

    /** Restarts with the check's violation threshold at 2; Mod (op), Steve and Alex join. */
    void joinWithThresholdTwo(String key) throws IOException {
        threshold("combat", key, 2);
        run("op Mod", "join Mod", "join Steve", "join Alex");
    }

    /** Runs the lines for one violation and no alert, then again a second later; returns what the second run gave. */
    List<String> failTwice(String check, String... lines) {
        assertEquals(List.of(), run(lines));
        assertTrue(run("/vanguard violations Steve").contains("[console]   " + check + ": 1.0"));
        run("sleep 1001");
        return run(lines);
    }

    static String[] times(int n, String line) {
        return Collections.nCopies(n, line).toArray(String[]::new);
    }

    @Test
    void killAuraFailsAFarHitThenTooManyAttacksAndKicks() throws IOException {
        joinWithThresholdTwo("killaura");
        // 10 blocks, past 6.5 and the 0.3 buffer
        assertEquals(List.of(), run("move Alex 10.5 64 0.5", "attack Steve Alex"));
        assertTrue(run("/vanguard violations Steve").contains("[console]   KillAura: 1.0"));
        // 106 attacks in the 2500 ms window average 42.4 a second, over 40 + 2; the kick ends them
        run("sleep 1001", "move Alex 1.5 64 0.5");
        List<String> out = run(times(106, "attack Steve Alex"));
        assertEquals(List.of("[Mod] [Vanguard] Steve failed KillAura [APS: 42.40] VL: 2.0", "[kick Steve] Kickato per Cheating | Motivo: KillAura"),
            out.subList(0, 2));
    }

    @Test
    void reachFailsAHitSixBlocksAway() throws IOException {
        joinWithThresholdTwo("reach");
        // 6.04 from the eyes, over 4.2 + 0.7 + 0.2 in survival
        assertEquals(List.of("[Mod] [Vanguard] Steve failed Reach [D: 6.04, Max: 4.20] VL: 2.0"),
            failTwice("Reach", "move Alex 6.5 64 0.5", "attack Steve Alex"));
    }

    @Test
    void fastBowFailsAReleaseRightAfterTheUse() throws IOException {
        joinWithThresholdTwo("fastbow");
        run("set Steve mainhand bow");
        List<String> out = failTwice("FastBow", "use Steve", "release Steve");
        assertTrue(out.size() == 1 && out.get(0).matches("\\[Mod] \\[Vanguard] Steve failed FastBow \\[PullTime: \\d+ms] VL: 2\\.0"), out.toString());
    }

    @Test
    void criticalsFailsAnAttackInTheAirAfterATinyFall() throws IOException {
        joinWithThresholdTwo("criticals");
        // The check reads where the player stood before the move, so it takes the second move to be off the ground;
        // a jump attack while rising has fallen nothing and is no cheat
        run("move Steve 0.5 64.42 0.5", "move Steve 0.5 64.75 0.5", "attack Steve Alex");
        assertTrue(run("/vanguard violations Steve").contains("[console]   Criticals: 0.0"));
        run("set Steve falldistance 0.01");
        assertEquals(List.of("[Mod] [Vanguard] Steve failed Criticals [FD: 0.01, Ground: false] VL: 2.0"),
            failTwice("Criticals", "move Steve 0.5 65 0.5", "move Steve 0.5 65 0.5", "attack Steve Alex"));
    }

    @Test
    void autoClickerFailsTheTwentyFirstFastSwingInARun() throws IOException {
        joinWithThresholdTwo("autoclicker");
        // After the pause the first swing starts a new run, so 22 swings give 21 fast ones both times
        assertEquals(List.of("[Mod] [Vanguard] Steve failed AutoClicker [Consistent CPS: 21] VL: 2.0"),
            failTwice("AutoClicker", times(22, "swing Steve")));
    }

    @Test
    void noSwingFailsAttacksWithoutSwings() throws IOException {
        joinWithThresholdTwo("noswing");
        assertEquals(List.of("[Mod] [Vanguard] Steve failed NoSwing [Swing ratio: 0.00 (0/7)] VL: 2.0"),
            failTwice("NoSwing", times(6, "attack Steve Alex")));
    }

    @Test
    void autoTotemFailsATotemInTheOffhandRightAfterAnOffhandClick() throws IOException {
        joinWithThresholdTwo("autototem");
        // The click is judged on the next tick, once the server has put the totem it brought in the offhand
        List<String> out = failTwice("AutoTotem", "set Steve offhand air", "click Steve 45", "tick", "click Steve 45", "set Steve offhand totem_of_undying", "tick");
        assertTrue(out.size() == 1 && out.get(0).matches("\\[Mod] \\[Vanguard] Steve failed AutoTotem \\[Quick totem swap: \\d+ms] VL: 2\\.0"), out.toString());
    }
}
