/*
 * Runs the plug-in's commands and listeners end to end, one job per test. Each test sends console
 * lines through the inherited run helper, which returns only the output lines those inputs added,
 * and checks exact lines, list indexes or patterns. The plugins folder is emptied before every
 * test, so accounts, bans, mutes and violation counts never carry from one test to the next. Tests
 * needing other settings rewrite config.yml and restart before any player joins, and timing steps
 * use sleep and tick lines between actions.
 */
package com.ixverex.anticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The jobs of the VanguardAnticheat plug-in that its first tests cover, one test each. */
class VanguardAnticheatTest extends PluginTest {

    @Test
    void enablesEveryCheckAndDisables() {
        // Read from server.lines() rather than run, since these lines were logged while the server
        // was enabled in the setup, before any run call; the count must match the number of checks
        // registered.
        List<String> enabled = server.lines().stream().filter(l -> l.startsWith("[VanguardAnticheat] INFO Enabled check: ")).toList();
        assertEquals(22, enabled.size());
        assertTrue(enabled.contains("[VanguardAnticheat] INFO Enabled check: InventoryMove"));
        assertTrue(server.lines().contains("[VanguardAnticheat] INFO VanguardAnticheat has been enabled!"));
        // Sent through run so only the shutdown output is searched for the disabled message.
        assertTrue(run("stop").contains("[VanguardAnticheat] INFO VanguardAnticheat has been disabled!"));
    }

    @Test
    void registerThenLoginAfterRejoining() {
        // A first join with no stored account asks to register; only the first reply line of
        // /register is checked.
        assertEquals(List.of("[Steve] Please register with /register <password> <confirm_password>"), run("join Steve"));
        assertEquals("[Steve] Successfully registered! You are now logged in.", run("cmd Steve /register secret secret").get(0));
        // Quitting and rejoining asks for login instead, so the account outlives the session.
        assertEquals(List.of("[Steve] Please login with /login <password>"), run("quit Steve", "join Steve"));
        assertEquals(List.of("[Steve] Incorrect password!"), run("cmd Steve /login wrong"));
        assertEquals(List.of("[Steve] Successfully logged in!"), run("cmd Steve /login secret"));
        assertEquals(List.of("[Steve] You are already logged in!"), run("cmd Steve /login secret"));
    }

    @Test
    void playerWhoNeverLogsInIsKickedAfterTheTimeout() throws IOException {
        // Replaces the literal saved text, so the default timeout must read exactly
        // "login-timeout: 60"; the new timeout is short enough that a 1100 ms pause passes it.
        restartWith("login-timeout: 60", "login-timeout: 1");
        // One player registers and is logged in, the other never does.
        run("join Steve", "cmd Steve /register secret secret", "join Alex", "tick 20");
        assertEquals(List.of(), run("tick 20"));
        // After the pause only the player who never registered is kicked.
        assertEquals(List.of("[kick Alex] You took too long to login/register. Please try again."), run("sleep 1100", "tick 20"));
    }

    @Test
    void banTakesADurationOrStartsTheReason() {
        // Now plus 3,600,000 ms, one hour, to match the "1h" duration, formatted to the minute as
        // the kick message shows it.
        String expires = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(System.currentTimeMillis() + 3_600_000));
        // Index 1 skips the register prompt of the join.
        List<String> out = run("join Steve 10.0.0.1", "/ban Steve 1h Hacking");
        assertTrue(out.get(1).startsWith("[kick Steve] You have been banned! | Reason: Hacking | Expires: " + expires), out.toString());
        // Index 2 is after the join prompt and the kick; with no reason given the default reason
        // is used, followed by a bracketed part and "(silently)" for -s.
        out = run("join Alex 10.0.0.2", "/ban -s Alex server:lobby 1d");
        assertTrue(out.get(2).matches("\\[console] Successfully banned Alex for Banned by administrator \\(.+\\) \\(silently\\)"), out.toString());
        // "fly" is not a duration, so it starts the reason and the ban never expires.
        assertEquals("[kick Bob] You have been banned! | Reason: fly hacks | Expires: Never", run("join Bob 10.0.0.3", "/ban Bob fly hacks").get(1));
        // subList(1, 2) skips the join prompt and keeps only the error for the bad duration.
        assertEquals(List.of("[console] Invalid duration format! Use: 1d, 2h, 30m, etc."), run("join Carl", "/tempban Carl soon").subList(1, 2));
    }

    @Test
    void banIPKicksEveryoneOnTheAddress() {
        // Indexes 0 to 2 are the three join prompts, so the kicks come at 3 and 4, one for each
        // player on the banned player's address.
        List<String> out = run("join Bob 10.0.0.9", "join Carl 10.0.0.9", "join Dave 10.0.0.7", "/ban-ip Bob alts");
        assertEquals("[kick Bob] You have been banned! | Reason: alts | Expires: Never", out.get(3));
        assertEquals("[kick Carl] You have been banned! | Reason: alts | Expires: Never", out.get(4));
        // Checking by player name reports the ban on that player's address.
        assertTrue(run("/checkban Bob").contains("[console] IP Ban: 10.0.0.9"));
    }

    @Test
    void ipBanKicksTheAddressAndIsListed() {
        // This command takes the address itself instead of a player.
        List<String> out = run("join Bob 10.0.0.9", "/ipban 10.0.0.9 proxy");
        assertEquals("[kick Bob] You have been banned! | Reason: proxy | Expires: Never", out.get(1));
        assertTrue(run("/checkban 10.0.0.9").contains("[console] IP Ban: 10.0.0.9"));
    }

    @Test
    void warnIsStoredForUnwarn() {
        assertEquals("[Alex] You have been warned by CONSOLE for: language", run("join Alex", "/warn Alex language").get(1));
        // Only the newest warning is removed.
        assertEquals(List.of("[console] Successfully removed the most recent warning from Alex"), run("/unwarn Alex"));
    }

    @Test
    void kickAndKickIP() {
        assertEquals("[kick Alex] You have been kicked! | Reason: bye", run("join Alex", "/kick Alex bye").get(1));
        // subList(3, ...) drops the three join prompts; the exact list shows the player on another
        // address is not kicked and the console reply comes last.
        List<String> out = run("join Bob 10.0.0.9", "join Carl 10.0.0.9", "join Dave 10.0.0.7", "/kick-ip Bob leave");
        assertEquals(List.of("[kick Bob] You have been kicked! | Reason: leave", "[kick Carl] You have been kicked! | Reason: leave",
            "[console] Successfully IP-kicked Bob for leave"), out.subList(3, out.size()));
    }

    @Test
    void healRestoresFullHealth() {
        run("join Alex", "set Alex health 5");
        assertEquals(List.of("[Alex] You have been healed!", "[console] Healed Alex"), run("/heal Alex"));
        // The profile reports full health as 20.0 out of 20.
        assertTrue(run("/vanguard profile Alex").contains("[console] Health: 20.0/20"));
    }

    @Test
    void teleportMovesThePlayerToTheTarget() {
        run("join Alex", "join Mod", "move Mod 3.5 64 7.5");
        assertEquals(List.of("[Alex] Teleported to Mod", "[console] Teleported Alex to Mod"), run("/tp Alex Mod"));
        // The profile shows the target's coordinates as the new location.
        assertTrue(run("/vanguard profile Alex").contains("[console] Location: 3.5, 64.0, 7.5"));
    }

    @Test
    void clearInventoryBroadcastPingAndSpeedAnswer() {
        run("join Alex", "set Alex mainhand bow", "set Alex ping 42");
        assertEquals(List.of("[Alex] Your inventory has been cleared!", "[console] Cleared the inventory of Alex"), run("/clearinventory Alex"));
        // The "&a" colour code does not appear in the broadcast line.
        assertEquals(List.of("[broadcast] Hello all"), run("/broadcast &aHello all"));
        assertEquals(List.of("[console] Alex's ping: 42ms"), run("/ping Alex"));
        assertTrue(run("/speed walk 5 Alex").get(0).contains("5.0"));
    }

    @Test
    void vanguardViolationsConnectionAndClickAlert() {
        // One move with a chest open counts one InventoryMove violation.
        run("join Mod", "op Mod", "join Alex 10.0.0.5", "set Alex ping 42", "set Alex inventory chest", "move Alex 2 64 0.5");
        assertTrue(run("/vanguard violations Alex").contains("[console]   InventoryMove: 1.0"));
        assertEquals(List.of("[console] === Connection Info for Alex ===", "[console] Ping: 42ms", "[console] IP: 10.0.0.5",
            "[console] Port: 25565", "[console] Locale: en_us", "[console] View Distance: 10 chunks", "[console] Client Brand: Vanilla"),
            run("/vanguard connection Alex"));
        // Sent by the op, so the op is teleported to the named player.
        assertEquals(List.of("[Mod] Teleported to Alex"), run("cmd Mod /vanguard clickalert Alex"));
    }

    @Test
    void vanguardCPSCountsSwingsOverASecond() {
        run("join Mod", "op Mod", "join Alex");
        // Only the start message comes back; the three swings give no output.
        assertEquals(List.of("[Mod] Measuring CPS of Alex..."), run("cmd Mod /vanguard cps Alex", "swing Alex", "swing Alex", "swing Alex"));
        // After a second and a tick the count is reported as swings per measured second, so three
        // swings over just over a second give 2.5 to 3.0.
        List<String> out = run("sleep 1000", "tick 20");
        assertTrue(out.get(0).matches("\\[Mod] Alex's CPS: (2\\.[5-9]|3\\.0)"), out.toString());
    }

    @Test
    void vanguardKnockbackIsJudgedByTheVelocityCheck() {
        // The pause takes the player past his first 5 s, as the velocity check needs.
        run("join Alex", "move Alex 0.5 70 0.5", "sleep 5000");
        assertEquals(List.of("[console] Applied test knockback to Alex."), run("/vanguard knockback Alex"));
        // Staying put after the test knockback is counted as one Velocity violation.
        run("move Alex 0.5 70 0.5");
        assertTrue(run("/vanguard violations Alex").contains("[console]   Velocity: 1.0"));
    }

    @Test
    void banRefusesTheNameAndTheAddressUntilUnbanned() {
        run("join Steve 10.0.0.5", "/ban Steve 1h Hacking");
        List<String> out = run("join Steve 10.0.0.5", "join Alt 10.0.0.5");
        // A rejoin by the banned name is refused with the expiry shown as date and time.
        assertTrue(out.get(0).matches("\\[refused Steve] You have been banned! \\| Reason: Hacking \\| Expires: [0-9-]+ [0-9:]+"), out.toString());
        // A different name from the same address is refused too.
        assertTrue(out.get(1).startsWith("[refused Alt] You have been banned! | Reason: Hacking"), out.toString());
        assertEquals(List.of("[console] Successfully unbanned Steve"), run("/unban Steve"));
        assertEquals(List.of("[console] === Ban Check for Steve ===", "[console] Player is not banned."), run("/checkban Steve"));
        // A second unban answers that the player is not banned.
        assertEquals(List.of("[console] Steve is not banned!"), run("/unban Steve"));
        assertEquals(List.of("[Steve] Please register with /register <password> <confirm_password>"), run("join Steve 10.0.0.5"));
        // banned by the start of his name, he is refused by his full name from another address
        assertEquals("[console] Successfully banned Steve for cheating", run("/ban Ste cheating").get(1));
        // The ban given to the name's start follows the full name to a new address.
        assertTrue(run("join Steve 10.0.0.6").get(0).startsWith("[refused Steve] You have been banned! | Reason: cheating"));
    }

    @Test
    void muteTellsTheTargetCancelsChatUntilUnmuted() {
        // muted by the start of the name
        List<String> out = run("join Alex", "/mute Ale 10m spam");
        // Index 1 skips the join prompt; the mute reply is followed by its remaining time in
        // brackets.
        assertTrue(out.get(1).startsWith("[Alex] You have been muted by CONSOLE for: spam ("), out.toString());
        out = run("chat Alex hi");
        // A muted chat gives one line, the notice to the sender, and no broadcast.
        assertEquals(1, out.size());
        assertTrue(out.get(0).startsWith("[Alex] You are muted for: spam ("), out.toString());
        assertEquals(List.of("[console] Successfully unmuted Alex"), run("/unmute Alex"));
        assertEquals(List.of("[Alex] <Alex> hi"), run("chat Alex hi"));
        assertEquals(List.of("[console] Alex is not muted!"), run("/unmute Alex"));
    }

    @Test
    void historyPunishLogsAndProfileReadThePunishments() {
        run("join Alex", "/mute Alex spam", "/warn Alex language");
        List<String> out = run("/history Alex");
        // Either punishment may be listed first, and both have no duration, so both show as
        // permanent.
        assertTrue(out.get(1).matches("\\[console] \\[(MUTE|WARN)] .+ \\(Permanent\\)"), out.toString());
        // A header plus one line for each of the two punishments.
        assertEquals(3, out.size());
        out = run("/punishlogs Alex");
        assertTrue(out.contains("[console] === Punishment Logs for Alex ==="));
        assertTrue(out.stream().anyMatch(l -> l.endsWith("] WARN - language - By: CONSOLE")), out.toString());
        out = run("/profile Alex");
        assertTrue(out.containsAll(List.of("[console]   • Ban Status: Not Banned", "[console]   • Mute Status: Muted (Permanent)")), out.toString());
        // a player who joins looks along yaw 0, which is south
        assertTrue(out.contains("[console]   • Facing: South"), out.toString());
    }

    @Test
    void verboseShowsEveryCountedViolation() {
        run("join Mod", "op Mod", "join Alex", "set Alex inventory chest");
        assertEquals("[Mod] Verbose mode has been enabled.", run("cmd Mod /verbose").get(0));
        // Verbose shows the count against the threshold even at 1.0, far below it.
        assertEquals(List.of("[Mod] [Vanguard] Alex failed InventoryMove [Moving while inventory open] VL: 1.0/15.0"), run("move Alex 2 64 0.5"));
    }

    @Test
    void regenCheckFlagsAFastGain() throws IOException {
        // A threshold of 1 makes the first counted violation alert.
        threshold("player", "regen", 1);
        // Health rises by 5 within half a second, starting from 10.
        run("op Mod", "join Mod", "join Alex", "set Alex health 10", "regen Alex 1", "sleep 500", "regen Alex 4");
        // The tick runs the rate check, which gives exactly one alert with the rate in HP a
        // second.
        List<String> out = run("tick 20");
        assertTrue(out.size() == 1 && out.get(0).matches("\\[Mod] \\[Vanguard] Alex failed Regen \\[Regen rate: \\d+\\.\\d\\d HP/s] VL: 1\\.0"), out.toString());
    }
}
