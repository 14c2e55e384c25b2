/*
 * Parses SubRip text into a TimedTextObject in one pass over the lines. A line containing "-->"
 * opens a caption, the non-empty lines after it become its text, and a blank line, the next time
 * line or the end of input closes it. readLines and join are also used by SccFormat and StlFormat
 * to read UTF-8 lines and to build caption text.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads SubRip (.srt): numbered cues "00:00:01,000 --> 00:00:02,000" followed by text lines and
 * a blank line. Text is kept as it is, since SRT often carries &lt;i&gt; and &lt;b&gt; tags.
 */
public class SrtFormat implements SubtitleFormat {

    @Override
    public TimedTextObject parseFile(String fileName, InputStream is) throws IOException, SubtitleException {
        List<String> lines = readLines(is);
        TimedTextObject tto = new TimedTextObject();
        Caption caption = null;
        List<String> text = new ArrayList<>();
        // The trimmed line before the current one, used to recognise the cue number that precedes
        // a time line.
        String previous = "";
        for (String line : lines) {
            line = line.trim();
            if (line.contains("-->")) {
                if (caption != null) {
                    // No blank line before this cue: its number was read as text.
                    if (isNumber(previous) && !text.isEmpty() && text.get(text.size() - 1).equals(previous)) {
                        text.remove(text.size() - 1);
                    }
                    caption.text = join(text);
                    tto.addCaption(caption);
                }
                String[] times = line.split("-->");
                // split drops trailing empty strings, so a line such as "00:00:01,000 -->" yields
                // one part and is rejected.
                if (times.length < 2) {
                    throw new SubtitleException("Invalid SRT time line: " + line);
                }
                caption = new Caption();
                caption.id = isNumber(previous) ? previous : "";
                caption.start = CaptionTime.parse(times[0]);
                // Only the first word after the arrow is the end time; anything after it on the
                // same line is ignored.
                caption.end = CaptionTime.parse(times[1].trim().split("\\s+")[0]);
                text.clear();
            } else if (line.isEmpty()) {
                if (caption != null) {
                    caption.text = join(text);
                    tto.addCaption(caption);
                    caption = null;
                }
            } else if (caption != null) {
                // Lines before the first time line, such as the first cue number, are dropped
                // because no caption is open.
                text.add(line);
            }
            previous = line;
        }
        if (caption != null) {
            caption.text = join(text);
            tto.addCaption(caption);
        }
        // Input with no caption added at all, for example a file with no time line, is an error
        // rather than an empty result.
        if (tto.captions.isEmpty()) {
            throw new SubtitleException("No SRT cue found in " + fileName);
        }
        return tto;
    }

    private static boolean isNumber(String s) {
        return s.matches("\\d+");
    }

    /**
     * Reads all lines as UTF-8 without a leading byte order mark, and closes the stream.
     */
    static List<String> readLines(InputStream is) throws IOException {
        List<String> lines = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // Only the first line is checked, since a byte order mark can only lead the
                // stream.
                if (lines.isEmpty() && line.startsWith("\uFEFF")) {
                    line = line.substring(1);
                }
                lines.add(line);
            }
        } finally {
            reader.close();
        }
        return lines;
    }

    /**
     * Joins the lines of one caption with "&lt;br /&gt;".
     */
    static String join(List<String> lines) {
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            if (sb.length() > 0) {
                // For example ["a", "b"] gives "a<br />b", and an empty list gives "".
                sb.append("<br />");
            }
            sb.append(line);
        }
        return sb.toString();
    }
}
