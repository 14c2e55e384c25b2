package unnamed;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The captions of one subtitle file, keyed by start time in milliseconds.
 */
public class TimedTextObject implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Set by the caller after parsing; the readers leave it null.
     */
    public String language;

    /**
     * Sorted by key, so iteration runs in start-time order; a key can end up larger than the
     * caption's own start.
     */
    public TreeMap<Integer, Caption> captions = new TreeMap<>();

    /**
     * Styles and regions declared by the file, by id (TTML, ASS and STL fill them).
     */
    public Map<String, CaptionStyle> styles = new HashMap<>();
    public Map<String, CaptionRegion> regions = new HashMap<>();

    /**
     * Adds a caption under its start time; when that key is taken, the key is bumped by 1 ms until
     * it is free.
     */
    public void addCaption(Caption caption) {
        int key = caption.start.getMilliseconds();
        // Two captions both starting at 5000 ms are stored under 5000 and 5001; the second
        // caption's start field still reads 5000.
        while (captions.containsKey(key)) {
            key++;
        }
        captions.put(key, caption);
    }
}
