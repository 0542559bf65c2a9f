package com.ixverex.anticheat.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Reads durations such as "30m" or "1d" and prints expiry times for the ban and mute commands.
 */
public final class DurationParser {

    private DurationParser() {
    }

    /**
     * A whole number followed by one unit letter (s, m, h, d or w), in milliseconds. Any other
     * word gives -1, since the commands pass reason words here to tell them from a duration.
     */
    public static long parseDuration(String input) {
        if (input == null || !input.matches("\\d{1,9}[smhdw]")) {
            return -1;
        }
        long amount = Long.parseLong(input.substring(0, input.length() - 1));
        switch (input.charAt(input.length() - 1)) {
            case 's': return amount * 1000L;
            case 'm': return amount * 60_000L;
            case 'h': return amount * 3_600_000L;
            case 'd': return amount * 86_400_000L;
            default: return amount * 604_800_000L;
        }
    }

    /**
     * The moment in the date format the other commands print.
     */
    public static String formatExpiration(long epochMillis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(epochMillis));
    }
}
