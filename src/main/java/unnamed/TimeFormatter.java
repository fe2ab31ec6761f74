/*
 * Turns milliseconds into minutes and zero-padded seconds, dropping leftover milliseconds; minutes
 * never roll into hours, so 3600000 gives "60:00".
 */
package unnamed;

import java.util.Locale;

public final class TimeFormatter {

    /** Minutes and seconds of a position or duration in ms: "0:00", "3:07". */
    public static String format(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
