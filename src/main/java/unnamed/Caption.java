/*
 * Holds one timed subtitle cue (start and end time, text, style and region) and prints it as
 * start..end, style id, region and text.
 */
package unnamed;

import java.io.Serializable;

public class Caption implements Serializable {

    public String id = "";
    public CaptionTime start;
    public CaptionTime end;
    public String text = "";
    public CaptionStyle style;
    public CaptionRegion layout;

    @Override
    public String toString() {
        return "Caption{" +
                "" + start + ".." + end + ", " + (style != null ? style.id : null) + ", " + layout + ": " + text +
                '}';
    }
}
