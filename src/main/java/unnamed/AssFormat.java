/*
 * Parses an ASS/SSA stream line by line into a TimedTextObject, tracking the current bracketed
 * section and the latest Format field list of the style and event sections. Each Style line
 * becomes a CaptionStyle and a CaptionRegion stored under the style's name. Each Dialogue line
 * becomes a Caption that looks those up by its Style field, so it only finds styles defined above
 * it.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Reads SubStation Alpha (.ssa) and Advanced SubStation Alpha (.ass). Styles come from the
 * "[V4+ Styles]" (or "[V4 Styles]") section, captions from the "Dialogue:" lines of "[Events]",
 * both read through their section's "Format:" line. "\N" breaks the line and {override} tags are
 * removed.
 */
public class AssFormat implements SubtitleFormat {

    @Override
    public TimedTextObject parseFile(String fileName, InputStream is) throws IOException, SubtitleException {
        List<String> lines = SrtFormat.readLines(is);
        TimedTextObject tto = new TimedTextObject();
        String section = null;
        List<String> styleFormat = null;
        List<String> eventFormat = null;
        for (String line : lines) {
            line = line.trim();
            // Blank lines and lines starting with ";" are skipped in every section.
            if (line.isEmpty() || line.startsWith(";")) {
                continue;
            }
            if (line.startsWith("[")) {
                // Lowercased with Locale.US so that "[V4+ Styles]" and "[v4+ styles]" compare
                // alike; any bracketed line counts as a section.
                section = line.toLowerCase(Locale.US);
                continue;
            }
            // Content before the first bracketed line is rejected, and so is a stream with no
            // bracketed line at all, which is checked after the loop.
            if (section == null) {
                throw new SubtitleException("No [Script Info] section in " + fileName);
            }
            int colon = line.indexOf(':');
            if (colon < 0) {
                continue;
            }
            String key = line.substring(0, colon).trim();
            String value = line.substring(colon + 1).trim();
            // Both style sections share one format, so a later Format line in either replaces it.
            // Keys are compared case-sensitively, and lines with other keys are ignored.
            boolean inStyles = section.equals("[v4+ styles]") || section.equals("[v4 styles]");
            if (key.equals("Format") && inStyles) {
                styleFormat = readFormat(value);
            } else if (key.equals("Format") && section.equals("[events]")) {
                eventFormat = readFormat(value);
            } else if (key.equals("Style") && inStyles) {
                if (styleFormat == null) {
                    throw new SubtitleException("Style line before its Format line in " + fileName);
                }
                readStyle(fields(styleFormat, value), section.equals("[v4 styles]"), tto);
            } else if (key.equals("Dialogue") && section.equals("[events]")) {
                if (eventFormat == null) {
                    throw new SubtitleException("Dialogue line before its Format line in " + fileName);
                }
                tto.addCaption(readDialogue(fields(eventFormat, value), tto));
            }
        }
        if (section == null) {
            throw new SubtitleException("No [Script Info] section in " + fileName);
        }
        return tto;
    }

    private static List<String> readFormat(String value) {
        List<String> format = new ArrayList<>();
        for (String name : value.split(",")) {
            format.add(name.trim().toLowerCase(Locale.US));
        }
        return format;
    }

    /**
     * Maps the format's field names to the line's values; the last field (the text) keeps its
     * commas.
     */
    private static Map<String, String> fields(List<String> format, String value) {
        // Splitting with the field count as the limit leaves any further commas inside the last
        // value: with ten fields, a text of "Hi, there" stays whole. A line with fewer values maps
        // only the first fields, so lookups of the rest give null.
        String[] values = value.split(",", format.size());
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < values.length; i++) {
            map.put(format.get(i), values[i].trim());
        }
        return map;
    }

    private static void readStyle(Map<String, String> f, boolean ssa, TimedTextObject tto) {
        String name = f.get("name");
        if (name == null) {
            return;
        }
        CaptionStyle style = new CaptionStyle(name);
        style.font = f.get("fontname");
        style.fontSize = f.get("fontsize");
        style.color = color(f.get("primarycolour"));
        style.backgroundColor = color(f.get("backcolour"));
        style.bold = isTrue(f.get("bold"));
        style.italic = isTrue(f.get("italic"));
        style.underline = isTrue(f.get("underline"));
        tto.styles.put(name, style);

        // Alignment uses the numpad layout (1-3 bottom, 4-6 middle, 7-9 top, left to right). A
        // missing or non-numeric value stays 2, bottom centre.
        int alignment = 2;
        try {
            alignment = Integer.parseInt(f.get("alignment"));
        } catch (NumberFormatException e) {
            // keep bottom centre
        }
        // SSA numbers top as 5-7 and middle as 9-11, which are moved onto the numpad: 10 becomes 5
        // (middle centre) and 6 becomes 8 (top centre). Values still outside 1-9 fall back to 2.
        if (ssa && alignment >= 9) {
            alignment -= 5;
        } else if (ssa && alignment >= 5) {
            alignment += 2;
        }
        if (alignment < 1 || alignment > 9) {
            alignment = 2;
        }
        CaptionRegion region = new CaptionRegion(name);
        // The row is (alignment-1)/3 and the column is (alignment-1)%3, so alignment 7 gives top,
        // left.
        region.verticalAlign = new String[]{"bottom", "center", "top"}[(alignment - 1) / 3];
        region.horizontalAlign = new String[]{"left", "center", "right"}[(alignment - 1) % 3];
        tto.regions.put(name, region);
    }

    private static Caption readDialogue(Map<String, String> f, TimedTextObject tto) throws SubtitleException {
        String start = f.get("start");
        String end = f.get("end");
        String text = f.get("text");
        if (start == null || end == null || text == null) {
            throw new SubtitleException("Dialogue line without Start, End or Text");
        }
        Caption caption = new Caption();
        caption.start = CaptionTime.parse(start);
        caption.end = CaptionTime.parse(end);
        String styleName = f.get("style");
        if (styleName != null) {
            caption.style = tto.styles.get(styleName);
            caption.layout = tto.regions.get(styleName);
        }
        // Override blocks are removed first. Then \N becomes an HTML line break, \n becomes a
        // space and \h becomes a non-breaking space.
        caption.text = text.replaceAll("\\{[^}]*\\}", "")
                .replace("\\N", "<br />")
                .replace("\\n", " ")
                .replace("\\h", "&nbsp;");
        return caption;
    }

    private static boolean isTrue(String value) {
        // Both -1 and 1 count as true; anything else, null included, is false.
        return "-1".equals(value) || "1".equals(value);
    }

    /**
     * Turns an ASS colour ("&H00BBGGRR", or a decimal number in SSA) into "#rrggbb".
     */
    private static String color(String value) {
        if (value == null) {
            return null;
        }
        try {
            long bgr;
            // Drops every "&", so "&H000000FF&" becomes "H000000FF". The digits are read as BGR,
            // and anything above the low three bytes is ignored. That example gives 0xFF in the
            // lowest byte and so "#ff0000"; decimal 255 gives the same.
            String v = value.replace("&", "");
            if (v.startsWith("H") || v.startsWith("h")) {
                bgr = Long.parseLong(v.substring(1), 16);
            } else {
                bgr = Long.parseLong(v);
            }
            return String.format(Locale.US, "#%02x%02x%02x", bgr & 0xff, (bgr >> 8) & 0xff, (bgr >> 16) & 0xff);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
