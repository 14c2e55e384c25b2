/*
 * Parses a TTML document into a TimedTextObject in three passes over one DOM tree. The root's
 * frame and tick rates are worked out first, because every time conversion below depends on them.
 * Then each element named style or region that has an id is read into the object's maps. Last,
 * each p with an end or dur becomes a caption whose style and region are looked up in those maps.
 * The attr, inherited, number and appendText helpers keep no state and serve all three passes.
 */
package unnamed;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Reads TTML / DFXP (.xml): styles and regions from &lt;head&gt;, and one caption per timed
 * &lt;p&gt; (begin, and end or dur; a begin on an enclosing div or body is added). Attributes are
 * matched by local name, so the old DFXP namespaces work too. &lt;br/&gt; breaks the line, other
 * markup inside the paragraph keeps only its text.
 */
public class XmlFormat implements SubtitleFormat {

    @Override
    public TimedTextObject parseFile(String fileName, InputStream is) throws IOException, SubtitleException {
        Document doc;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness gives elements and attributes a local name, which the root
            // check, getElementsByTagNameNS and attr all match on.
            factory.setNamespaceAware(true);
            doc = factory.newDocumentBuilder().parse(is);
        } catch (ParserConfigurationException | SAXException e) {
            throw new SubtitleException("Invalid XML in " + fileName + ": " + e.getMessage());
        } finally {
            // The stream is closed whether parsing succeeds or fails; an IOException from parse
            // passes through unwrapped, while parser and SAX errors become SubtitleException.
            is.close();
        }
        Element root = doc.getDocumentElement();
        // Only the local name is checked, so a tt root in any namespace, or in none, is accepted.
        if (!"tt".equals(root.getLocalName())) {
            throw new SubtitleException("No <tt> root element in " + fileName);
        }
        // A frameRate that is missing or not a number falls back to 30.
        double frameRate = number(attr(root, "frameRate"), 30);
        String multiplier = attr(root, "frameRateMultiplier");
        if (multiplier != null) {
            String[] ratio = multiplier.trim().split("\\s+");
            if (ratio.length == 2) {
                // The multiplier is applied only when it has exactly two tokens; for example
                // frameRate 30 with "1000 1001" gives 30 * 1000 / 1001, about 29.97.
                frameRate = frameRate * number(ratio[0], 1) / number(ratio[1], 1);
            }
        }
        // Without a tickRate, ticks use the effective frame rate if the root declares a frameRate
        // attribute and 1 otherwise; for example frameRate="25" alone gives a tickRate of 25.
        double tickRate = number(attr(root, "tickRate"), attr(root, "frameRate") != null ? frameRate : 1);

        TimedTextObject tto = new TimedTextObject();
        // Matches style elements anywhere in the document; those without an id are skipped, and a
        // later one with the same id replaces the earlier entry.
        NodeList styles = doc.getElementsByTagNameNS("*", "style");
        for (int i = 0; i < styles.getLength(); i++) {
            Element e = (Element) styles.item(i);
            String id = attr(e, "id");
            if (id != null) {
                CaptionStyle style = new CaptionStyle(id);
                style.font = attr(e, "fontFamily");
                style.fontSize = attr(e, "fontSize");
                style.color = attr(e, "color");
                style.backgroundColor = attr(e, "backgroundColor");
                // Only the exact values bold, italic and underline turn these flags on; any other
                // value, or none, leaves them false.
                style.bold = "bold".equals(attr(e, "fontWeight"));
                style.italic = "italic".equals(attr(e, "fontStyle"));
                style.underline = "underline".equals(attr(e, "textDecoration"));
                tto.styles.put(id, style);
            }
        }
        NodeList regions = doc.getElementsByTagNameNS("*", "region");
        for (int i = 0; i < regions.getLength(); i++) {
            Element e = (Element) regions.item(i);
            String id = attr(e, "id");
            if (id != null) {
                CaptionRegion region = new CaptionRegion(id);
                region.origin = attr(e, "origin");
                region.extent = attr(e, "extent");
                String display = attr(e, "displayAlign");
                // TTML defaults: displayAlign "before" (top), textAlign "start" (left).
                region.verticalAlign = "after".equals(display) ? "bottom" : "center".equals(display) ? "center" : "top";
                String text = attr(e, "textAlign");
                // center stays center, right and end both map to right, and every other value, or
                // none, maps to left.
                region.horizontalAlign = "center".equals(text) ? "center"
                        : "right".equals(text) || "end".equals(text) ? "right" : "left";
                tto.regions.put(id, region);
            }
        }

        NodeList paragraphs = doc.getElementsByTagNameNS("*", "p");
        for (int i = 0; i < paragraphs.getLength(); i++) {
            Element p = (Element) paragraphs.item(i);
            String begin = attr(p, "begin");
            String end = attr(p, "end");
            String dur = attr(p, "dur");
            // A p with neither end nor dur has no way to end, so it is skipped even when it has a
            // begin.
            if (end == null && dur == null) {
                continue;
            }
            int offset = 0;
            // Adds up the begin of every enclosing element, not just the nearest: a p inside a div
            // with begin 10s inside a body with begin 2s gets an offset of 12000 ms.
            for (Node n = p.getParentNode(); n instanceof Element; n = n.getParentNode()) {
                String parentBegin = attr((Element) n, "begin");
                if (parentBegin != null) {
                    offset += CaptionTime.fromTtml(parentBegin, frameRate, tickRate).getMilliseconds();
                }
            }
            // A p without a begin starts at the offset; with begin 1s and an offset of 12000 it
            // starts at 13000 ms.
            int start = offset + (begin == null ? 0 : CaptionTime.fromTtml(begin, frameRate, tickRate).getMilliseconds());
            Caption caption = new Caption();
            caption.start = new CaptionTime(start);
            // An end is measured from the parent offset while a dur is measured from the caption's
            // own start, and end wins when both are present; with offset 12000 and begin 1s, both
            // end 3s and dur 2s give 15000 ms.
            caption.end = new CaptionTime(end != null
                    ? offset + CaptionTime.fromTtml(end, frameRate, tickRate).getMilliseconds()
                    : start + CaptionTime.fromTtml(dur, frameRate, tickRate).getMilliseconds());
            String id = attr(p, "id");
            // A missing id becomes the empty string, never null.
            caption.id = id == null ? "" : id;
            // An unknown or absent style or region id yields a null style or layout, because only
            // elements with an id were stored.
            caption.style = tto.styles.get(inherited(p, "style"));
            caption.layout = tto.regions.get(inherited(p, "region"));
            StringBuilder sb = new StringBuilder();
            appendText(p, sb);
            // Whitespace runs, newlines included, collapse to one space, then a single space on
            // either side of a break is dropped; "a \n <br/> b" becomes "a<br />b".
            caption.text = sb.toString().replaceAll("\\s+", " ").replaceAll(" ?<br /> ?", "<br />").trim();
            tto.addCaption(caption);
        }
        return tto;
    }

    /**
     * An attribute by local name whatever its namespace, or null.
     */
    private static String attr(Element e, String name) {
        NamedNodeMap attributes = e.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node a = attributes.item(i);
            // Falls back to the node name for attributes that carry no local name.
            String local = a.getLocalName() != null ? a.getLocalName() : a.getNodeName();
            if (name.equals(local)) {
                // Returns the first match in the attribute map, so an xml:id or a tts:color counts
                // for "id" or "color".
                return a.getNodeValue();
            }
        }
        return null;
    }

    /**
     * The first id of the attribute on the element or its nearest ancestor that has it.
     */
    private static String inherited(Element e, String name) {
        for (Node n = e; n instanceof Element; n = n.getParentNode()) {
            String value = attr((Element) n, name);
            // A blank value is passed over and the search keeps going up the tree.
            if (value != null && !value.trim().isEmpty()) {
                // Only the first of several space-separated ids is used: style="s1 s2" yields s1.
                return value.trim().split("\\s+")[0];
            }
        }
        return null;
    }

    private static double number(String value, double fallback) {
        try {
            // Null input or text that Double cannot parse both give the fallback; surrounding
            // spaces are trimmed first.
            return value == null ? fallback : Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Appends the text under the node HTML-escaped, with "&lt;br /&gt;" for each &lt;br/&gt;.
     */
    private static void appendText(Node node, StringBuilder sb) {
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                // The ampersand is escaped first so the entities added after it are not escaped a
                // second time; "a<b" becomes "a&lt;b".
                sb.append(child.getNodeValue().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
            } else if (child.getNodeType() == Node.ELEMENT_NODE) {
                if ("br".equals(child.getLocalName())) {
                    // Emitted raw so the break regex in parseFile finds it; a literal "<br />"
                    // inside the text has already been escaped and is left alone.
                    sb.append("<br />");
                } else {
                    // Any other element contributes only its text, recursively; comments and
                    // processing instructions add nothing.
                    appendText(child, sb);
                }
            }
        }
    }
}
