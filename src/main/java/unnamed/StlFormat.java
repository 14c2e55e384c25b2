package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reads Spruce STL (.stl): "$Name = value" header lines, "//" comments and caption lines
 * "00:00:01:00 , 00:00:02:00 , text" where "|" breaks the line. Timecodes are read at 25 frames
 * per second. The ^I, ^B and ^U toggles in the text are dropped.
 */
public class StlFormat implements SubtitleFormat {

    /**
     * At this rate each frame is 40 ms.
     */
    private static final double FPS = 25;

    @Override
    public TimedTextObject parseFile(String fileName, InputStream is) throws IOException, SubtitleException {
        TimedTextObject tto = new TimedTextObject();
        // Null until a known header appears, so captions before any header have no style.
        CaptionStyle style = null;
        for (String line : SrtFormat.readLines(is)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("//")) {
                continue;
            }
            if (line.startsWith("$")) {
                // Each change makes a new style, so captions read before it keep theirs.
                CaptionStyle changed = readHeader(line, style, "stl" + (tto.styles.size() + 1));
                // Ids run stl1, stl2 and so on, since each change adds one entry here, so an id is
                // never reused. Headers with no "=" or an unknown name leave the style unchanged.
                if (changed != null) {
                    style = changed;
                    tto.styles.put(style.id, style);
                }
                continue;
            }
            // Splits at the first two commas only, so commas in the text are kept.
            String[] parts = line.split(",", 3);
            if (parts.length < 3) {
                throw new SubtitleException("Invalid STL line: " + line);
            }
            Caption caption = new Caption();
            caption.start = CaptionTime.fromTimecode(parts[0], FPS);
            caption.end = CaptionTime.fromTimecode(parts[1], FPS);
            caption.style = style;
            List<String> text = new ArrayList<>();
            // Toggles are removed before splitting at "|", and each row is trimmed. For example,
            // "^IHello|World" gives "Hello<br />World".
            for (String row : parts[2].replaceAll("\\^[BIUbiu]", "").split("\\|")) {
                text.add(row.trim());
            }
            caption.text = SrtFormat.join(text);
            tto.addCaption(caption);
        }
        return tto;
    }

    /**
     * Returns a copy of the current style with the header's change, or null for other headers.
     */
    private static CaptionStyle readHeader(String line, CaptionStyle current, String id) {
        int eq = line.indexOf('=');
        if (eq < 0) {
            return null;
        }
        // For example, "$FontSize = 32" gives the name "fontsize" and the value "32".
        String name = line.substring(1, eq).trim().toLowerCase(Locale.US);
        String value = line.substring(eq + 1).trim();
        // Any value other than "true", in any case, turns the flag off.
        boolean on = "true".equalsIgnoreCase(value);
        // A copy, so captions that hold the previous style keep it unchanged.
        CaptionStyle style = current == null ? new CaptionStyle(id) : new CaptionStyle(id, current);
        if ("fontname".equals(name)) {
            style.font = value;
        } else if ("fontsize".equals(name)) {
            style.fontSize = value;
        } else if ("bold".equals(name)) {
            style.bold = on;
        } else if ("italic".equals(name)) {
            style.italic = on;
        } else if ("underlined".equals(name)) {
            style.underline = on;
        } else {
            return null;
        }
        return style;
    }
}
