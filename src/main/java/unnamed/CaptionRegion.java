package unnamed;

import java.io.Serializable;

/**
 * Where a caption is placed: a TTML region, or the alignment of an ASS style.
 */
public class CaptionRegion implements Serializable {

    private static final long serialVersionUID = 1L;

    public String id;
    /**
     * TTML tts:origin and tts:extent as written, e.g. "10% 80%"; null for ASS.
     */
    public String origin;
    /**
     * Same form as origin, e.g. "80% 10%".
     */
    public String extent;
    /**
     * "top", "center" or "bottom".
     */
    public String verticalAlign;
    /**
     * "left", "center" or "right".
     */
    public String horizontalAlign;

    /**
     * For ASS the id is the style name.
     */
    public CaptionRegion(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}
