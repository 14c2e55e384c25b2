package unnamed;

import java.io.Serializable;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A point in time of a subtitle file, kept in milliseconds.
 */
public class CaptionTime implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Hours are optional, and the fraction may have any number of digits after "," or ".".
     */
    private static final Pattern CLOCK = Pattern.compile("(?:(\\d{1,6}):)?(\\d{1,2}):(\\d{1,2})(?:[.,](\\d+))?");
    private static final Pattern TIMECODE = Pattern.compile("(\\d{1,6}):(\\d{1,2}):(\\d{1,2})([:;.])(\\d{1,2})");
    private static final Pattern TTML_CLOCK = Pattern.compile("(\\d{1,6}):(\\d{2}):(\\d{2})(?:\\.(\\d+)|:(\\d{1,3})(?:\\.\\d+)?)?");
    private static final Pattern TTML_OFFSET = Pattern.compile("(\\d+(?:\\.\\d*)?)(h|ms|m|s|f|t)");

    private final int milliseconds;

    public CaptionTime(int milliseconds) {
        this.milliseconds = milliseconds;
    }

    public int getMilliseconds() {
        return milliseconds;
    }

    /**
     * Parses a clock time with an optional hour and a decimal fraction after "," or ".", as in SRT
     * ("01:02:03,456"), WebVTT ("02:03.456") and ASS ("1:02:03.45", centiseconds).
     */
    public static CaptionTime parse(String value) throws SubtitleException {
        Matcher m = CLOCK.matcher(value.trim());
        if (!m.matches()) {
            throw new SubtitleException("Invalid time: " + value);
        }
        long hours = m.group(1) == null ? 0 : Long.parseLong(m.group(1));
        // For example, "01:02:03,456" gives 3723 s, so 3723456 ms. For ASS "1:02:03.45", the "45"
        // is read as 450 ms.
        long seconds = (hours * 60 + Integer.parseInt(m.group(2))) * 60 + Integer.parseInt(m.group(3));
        return new CaptionTime((int) (seconds * 1000 + fraction(m.group(4))));
    }

    /**
     * Parses a "hh:mm:ss:ff" timecode (SCC, STL). Frames are counted at the whole rate nearest to
     * fps and the count is converted at fps itself, so 29.97 non-drop timecodes run 0.1% slow
     * like the video. A ";" before the frames marks drop-frame, which already follows the clock.
     */
    public static CaptionTime fromTimecode(String value, double fps) throws SubtitleException {
        Matcher m = TIMECODE.matcher(value.trim());
        if (!m.matches()) {
            throw new SubtitleException("Invalid timecode: " + value);
        }
        long seconds = (Long.parseLong(m.group(1)) * 60 + Integer.parseInt(m.group(2))) * 60
                + Integer.parseInt(m.group(3));
        int frames = Integer.parseInt(m.group(5));
        // At 29.97 fps frames are counted at 30. Non-drop "00:01:00:00" gives (60*30)*1000/29.97,
        // about 60060 ms. At 25 fps the two rates match and the timecode maps straight to the
        // clock.
        long nominal = Math.round(fps);
        if (";".equals(m.group(4))) {
            // Drop-frame: frames are fractions of a nominal second, so "00:00:01;15" at 29.97
            // gives 1000 + 500 = 1500 ms.
            return new CaptionTime((int) Math.round(seconds * 1000 + frames * 1000.0 / nominal));
        }
        return new CaptionTime((int) Math.round((seconds * nominal + frames) * 1000 / fps));
    }

    /**
     * Parses a TTML time expression: a clock time ("00:00:01.500", or "00:00:01:12" with frames)
     * or an offset time ("1.5s", "1500ms", "2m", "1h", "36f", "15000000t").
     */
    public static CaptionTime fromTtml(String value, double frameRate, double tickRate)
            throws SubtitleException {
        // The clock form is tried first. A frame count after a third colon is divided by
        // frameRate, so "00:00:01:12" at 24 fps gives 1500 ms. A sub-frame part after it is
        // matched but not used.
        String v = value.trim();
        Matcher m = TTML_CLOCK.matcher(v);
        if (m.matches()) {
            double seconds = (Long.parseLong(m.group(1)) * 60 + Integer.parseInt(m.group(2))) * 60
                    + Integer.parseInt(m.group(3));
            if (m.group(5) != null) {
                seconds += Integer.parseInt(m.group(5)) / frameRate;
            }
            return new CaptionTime((int) Math.round(seconds * 1000 + fraction(m.group(4))));
        }
        m = TTML_OFFSET.matcher(v);
        if (m.matches()) {
            double count = Double.parseDouble(m.group(1));
            String unit = m.group(2);
            double ms;
            if ("h".equals(unit)) {
                ms = count * 3600000;
            } else if ("m".equals(unit)) {
                ms = count * 60000;
            } else if ("s".equals(unit)) {
                ms = count * 1000;
            } else if ("ms".equals(unit)) {
                ms = count;
            } else if ("f".equals(unit)) {
                ms = count * 1000 / frameRate;
            } else {
                // "t" is ticks: "15000000t" at a tickRate of 10000000 gives 1500 ms.
                ms = count * 1000 / tickRate;
            }
            return new CaptionTime((int) Math.round(ms));
        }
        throw new SubtitleException("Invalid TTML time: " + value);
    }

    /**
     * Milliseconds of a decimal fraction of a second given by its digits ("5" is 500, "05" is 50).
     */
    private static long fraction(String digits) {
        if (digits == null) {
            return 0;
        }
        // Extra digits are rounded: "4567" gives 457.
        return Math.round(Double.parseDouble("0." + digits) * 1000);
    }

    @Override
    public String toString() {
        // For example, 3723456 gives "01:02:03.456". Hours are not wrapped, so they can run past
        // two digits.
        int ms = milliseconds;
        return String.format(Locale.US, "%02d:%02d:%02d.%03d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000);
    }
}
