package com.ixverex.anticheat;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The movement checks, one test each: Alex cheats until the check fails at its threshold, and Mod,
 * an op who joins with alerts on, sees the alert. A violation counts at most once a second.
 */
class MovementChecksTest extends PluginTest {

    /** Mod joins as an op, so alerts are on for him; Alex joins as the cheater. */
    void join() {
        run("op Mod", "join Mod", "join Alex");
    }

    /** The lines, the given number of times over. */
    static List<String> times(int n, String... lines) {
        List<String> all = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            Collections.addAll(all, lines);
        }
        return all;
    }

    /** Runs the lines: Mod gets the check's alert only at their last one, at VL, and the count is VL. */
    void assertAlertAt(String check, int vl, List<String> lines) {
        String alert = "[Mod] [Vanguard] Alex failed " + check + " [";
        List<String> before = run(lines.subList(0, lines.size() - 1).toArray(String[]::new));
        assertTrue(before.stream().noneMatch(l -> l.startsWith(alert)), before.toString());
        List<String> out = run(lines.get(lines.size() - 1));
        assertTrue(out.stream().anyMatch(l -> l.startsWith(alert) && l.endsWith("] VL: " + vl + ".0")), out.toString());
        assertTrue(run("/vanguard violations Alex").contains("[console]   " + check + ": " + vl + ".0"));
    }

    @Test
    void speedFailsFastGroundMoves() throws IOException {
        threshold("movement", "speed", 2);
        join();
        // a teleport by the server is no move
        run("move Mod 40.5 64 0.5", "move Alex 0.5 64 0.5", "sleep 100", "/tp Alex Mod", "move Alex 40.5 64 0.5");
        assertTrue(run("/vanguard violations Alex").contains("[console]   Speed: 0.0"));
        // 10 blocks in 0.1 s, then in 1 s: both above 6.3 blocks a second on the ground.
        assertAlertAt("Speed", 2, List.of("move Alex 0.5 64 0.5", "sleep 100", "move Alex 10.5 64 0.5", "sleep 1001", "move Alex 20.5 64 0.5"));
    }

    @Test
    void flightFailsLevelAirMovesPastTheAirTime() throws IOException {
        threshold("movement", "flight", 2);
        join();
        // holding still on a ladder is no flight
        run("block 0 64 0 ladder");
        run(times(32, "move Alex 0.5 64.2 0.5").toArray(String[]::new));
        assertTrue(run("/vanguard violations Alex").contains("[console]   Flight: 0.0"));
        run("block 0 64 0 air", "move Alex 0.5 64 0.5");
        // The 31st move in the air without coming down fails first.
        List<String> lines = times(31, "move Alex 0.5 70 0.5");
        lines.addAll(List.of("sleep 1001", "move Alex 0.5 70 0.5"));
        assertAlertAt("Flight", 2, lines);
    }

    @Test
    void noSlowFailsFullSpeedWhileEating() {
        join();
        // holding food without eating it does not slow
        run("set Alex mainhand bread", "velocity Alex 0.5 0 0", "move Alex 0.5 64 0.5");
        assertTrue(run("/vanguard violations Alex").contains("[console]   NoSlow: 0.0"));
        run("set Alex handraised true");
        assertAlertAt("NoSlow", 10, times(10, "sleep 1001", "move Alex 0.5 64 0.5"));
    }

    @Test
    void phaseFailsMovesThroughASolidBlock() {
        join();
        // A jump, its landing and a drop of one block onto the ground are no violation
        run("move Alex 0.5 64 0.5", "move Alex 0.5 64.42 0.5", "sleep 1001", "move Alex 0.5 64 0.5",
            "move Alex 0.5 65 0.5", "sleep 1001", "move Alex 0.5 64 0.5");
        assertTrue(run("/vanguard violations Alex").contains("[console]   Phase: 0.0"));
        run("block 1 64 0 stone");
        // a spectator flies through blocks
        run("set Alex gamemode spectator", "sleep 1001", "move Alex 1.5 64 0.5", "sleep 1001", "move Alex 0.5 64 0.5", "set Alex gamemode survival");
        assertTrue(run("/vanguard violations Alex").contains("[console]   Phase: 0.0"));
        assertAlertAt("Phase", 20, times(10, "sleep 1001", "move Alex 1.5 64 0.5", "sleep 1001", "move Alex 0.5 64 0.5"));
    }

    @Test
    void timerFailsMorePacketsThanTwentyTwoASecond() {
        join();
        // Each pause ends a second with 30 or more flying packets counted.
        List<String> lines = times(30, "flying Alex");
        for (int i = 1; i < 20; i++) {
            lines.add("sleep 1001");
            lines.addAll(times(30, "flying Alex"));
        }
        lines.addAll(List.of("sleep 1001", "flying Alex"));
        assertAlertAt("Timer", 20, lines);
    }

    @Test
    void velocityFailsKnockbackNotTaken() throws IOException {
        threshold("movement", "velocity", 2);
        join();
        // knockback taken as the game slows it, up and then down, is no violation
        run("move Alex 0.5 70 0.5", "sleep 5000", "velocity Alex 0.4 0.36 0.3");
        double x = 0.5, y = 70, z = 0.5, vx = 0.4, vy = 0.36, vz = 0.3;
        for (int i = 0; i < 9; i++, vx *= 0.91, vz *= 0.91, vy = (vy - 0.08) * 0.98) {
            run("move Alex " + (x += vx) + " " + (y += vy) + " " + (z += vz));
        }
        assertTrue(run("/vanguard violations Alex").contains("[console]   Velocity: 0.0"));
        // Alex is in the air and past his first 5 s, and stays put after the knockback.
        run("move Alex 0.5 70 0.5", "velocity Alex 0.4 0.36 0.3");
        assertAlertAt("Velocity", 2, List.of("move Alex 0.5 70 0.5", "sleep 1001", "move Alex 0.5 70 0.5"));
    }

    @Test
    void jesusFailsWalkingOnWater() throws IOException {
        threshold("movement", "jesus", 2);
        join();
        // The 21st move in a row over water, with air at the feet, fails first.
        run("block 0 63 0 water");
        List<String> lines = times(21, "move Alex 0.5 64 0.5");
        lines.addAll(List.of("sleep 1001", "move Alex 0.5 64 0.5"));
        assertAlertAt("Jesus", 2, lines);
    }
}
