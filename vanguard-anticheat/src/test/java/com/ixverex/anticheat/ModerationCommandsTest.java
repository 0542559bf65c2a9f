/*
 * Drives the moderation and utility commands through PluginTest's run script. Each line is a
 * console command, a player action such as join, quit, chat or cmd, or a clock step such as tick
 * or sleep. run returns the messages that were produced, each tagged with its recipient in
 * brackets. The tests compare exact lines, and they fall back to prefixes, regexes or sets where a
 * time or an ordering can vary. Mod is made op in several tests so he receives the broadcasts sent
 * to permission holders.
 */
package com.ixverex.anticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The moderation and utility commands of VanguardAnticheat, one test each. */
class ModerationCommandsTest extends PluginTest {

    /** The kick line of a ban. */
    static String banned(String name, String reason, String expires) {
        // The expiry part is either "Never" or a minute string from minuteIn.
        return "[kick " + name + "] You have been banned! | Reason: " + reason + " | Expires: " + expires;
    }

    /** The minute that lies this many milliseconds from now, as the commands print it. */
    static String minuteIn(long millis) {
        // The pattern stops at minutes, so a test need not know the exact second the command ran.
        // The tests compare with startsWith because the printed value can go on past the minute.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(System.currentTimeMillis() + millis));
    }

    @Test
    void tempbanKicksUntilTheDurationEnds() {
        run("join Mod", "op Mod", "join Alex");
        // Taken just before the command, so it matches an expiry of now plus 2h, which is
        // 7,200,000 ms.
        String expires = minuteIn(7_200_000);
        // The order is the kick first, then the console confirmation, then the broadcast to Mod.
        List<String> out = run("/tempban Alex 2h xray");
        assertTrue(out.get(0).startsWith(banned("Alex", "xray", expires)), out.toString());
        assertTrue(out.get(1).startsWith("[console] Successfully temp-banned Alex for xray (" + expires), out.toString());
        assertTrue(out.get(2).startsWith("[Mod] Alex has been temp-banned by CONSOLE for: xray (" + expires), out.toString());
        assertTrue(run("/checkban Alex").contains("[console] Player is currently banned!"));
        assertTrue(run("/banlist").get(1).startsWith("[console] Alex - xray - By: CONSOLE - Expires: " + expires));
    }

    @Test
    void checkbanAndBanlistShowAnActiveBan() {
        // Even an empty list prints a page header with Page 1/1.
        assertEquals(List.of("[console] === Active Bans (Page 1/1) ===", "[console] No active bans found."), run("/banlist"));
        // Bob joins with an address so that the ban can record it.
        run("join Bob 10.0.0.9", "/ban Bob cheating");
        List<String> out = run("/checkban Bob");
        assertEquals(List.of("[console] === Ban Check for Bob ===", "[console] Player is currently banned!", "[console] Reason: cheating",
            "[console] Banned by: CONSOLE"), out.subList(0, 4));
        // The ban time is printed to the second, so it is matched by pattern.
        assertTrue(out.get(4).matches("\\[console] Banned on: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"), out.toString());
        // A ban without a duration is permanent, and the address Bob had when he was banned is
        // shown.
        assertEquals(List.of("[console] Expires: Never (Permanent)", "[console] IP Ban: 10.0.0.9"), out.subList(5, out.size()));
        assertEquals(List.of("[console] === Active Bans (Page 1/1) ===", "[console] Bob - cheating - By: CONSOLE - Expires: Never [10.0.0.9]"),
            run("/banlist"));
    }

    @Test
    void unwarnRemovesOneWarningAtATime() {
        // Two warnings are stored, so the first /unwarn leaves one, the second clears it and the
        // third finds nothing.
        run("join Mod", "op Mod", "join Alex", "/warn Alex spam", "/warn Alex language");
        assertEquals(List.of("[console] Successfully removed the most recent warning from Alex", "[Mod] CONSOLE removed a warning from Alex"),
            run("/unwarn Alex"));
        run("/unwarn Alex");
        assertEquals(List.of("[console] No warnings found for player Alex"), run("/unwarn Alex"));
    }

    @Test
    void muteChatCancelsChatUntilToggledBack() {
        run("join Mod", "op Mod", "join Alex");
        // With no argument the scope is "*". The notice goes to every online player, Alex
        // included, and not only to staff.
        assertEquals(List.of("[console] Chat has been muted for server scope: *", "[Mod] Chat has been muted by CONSOLE",
            "[Alex] Chat has been muted by CONSOLE"), run("/mutechat"));
        assertEquals(List.of("[Alex] Chat is currently muted!"), run("chat Alex hi"));
        // ops hold the bypass
        assertEquals(List.of("[Mod] <Mod> hi", "[Alex] <Mod> hi"), run("chat Mod hi"));
        // a chat mute is no lockdown, and another scope has its own state
        assertEquals(List.of("[Dave] Please register with /register <password> <confirm_password>"), run("join Dave"));
        // Another scope keeps its own state: toggling lobby on and off leaves the "*" mute in
        // force, as Alex's refused chat shows.
        assertEquals("[console] Chat has been muted for server scope: lobby", run("/mutechat server:lobby").get(0));
        assertEquals("[console] Chat has been unmuted for server scope: lobby", run("/mutechat server:lobby").get(0));
        assertEquals(List.of("[Alex] Chat is currently muted!"), run("chat Alex hi"));
        // A second /mutechat toggles the "*" scope off, so Alex's chat reaches every player again.
        run("/mutechat");
        assertEquals(List.of("[Mod] <Alex> hi", "[Alex] <Alex> hi", "[Dave] <Alex> hi"), run("chat Alex hi"));
    }

    @Test
    void clearChatBlanksEveryPlayersChat() {
        run("join Alex");
        // The players get the blank output and the notice first, and the console confirmation
        // comes last.
        assertEquals(List.of("[Alex] ", "[Alex] Chat has been cleared by CONSOLE", "[console] Successfully cleared chat for server scope: *"),
            run("/clearchat"));
    }

    @Test
    void lockdownKicksAndRefusesNonStaffUntilLifted() {
        // Bob is given the bypass before he joins, so the lockdown leaves him online.
        run("join Mod", "op Mod", "join Alex", "perm Bob vanguard.lockdown.bypass", "join Bob");
        List<String> out = run("/lockdown raid");
        assertTrue(out.contains("[kick Alex] Server is under lockdown! | Reason: raid"), out.toString());
        // Only Alex counts: Mod is op and Bob holds vanguard.lockdown.bypass.
        assertEquals("[console] Kicked 1 players without bypass permission", out.get(out.size() - 1));
        // a lockdown does not mute chat
        assertEquals(List.of("[Mod] <Bob> hi", "[Bob] <Bob> hi"), run("chat Bob hi"));
        // A player who joins during a lockdown is refused at login with the same reason.
        assertEquals(List.of("[refused Dave] Server is under lockdown! | Reason: raid"), run("join Dave"));
        // /lockdown with no reason lifts the lockdown for the "*" scope.
        assertEquals(List.of("[console] Lockdown has been disabled for server scope: *", "[Mod] [LOCKDOWN] Server lockdown deactivated by CONSOLE"),
            run("/lockdown"));
        assertEquals(List.of("[Dave] Please register with /register <password> <confirm_password>"), run("join Dave"));
    }

    @Test
    void logsListAPlayersViolations() {
        // Moving with a chest open gives one InventoryMove violation, which the logs keep.
        run("join Alex", "set Alex inventory chest", "move Alex 2 64 0.5");
        List<String> out = run("/logs Alex");
        assertEquals("[console] === Violation Logs for Alex (Page 1/1) ===", out.get(0));
        // The timestamp varies, so only its characters are matched.
        assertTrue(out.get(1).matches("\\[console] \\[[-\\d: ]+] Alex failed InventoryMove \\(VL: 1\\.0\\) - Moving while inventory open"),
            out.toString());
        // The header and the single entry.
        assertEquals(2, out.size());
    }

    @Test
    void dupeIPAndIPHistoryReadTheRecordedAddresses() {
        run("join Bob 10.0.0.9", "join Carl 10.0.0.9", "quit Carl");
        // an offline player: his recorded address
        List<String> out = run("/dupeip Carl");
        assertEquals(List.of("[console] === Duplicate IP Check ===", "[console] IP: 10.0.0.9", "[console] Players with this IP: 2"), out.subList(0, 3));
        // Compared as a set because the command does not fix the order of the players.
        assertEquals(Set.of("[console] - Bob [ONLINE]", "[console] - Carl [OFFLINE]"), Set.copyOf(out.subList(3, out.size())));
        // an online player: his address now
        run("quit Bob", "join Bob 10.0.0.7");
        assertEquals(List.of("[console] === Duplicate IP Check ===", "[console] IP: 10.0.0.7", "[console] Players with this IP: 1",
            "[console] - Bob [ONLINE]"), run("/dupeip Bob"));
        // an offline player whose name only starts an online player's name
        run("join Bo 10.0.0.5", "quit Bo");
        // A prefix lookup of online players would find Bob, but the command reports Bo's own
        // recorded address.
        assertEquals(List.of("[console] === Duplicate IP Check ===", "[console] IP: 10.0.0.5", "[console] Players with this IP: 1",
            "[console] - Bo [OFFLINE]"), run("/dupeip Bo"));
        out = run("/iphistory Bob");
        assertEquals(List.of("[console] === IP History for Bob ===", "[console] Total unique IPs: 2"), out.subList(0, 2));
        // split(" ")[1] takes the address that follows "[console]"; both of Bob's addresses are
        // listed.
        assertEquals(Set.of("10.0.0.9", "10.0.0.7"), Set.copyOf(out.subList(2, out.size()).stream().map(l -> l.split(" ")[1]).toList()));
    }

    @Test
    void vjdayListsClearsAndExecutes() {
        // Bob is added and then leaves, so the list shows both an ONLINE and an OFFLINE entry.
        run("join Alex", "join Bob", "/vjday add Bob", "quit Bob");
        assertEquals(List.of("[console] Added Alex to Judgement Day!", "[Alex] You have been added to Judgement Day by CONSOLE!"),
            run("/vjday add Alex"));
        assertEquals(List.of("[console] Player Alex is already in Judgement Day!"), run("/vjday add Alex"));
        List<String> out = run("/vjday list");
        assertEquals(Set.of("[console] - Bob [OFFLINE]", "[console] - Alex [ONLINE]"), Set.copyOf(out.subList(1, 3)));
        assertEquals("[console] Total: 2 players", out.get(3));
        // clear removes both entries.
        assertEquals(List.of("[console] Cleared 2 players from Judgement Day."), run("/vjday clear"));
        run("/vjday add Alex");
        // execute kicks the listed online player and empties the list, as the next /vjday list
        // shows.
        assertEquals(List.of("[kick Alex] Judgement Day has been executed! | You have been banned for suspicious activity.",
            "[console] Judgement Day executed! 1 players were banned."), run("/vjday execute"));
        assertEquals(List.of("[console] === Judgement Day List ===", "[console] No players in Judgement Day."), run("/vjday list"));
    }

    @Test
    void susSpectatesTheTargetAndRestoresTheStaffMember() {
        // Mod starts at a known spot so that the restore after /sus can be checked.
        run("join Mod", "op Mod", "join Alex", "move Mod 3.5 64 7.5");
        assertEquals(List.of("[Mod] Now monitoring Alex. Use /sus again to stop.", "[Mod] You are now invisible to other players."),
            run("cmd Mod /sus Alex"));
        assertTrue(run("/vanguard profile Mod").contains("[console] Gamemode: SPECTATOR"));
        run("move Mod 20.5 70 20.5");
        assertEquals(List.of("[Mod] Stopped monitoring Alex."), run("cmd Mod /sus Alex"));
        List<String> profile = run("/vanguard profile Mod");
        // Leaving restores the saved game mode and location, even though Mod moved while
        // spectating.
        assertTrue(profile.containsAll(List.of("[console] Gamemode: SURVIVAL", "[console] Location: 3.5, 64.0, 7.5")), profile.toString());
        // moving on to another target keeps what to restore
        run("join Bob", "cmd Mod /sus Alex", "move Mod 20.5 70 20.5", "cmd Mod /sus Bob");
        assertEquals(List.of("[Mod] Stopped monitoring Bob."), run("cmd Mod /sus Bob"));
        profile = run("/vanguard profile Mod");
        assertTrue(profile.containsAll(List.of("[console] Gamemode: SURVIVAL", "[console] Location: 3.5, 64.0, 7.5")), profile.toString());
    }

    @Test
    void speedSetsTheFlySpeedUpToTen() {
        run("join Alex");
        // The requested 15 is capped at 10.0.
        assertEquals(List.of("[Alex] Fly speed set to 10.0", "[console] Set fly speed to 10.0 for Alex"), run("/speed fly 15 Alex"));
    }

    @Test
    void alertsTogglesWhetherStaffGetAlerts() throws IOException {
        // With a threshold of 1, the first InventoryMove violation already alerts.
        threshold("player", "inventorymove", 1);
        // an op at join has alerts on
        run("op Mod", "join Mod", "join Alex", "set Alex inventory chest");
        String alert = "[Mod] [Vanguard] Alex failed InventoryMove [Moving while inventory open] VL: ";
        assertEquals(List.of(alert + "1.0"), run("move Alex 2 64 0.5"));
        assertEquals(List.of("[Mod] Anticheat alerts disabled!"), run("cmd Mod /alerts"));
        // Each move is a second apart so that it counts. With alerts off Mod sees nothing, yet the
        // level still rises, so the next alert shows 3.0.
        assertEquals(List.of(), run("sleep 1001", "move Alex 4 64 0.5"));
        assertEquals(List.of("[Mod] Anticheat alerts enabled!"), run("cmd Mod /alerts"));
        assertEquals(List.of(alert + "3.0"), run("sleep 1001", "move Alex 6 64 0.5"));
    }

    @Test
    void broadcastAdminReloadsStopsAndStarts() throws IOException {
        // The config file is edited on disk. reload reads it again, and an interval of 1 gives a
        // broadcast every 20 ticks.
        Files.writeString(CONFIG, Files.readString(CONFIG).replace("enabled: false", "enabled: true").replace("interval: 60", "interval: 1"));
        assertEquals(List.of("[console] Auto-broadcast configuration reloaded!"), run("/broadcastadmin reload"));
        assertEquals(List.of("[broadcast] This server is protected by Vanguard."), run("tick 20"));
        // Once stopped, 40 ticks pass with no broadcast.
        assertEquals(List.of("[console] Auto-broadcast system stopped!"), run("/broadcastadmin stop", "tick 40"));
        // Starting again resumes with the next message in the rotation.
        assertEquals(List.of("[console] Auto-broadcast system started!", "[broadcast] Report cheaters to the staff."),
            run("/broadcastadmin start", "tick 20"));
    }

    @Test
    void registerRefusesMismatchedPasswordsAndASecondRegistration() {
        run("join Alex");
        // The mismatch stores nothing, so the login that follows finds no account.
        assertEquals(List.of("[Alex] Passwords do not match!"), run("cmd Alex /register secret secrets"));
        assertEquals(List.of("[Alex] You are not registered! Please use /register <password> <confirm_password>"), run("cmd Alex /login secret"));
        run("cmd Alex /register secret secret", "quit Alex", "join Alex");
        // After a rejoin a second registration is refused, but the first password still logs in.
        assertEquals(List.of("[Alex] You are already registered! Please use /login <password>"), run("cmd Alex /register other other"));
        assertEquals(List.of("[Alex] Successfully logged in!"), run("cmd Alex /login secret"));
    }

    @Test
    void premiumNeedsALoginAndIsSetOnce() {
        run("join Alex");
        // /premium needs a login, and registering logs the player in.
        assertEquals(List.of("[Alex] You must be logged in to use this command!"), run("cmd Alex /premium"));
        run("cmd Alex /register secret secret");
        assertEquals(List.of("[Alex] You have been set as a premium user!"), run("cmd Alex /premium"));
        // The flag is set only once, and a second try is refused.
        assertEquals(List.of("[Alex] You are already a premium user!"), run("cmd Alex /premium"));
    }

    // /ban [-s] <player> [duration] [reason], with one server:NAME word anywhere after the player.

    @Test
    void banSilentOnlyInFrontOfThePlayerAndThenNotAnnounced() {
        run("join Mod", "op Mod", "join Steve", "join Alex");
        // "-s" with no player after it gives the usage.
        assertEquals(List.of("[console] Usage: /ban [-s] <player> [time] [reason] [server:*]"), run("/ban -s"));
        // A silent ban uses the default reason and sends no broadcast to Mod.
        assertEquals(List.of(banned("Steve", "Banned by administrator", "Never"),
            "[console] Successfully banned Steve for Banned by administrator (silently)"), run("/ban -s Steve"));
        // after the player, -s is a word of the reason
        assertEquals(List.of(banned("Alex", "-s", "Never"), "[console] Successfully banned Alex for -s",
            "[Mod] Alex has been banned by CONSOLE for: -s"), run("/ban Alex -s"));
    }

    @Test
    void banServerWordIsTakenOutOfTheReasonOnce() {
        run("join Steve", "join Alex");
        // The server:lobby word is taken out, and the words on either side of it form the reason.
        assertEquals(banned("Steve", "xray alts", "Never"), run("/ban Steve xray server:lobby alts").get(0));
        // Only the first server: word is taken out, and the second stays in the reason.
        assertEquals(banned("Alex", "spam server:b", "Never"), run("/ban Alex server:a spam server:b").get(0));
    }

    @Test
    void banDurationOnlyRightAfterThePlayerAndZeroIsForever() {
        run("join Steve", "join Alex");
        // A duration is read only directly after the player, so a trailing "1d" is part of the
        // reason.
        assertEquals(banned("Steve", "spam 1d", "Never"), run("/ban Steve spam 1d").get(0));
        // A duration of 0d gives a permanent ban.
        assertEquals(banned("Alex", "spam", "Never"), run("/ban Alex 0d spam").get(0));
    }
}
