/*
 * Tests the plugin end to end by starting a fresh Server in a temporary directory, loading the
 * compiled plugin and enabling it. Each test then feeds console-style lines (join, op, cmd, chat,
 * move, attack, block, sleep) and asserts on the output lines captured by the server. The tests
 * cover command permissions, name and IP bans, mutes, warnings, IP kicks, violation management and
 * config reload, punishments read back after a restart, expiry, and the Fly, Speed and KillAura
 * checks.
 */
package com.ixverex.anticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Server;

/**
 * Drives the Vanguard plug-in through the stand-in server: console lines in, output lines out.
 */
class VanguardTest {

    /**
     * Each test gets its own directory, so config.yml and stored punishments from one test never
     * reach another.
     */
    @TempDir
    Path root;

    /**
     * Replaced before every test and again by restart().
     */
    Server server;

    @BeforeEach
    void start() throws Exception {
        server = new Server(root.toFile(), null);
        // Loads the plugin from the build output, so the main classes must be compiled before the
        // tests run.
        server.load(new File("target/classes"));
        server.enable();
    }

    /** Runs the lines and returns the output they gave, less the server's join and leave messages. */
    List<String> run(String... lines) {
        // Marks how much output already exists, so only what these lines add is returned.
        int from = server.lines().size();
        for (String line : lines) {
            server.run(line);
        }
        // Join and leave broadcasts are dropped so exact-list assertions do not depend on who
        // joined.
        return server.lines().subList(from, server.lines().size()).stream()
            .filter(line -> !line.matches("\\[broadcast] \\S+ (joined|left) the game")).toList();
    }

    /**
     * Reuses the same root, so only state the plugin wrote to disk survives into the new server.
     */
    void restart() throws Exception {
        server.stop();
        start();
    }

    @Test
    void enablesWithConfigAndNineCommandsThenDisables() {
        assertTrue(server.lines().contains("[Vanguard] INFO Vanguard Anti-Cheat has been enabled!"));
        assertTrue(Files.exists(root.resolve("plugins/Vanguard/config.yml")));
        for (String label : List.of("vanguard", "ban", "unban", "ban-ip", "unban-ip", "mute", "unmute", "warn", "kick-ip")) {
            // Guest is never opped, so each of the nine labels must refuse before doing anything.
            String out = run("join Guest", "cmd Guest /" + label).toString();
            assertTrue(out.contains("[Guest] You don't have permission to use this command!"), label + ": " + out);
        }
        assertEquals(List.of("[Vanguard] INFO Disabling Vanguard", "[Vanguard] INFO Vanguard Anti-Cheat has been disabled!"),
            run("stop"));
    }

    @Test
    void banKicksAndUnbanLetsBackIn() {
        List<String> out = run("join Mod", "op Mod", "join Alex", "cmd Mod /ban Alex 1h Hacking");
        // The duration may read 59m instead of 1h if time passes between the ban and the kick
        // message.
        assertTrue(out.get(0).matches("\\[kick Alex] You have been banned! \\| Reason: Hacking \\| Duration: (59m|1h) \\| Banned by: Mod"));
        assertEquals("[Mod] Banned Alex (1h): Hacking", out.get(1));
        assertTrue(run("join Alex").get(0).startsWith("[refused Alex]"));
        // Alex's join after the unban adds no line, which shows he was let in.
        assertEquals(List.of("[console] Unbanned Alex"), run("/unban Alex", "join Alex"));
    }

    @Test
    void banIPKicksEveryoneOnItAndUnbanIPLetsBackIn() {
        // Three lines: kicks for Bob and Carl and the console confirmation; Dave on another IP is
        // untouched.
        List<String> out = run("join Bob 10.0.0.9", "join Carl 10.0.0.9", "join Dave 10.0.0.7", "/ban-ip Bob 1d alts");
        assertEquals(3, out.size());
        assertTrue(out.get(0).startsWith("[kick Bob] Your IP has been banned! | Reason: alts"));
        assertTrue(out.get(1).startsWith("[kick Carl] Your IP has been banned!"));
        assertTrue(run("join Erin 10.0.0.9").get(0).startsWith("[refused Erin] Your IP has been banned!"));
        assertEquals(List.of("[console] Unbanned IP 10.0.0.9"), run("/unban-ip 10.0.0.9", "join Erin 10.0.0.9"));
        // Nobody never joined, so there is no address to ban.
        assertEquals(List.of("[console] Player not found!"), run("/ban-ip Nobody"));
    }

    @Test
    void muteTellsTargetAndUnmuteLetsChatThrough() {
        assertEquals(List.of("[Steve] You have been muted by CONSOLE!", "[Steve] Reason: spam",
                "[Steve] Duration: 10m", "[console] Muted Steve (10m): spam"),
            run("join Steve", "/mute Steve 10m spam"));
        assertEquals(List.of("[Steve] You have been unmuted.", "[console] Unmuted Steve", "[Steve] <Steve> hi"),
            run("/unmute Steve", "chat Steve hi"));
    }

    @Test
    void warnTellsTargetTheCount() {
        List<String> out = run("join Steve", "/warn Steve first", "/warn Steve stop that");
        assertTrue(out.contains("[Steve] Reason: stop that"));
        assertTrue(out.contains("[Steve] Warnings: 2"));
        assertTrue(out.contains("[console] Warned Steve (2 warnings): stop that"));
    }

    @Test
    void kickIPKicksOnlyThatIP() {
        assertEquals(List.of("[kick Bob] You have been kicked! | Reason: leave | Kicked by: CONSOLE",
                "[kick Carl] You have been kicked! | Reason: leave | Kicked by: CONSOLE",
                "[console] Kicked 2 player(s) on IP 10.0.0.9"),
            run("join Bob 10.0.0.9", "join Carl 10.0.0.9", "join Dave 10.0.0.7", "/kick-ip 10.0.0.9 leave"));
        // Only Dave, on the other IP, stays online.
        assertEquals(1, server.getOnlinePlayers().size());
    }

    @Test
    void vanguardCommandReloadsAndManagesViolations() throws Exception {
        run("join Steve", "op Steve");
        run("move Steve 2.5 64 0.5", "move Steve 4.5 64 0.5");
        // Only the first two lines are checked, since further lines may follow the Speed line.
        assertEquals(List.of("[console] Violations of Steve:", "[console] Speed: 2"),
            run("/vanguard violations Steve").subList(0, 2));
        assertEquals(List.of("[console] Reset the Speed violations of Steve", "[console] Steve has no violations."),
            run("/vanguard reset Steve Speed", "/vanguard violations Steve"));
        // A reset with no check named clears every check for that player.
        run("move Steve 9 64 0.5", "/vanguard reset Steve");
        assertEquals(List.of("[console] Steve has no violations."), run("/vanguard violations Steve"));
        run("move Steve 20 64 0.5", "/vanguard clearall");
        assertEquals(List.of("[console] Steve has no violations."), run("/vanguard violations Steve"));

        Path config = root.resolve("plugins/Vanguard/config.yml");
        // Swaps the alert prefix on disk; the reload must pick it up, and the VL is 1 because
        // clearall emptied the count.
        Files.writeString(config, Files.readString(config).replace("&8[&cVanguard&8]&r", "[VG]"));
        run("/vanguard reload");
        assertEquals("[Steve] [VG] Steve failed Speed (VL: 1)", run("move Steve 30 64 0.5").get(0));
    }

    @Test
    void loginRefusalTellsReasonTimeLeftAndIssuer() {
        run("join Mod", "op Mod", "cmd Mod /ban Alex 2d griefing the spawn");
        // The 2d ban has 5 ms less than two days left, and the remaining time is shown as 1d, so
        // it rounds down.
        assertEquals(List.of("[refused Alex] You have been banned! | Reason: griefing the spawn | Duration: 1d | Banned by: Mod"),
            run("sleep 5", "join Alex"));
    }

    @Test
    void mutedChatIsCancelledWithReasonAndTimeLeft() {
        run("join Steve", "join Alex", "/mute Steve 2h spam");
        // Likewise 2h less 5 ms is shown as 1h remaining.
        assertEquals(List.of("[Steve] You are muted!", "[Steve] Reason: spam", "[Steve] Time remaining: 1h"),
            run("sleep 5", "chat Steve hello"));
    }

    @Test
    void punishmentsAreReadBackAfterRestart() throws Exception {
        // The mute has no duration; each kind of punishment must be read back after the restart.
        run("/ban Alex 1d cheating", "/ban-ip 10.0.0.9 alts", "/mute Steve spam", "/warn Steve once");
        restart();
        assertTrue(run("sleep 5", "join Alex").get(0).startsWith("[refused Alex] You have been banned! | Reason: cheating | Duration: 23h"));
        assertTrue(run("join Bob 10.0.0.9").get(0).startsWith("[refused Bob] Your IP has been banned! | Reason: alts"));
        assertEquals("[Steve] You are muted!", run("join Steve", "chat Steve hi").get(0));
        // A count of 2 shows the warning stored before the restart was read back.
        assertTrue(run("/warn Steve twice").contains("[Steve] Warnings: 2"));
    }

    @Test
    void restoredPunishmentKeepsItsStartTime() throws Exception {
        // 1.1 s before and 1 s after the restart makes 2.1 s from the ban; a start time reset on
        // restart would still refuse Alex.
        run("/ban Alex 2s short", "sleep 1100");
        restart();
        // No output means Alex joined freely.
        assertEquals(List.of(), run("sleep 1000", "join Alex"));
    }

    @Test
    void expiredPunishmentRefusesNothing() {
        // Each punishment lasts 1 s and the sleep is 1.1 s, so all of them have expired.
        run("/ban Alex 1s x", "/ban-ip 10.0.0.9 1s y", "join Steve", "/mute Steve 1s z", "sleep 1100");
        // Steve's chat reaching all three players shows that the mute has lapsed and that Alex and
        // Bob were let in.
        assertEquals(List.of("[Steve] <Steve> hi", "[Alex] <Steve> hi", "[Bob] <Steve> hi"),
            run("join Alex", "join Bob 10.0.0.9", "chat Steve hi"));
    }

    @Test
    void ipBanIsToldBeforeNameBan() {
        run("/ban Alex name", "/ban-ip 10.0.0.9 address");
        // Alex is banned by both name and IP; the refusal gives the IP ban's reason.
        assertTrue(run("join Alex 10.0.0.9").get(0).startsWith("[refused Alex] Your IP has been banned! | Reason: address"));
    }

    @Test
    void flyFlagsLevelAirMovesAndSetsBackAfterFive() {
        run("join Staff", "op Staff", "join Steve");
        // Ten level moves pass without an alert; the eleventh raises VL 1 for the online op and in
        // the log.
        for (int i = 0; i < 10; i++) {
            run("move Steve 0.5 70 0.5");
        }
        assertEquals(List.of("[Staff] [Vanguard] Steve failed Fly (VL: 1)", "[Vanguard] WARNING Steve failed Fly (VL: 1)"),
            run("move Steve 0.5 70 0.5"));
        for (int i = 0; i < 4; i++) {
            run("move Steve 0.5 70 0.5");
        }
        // Violations 2 to 5 leave Steve where he is.
        assertEquals(70, server.getPlayer("Steve").getLocation().getY());
        // The sixth violation moves him back down to 64.
        assertEquals("[Staff] [Vanguard] Steve failed Fly (VL: 6)", run("move Steve 0.5 70 0.5").get(0));
        assertEquals(64, server.getPlayer("Steve").getLocation().getY());
        // treading deep water is no flight
        run("join Alex");
        // Fills the column from 57 to 64 with water, so Alex at 64.5 stands in deep water.
        for (int y = 57; y <= 64; y++) {
            run("block 0 " + y + " 0 water");
        }
        for (int i = 0; i < 12; i++) {
            assertEquals(List.of(), run("move Alex 0.5 64.5 0.5"));
        }
    }

    @Test
    void speedFlagsFastMovesAndSetsBackAfterFive() {
        run("join Staff", "op Staff", "join Steve");
        for (int i = 1; i <= 5; i++) {
            // Each step is flagged, and the VL rises by one each time.
            assertEquals("[Staff] [Vanguard] Steve failed Speed (VL: " + i + ")", run("move Steve " + i + " 64 0.5").get(0));
        }
        // With sprinting set, this 0.4 step passes.
        assertEquals(List.of(), run("set Steve sprinting true", "move Steve 5.4 64 0.5"));
        // a sprint-jump's first step, 0.6 long
        assertEquals(List.of(), run("move Steve 5.4 64.42 1.1"));
        run("move Steve 5.4 64 0.5");
        run("move Steve 7 64 0.5");
        // The 1.6 step to 7 is the sixth Speed violation, so Steve stays at 5.4, the last position
        // accepted.
        assertEquals(5.4, server.getPlayer("Steve").getLocation().getX());
    }

    @Test
    void killAuraFlagsOutOfReachHits() {
        // Alex moves to stand next to Steve, so the first hit is plainly in reach.
        run("join Staff", "op Staff", "join Steve", "join Alex", "move Alex 0.5 64 0.8", "move Alex 0.5 64 1.1");
        assertEquals(List.of(), run("attack Steve Alex"));
        // two blocks up and 3 from his eyes to Alex's feet: in reach, though 3.8 from foot to foot
        run("move Alex 0.5 66 3.77");
        assertEquals(List.of(), run("attack Steve Alex"));
        // steady hits, 24 over 1.2 s, are within 20 a second
        for (int burst = 0; burst < 3; burst++) {
            // The first burst starts at once and each later one after 600 ms.
            run("sleep " + (burst == 0 ? 0 : 600));
            for (int i = 0; i < 8; i++) {
                assertEquals(List.of(), run("attack Steve Alex"));
            }
        }
        // Alex walks away in 0.3-block steps to a spot out of Steve's reach.
        run("move Alex 0.5 64 1.4", "move Alex 0.5 64 1.7", "move Alex 0.5 64 2", "move Alex 0.5 64 2.3",
            "move Alex 0.5 64 2.6", "move Alex 0.5 64 2.9", "move Alex 0.5 64 3.2", "move Alex 0.5 64 3.5",
            "move Alex 0.5 64 3.8", "move Alex 0.5 64 4.1", "move Alex 0.5 64 4.4", "move Alex 0.5 64 4.7");
        assertEquals("[Staff] [Vanguard] Steve failed KillAura (VL: 1)", run("attack Steve Alex").get(0));
        // With the bypass permission, the same out-of-reach hit raises no alert.
        run("perm Steve vanguard.bypass");
        assertEquals(List.of(), run("attack Steve Alex"));
    }
}
