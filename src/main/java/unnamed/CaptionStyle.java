package unnamed;

import java.io.Serializable;

/**
 * Text style of a caption. Fields the file does not set stay null or false.
 */
public class CaptionStyle implements Serializable {

    private static final long serialVersionUID = 1L;

    public String id;
    public String font;
    public String fontSize;
    /**
     * As given by TTML (e.g. "white", "#ffffff"); ASS colours are turned into "#rrggbb".
     */
    public String color;
    public String backgroundColor;
    public boolean bold;
    public boolean italic;
    public boolean underline;

    public CaptionStyle(String id) {
        this.id = id;
    }

    /**
     * Copies every field of another style under a new id.
     */
    public CaptionStyle(String id, CaptionStyle other) {
        this.id = id;
        font = other.font;
        fontSize = other.fontSize;
        color = other.color;
        backgroundColor = other.backgroundColor;
        bold = other.bold;
        italic = other.italic;
        underline = other.underline;
    }
}
