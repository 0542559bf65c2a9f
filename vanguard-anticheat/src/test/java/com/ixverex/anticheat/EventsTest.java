package com.ixverex.anticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The join and quit handlers, the timers, and the rules every check's violations go through. */
class EventsTest extends PluginTest {

    @Test
    void joinRecordsTheIPHidesTheMessageAndTurnsAlertsOnForStaff() {
        run("op Admin", "join Admin", "join Helper", "perm Helper vanguard.alerts");
        assertEquals(List.of("[Steve] Please register with /register <password> <confirm_password>"), run("join Steve 10.0.0.5"));
        List<String> out = run("/iphistory Steve");
        assertEquals("[console] Total unique IPs: 1", out.get(1));
        assertTrue(out.get(2).startsWith("[console] 10.0.0.5 - First: "), out.toString());
        // Staff at join had alerts turned on, so the toggle turns them off; a later grant does not.
        assertEquals(List.of("[Admin] Anticheat alerts disabled!"), run("cmd Admin /alerts"));
        assertEquals(List.of("[Helper] Anticheat alerts enabled!"), run("cmd Helper /alerts"));
    }

    @Test
    void quitHidesTheMessageAndLogsOut() {
        run("join Steve", "cmd Steve /register secret secret");
        assertEquals(List.of(), run("quit Steve"));
        assertEquals(List.of("[Steve] Please login with /login <password>"), run("join Steve"));
        assertEquals(List.of("[Steve] You must be logged in to use this command!"), run("cmd Steve /premium"));
    }

    @Test
    void joinAndQuitMessagesShowWhenNotHidden() throws IOException {
        restartWith("hide-join-message: true\n  hide-leave-message: true", "hide-join-message: false\n  hide-leave-message: false");
        assertEquals("[broadcast] Steve joined the game", run("join Steve").get(1));
        assertEquals(List.of("[broadcast] Steve left the game"), run("quit Steve"));
    }

    @Test
    void decayRunsEveryMinuteDroppingOfflinePlayersAndKeepingFreshLevels() {
        // Offline players are dropped at once; a level is lowered by 0.5 only after 60 s of real idle time.
        run("join Steve", "join Alex", "set Steve inventory chest", "set Alex inventory chest", "move Steve 2 64 0.5", "move Alex 2 64 0.5");
        run("quit Alex", "tick 1199", "join Alex");
        assertEquals("1.0", level("Alex", "InventoryMove"));
        run("quit Alex", "tick 1", "join Alex");
        assertEquals("0.0", level("Alex", "InventoryMove"));
        assertEquals("1.0", level("Steve", "InventoryMove"));
        // Steve logs in, so the login timeout does not kick him while the minute passes.
        run("cmd Steve /register secret secret", "sleep 60100", "tick 1200");
        assertEquals("0.5", level("Steve", "InventoryMove"));
    }

    @Test
    void autoBroadcastSendsTheMessagesInTurnOnItsTimer() throws IOException {
        restartWith("enabled: false", "enabled: true");
        assertEquals(List.of(), run("tick 1199"));
        assertEquals(List.of("[broadcast] This server is protected by Vanguard."), run("tick 1"));
        assertEquals(List.of("[broadcast] Report cheaters to the staff."), run("tick 1200"));
        assertEquals(List.of("[broadcast] This server is protected by Vanguard."), run("tick 1200"));
    }

    @Test
    void secondFailureWithinASecondIsNotCounted() {
        run("join Steve", "set Steve inventory chest", "move Steve 2 64 0.5", "move Steve 4 64 0.5");
        assertEquals("1.0", level("Steve", "InventoryMove"));
        run("sleep 1001", "move Steve 6 64 0.5");
        assertEquals("2.0", level("Steve", "InventoryMove"));
    }

    @Test
    void bypassedOrDisabledCheckCountsNothing() {
        // Each places a block 4.5 blocks away, which Scaffold flags.
        run("join Steve", "join Alex", "op Alex", "join Bob", "perm Bob vanguard.bypass.scaffold");
        run("place Steve 5 64 0 stone", "place Alex 5 64 2 stone", "place Bob 5 64 4 stone");
        assertEquals("1.0", level("Steve", "Scaffold"));
        assertEquals("0.0", level("Alex", "Scaffold"));
        assertEquals("0.0", level("Bob", "Scaffold"));
        run("/vanguard disablecheck scaffold", "sleep 1001", "place Steve 5 64 6 stone");
        assertEquals("1.0", level("Steve", "Scaffold"));
    }

    /** The player's level for one check, as /vanguard violations shows it. */
    private String level(String player, String check) {
        String line = "[console]   " + check + ": ";
        return run("/vanguard violations " + player).stream().filter(l -> l.startsWith(line)).findFirst().orElseThrow().substring(line.length());
    }
}
