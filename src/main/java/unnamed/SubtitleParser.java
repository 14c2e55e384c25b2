/*
 * Reads a subtitle file into a TimedTextObject, choosing the format reader from the file
 * extension, and finds which caption covers a given playback time.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.TreeMap;

public class SubtitleParser {

    public static Caption findCaption(TreeMap<Integer, Caption> captions, long currentTime) {
        // Walks the captions in key order and returns the first whose span holds the time, with
        // the start inclusive and the end exclusive. For example, with start 1000 and end 2500
        // milliseconds, 1000 and 2499 match but 2500 does not. With no match it returns null.
        for (Caption c : captions.values()) {
            long start = c.start.getMilliseconds();
            long end = c.end.getMilliseconds();
            if (currentTime >= start && currentTime < end) {
                return c;
            }
        }
        return null;
    }

    private static SubtitleFormat createParser(File file) {
        String type = FileUtils.getExtension(file);
        // Extensions are compared ignoring case, so "srt" and "Srt" both choose the SRT reader.
        if ("SRT".equalsIgnoreCase(type)) {
            return new SrtFormat();
        } else if ("STL".equalsIgnoreCase(type)) {
            return new StlFormat();
        } else if ("SCC".equalsIgnoreCase(type)) {
            return new SccFormat();
        } else if ("XML".equalsIgnoreCase(type)) {
            return new XmlFormat();
        } else if ("ASS".equalsIgnoreCase(type)) {
            return new AssFormat();
        } else if ("VTT".equalsIgnoreCase(type)) {
            return new VttFormat();
        } else {
            throw new IllegalArgumentException("Unrecognized input format: " + type + " only [SRT,STL,SCC,XML,ASS, VTT] are possible");
        }
    }

    /**
     * Returns null on an I/O or parse error, or for an unknown extension.
     */
    public static TimedTextObject parse(String path) {
        try {
            File file = new File(path);
            SubtitleFormat parser = createParser(file);
            FileInputStream fis = new FileInputStream(file);
            return parser.parseFile(file.getName(), fis);
        } catch (IOException | SubtitleException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        return null;
    }
}
