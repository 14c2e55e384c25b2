package unnamed;

import java.util.Locale;

/**
 * Formats media times for the player's time labels.
 */
public class TimeFormatter {

    /**
     * For example 75000 ms gives "01:15" and 3725000 ms gives "1:02:05"; an unknown (negative)
     * time gives "00:00".
     */
    public static String formatTime(long millis) {
        // Rounds down to whole seconds, so 1999 ms shows as "00:01".
        long totalSeconds = Math.max(0, millis) / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds / 60) % 60;
        long seconds = totalSeconds % 60;
        // Under an hour, minutes get two digits. From an hour on, the hours get as many digits as
        // they need.
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }
}
