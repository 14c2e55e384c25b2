/*
 * Turns an RSS stream into Entry objects with Android's pull parser. parse and parseChannelTitle
 * both open the stream with namespace processing off and close it when done, even on error. parse
 * walks each channel and reads each item, while parseChannelTitle stops at the first channel
 * title. readItem collects the known child elements of an item into one Entry, handing
 * attribute-only elements, descriptions and unknown subtrees to small helpers. The element readers
 * start on their element's start tag and leave the parser on its matching end tag, which the
 * caller's loop relies on to move to the next sibling.
 */
package unnamed;

import android.text.TextUtils;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pis.android.rss.rsschanel.entry.Entry;
import pis.android.rss.rsschanel.entry.SubTitle;

public class RssParser {
    /**
     * A null namespace makes require match on name alone, which fits with namespace processing
     * off.
     */
    private static final String namespace = null;


    /**
     * For an empty element, readText returns an empty string and the parser is already on the end
     * tag, so the second require still passes.
     */
    private String readTextTag(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, tag);
        String text = readText(parser);
        parser.require(XmlPullParser.END_TAG, namespace, tag);
        return text;
    }


    /**
     * Each item gets the channel title as it stands when that item is read, so items before the
     * channel's title get a null name. With two channels, the second title replaces the first for
     * later items.
     */
    private List<Entry> readEntries(XmlPullParser parser) throws IOException, XmlPullParserException {
        List<Entry> entries = new ArrayList();
        String channelTitle = null;
        parser.require(XmlPullParser.START_TAG, namespace, "rss");
        // Top-level elements other than channel are skipped whole; the loop ends at the closing
        // rss tag.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (parser.getName().equals("channel")) {
                String name;
                while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }
                    name = parser.getName();
                    if(name.equals("title")){
                        channelTitle = readTextTag(parser, "title");
                    }else{
                        if (name.equals("item")) {
                            Entry entry = readItem(parser);
                            if(entry != null) {
                                entry.setRssName(channelTitle);
                                entries.add(entry);
                            }
                        }else {
                            skip(parser);
                        }
                    }
                }
            }else{
                skip(parser);
            }
        }
        return entries;
    }

    private Entry readItem(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "item");
        String title = null;
        String source = null;
        String descImage = null;
        String descContent = null;
        String bookmark = null;
        String link = null;
        String enclosureUrl = null;
        String enclosureType = null;
        String thumbnail = null;
        // Castable defaults to empty rather than null, and only an accepted enclosure replaces it.
        String castable = "";
        String mediaTitle = null;
        String videoTitle = null;
        ArrayList<SubTitle> subTitles = new ArrayList<>();
        // ua's end tag does not end the item, as ua's children are read as the item's own.
        while (parser.next() != XmlPullParser.END_TAG || parser.getName().equals("ua")) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("title")) {
                title = readTextTag(parser, "title");
            } else if (name.equals("source")) {
                source = readTextTag(parser, "source");
            } else if (name.equals("bookmark")) {
                bookmark = readTextTag(parser, "bookmark");
            } else if (name.equals("enclosure")) {
                String[] enclosurePair = readEnclosure(parser);
                // Index 0 stays null when readEnclosure rejects the tag, and the enclosure is then
                // left out.
                if(!TextUtils.isEmpty(enclosurePair[0])){
                    enclosureUrl = enclosurePair[0];
                    enclosureType = enclosurePair[1];
                    castable = enclosurePair[2];
                    videoTitle = enclosurePair[3];
                }
            } else if (name.equals("description")) {
                // Which reader runs depends on order: a description after an accepted enclosure is
                // searched for an image, while one before it, or in an item with none, is kept as
                // text.
                if(enclosureUrl != null){
                    descImage = readDescriptionImage(parser);
                }else{
                    descContent = readTextTag(parser, "description");
                }
            }else if (name.equals("ua")) {
                // Continues without consuming the element, so the loop steps into ua's children.
                continue;
            }else if (name.equals("link")) {
                link = readTextTag(parser, "link");
            }else if (name.equals("media:thumbnail")) {
                thumbnail = readThumbnail(parser);
            }else if (name.equals("media:subTitle")) {
                SubTitle subTitle = readSubTitle(parser);
                if(subTitle != null){
                    subTitles.add(subTitle);
                }
            }else if (name.equals("media:title")) {
                mediaTitle = readTextTag(parser, "media:title");
            } else {
                // Unknown elements are consumed with all their children, so their titles or links
                // never reach the item's fields.
                skip(parser);
            }
        }
        // The entry is built even with no title or enclosure; missing fields stay null, and
        // subTitles may be empty.
        Entry entry = new Entry(title, source, bookmark, enclosureUrl, enclosureType, descImage);
        entry.setLink(link);
        entry.setMediaThumnail(thumbnail);
        entry.setDescrptionContent(descContent);
        entry.setSubTitles(subTitles);
        entry.setCastable(castable);
        entry.setVideoTitle(videoTitle);
        entry.setMediaTitle(mediaTitle);
        return entry;
    }

    // Returns URL, type, castable flag and title of the enclosure
    private String[] readEnclosure(XmlPullParser parser) throws IOException, XmlPullParserException {
        String[] enclosurePair = new String[4];
        parser.require(XmlPullParser.START_TAG, namespace, "enclosure");
        String tag = parser.getName();
        String enclosureUrl = parser.getAttributeValue(null, "url");
        String enclosureType = parser.getAttributeValue(null, "type");
        String castable = parser.getAttributeValue(null,"castable");
        String videoTitle = parser.getAttributeValue(null,"title");
        // A missing castable attribute becomes an empty string, while a missing title stays null.
        castable = (castable != null)? castable: "";

        // Both url and type must be non-empty; otherwise all four slots stay null and the caller
        // keeps any earlier enclosure.
        if (tag.equals("enclosure") && !TextUtils.isEmpty(enclosureType) && !TextUtils.isEmpty(enclosureUrl)) {
            enclosurePair[0] = enclosureUrl;
            enclosurePair[1] = enclosureType;
            enclosurePair[2] = castable;
            enclosurePair[3] = videoTitle;
        }
        // Advances to the end tag whether the enclosure is accepted or rejected.
        parser.nextTag();
        parser.require(XmlPullParser.END_TAG, namespace, "enclosure");
        return enclosurePair;
    }

    // Extracts the first image source from the description's HTML.
    private String readDescriptionImage(XmlPullParser parser) throws IOException, XmlPullParserException {
        String imgUrl = "";
        parser.require(XmlPullParser.START_TAG, namespace, "description");
        // Returns an empty string, not null, when the description has no text or no img tag.
        if (parser.next() == XmlPullParser.TEXT) {
            String description = parser.getText();
            if (!TextUtils.isEmpty(description)) {
                // Takes the first img tag's src quoted in single or double quotes; for an img with
                // class a and src 'b.png', the captured group is b.png.
                Pattern p = Pattern.compile("<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>");
                Matcher m = p.matcher(description);
                if (m.find()) {
                    imgUrl = m.group(1);
                }
                parser.nextTag();
            }
        }
        parser.require(XmlPullParser.END_TAG, namespace, "description");
        return imgUrl;
    }

    private String readThumbnail(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "media:thumbnail");
        String imgUrl = parser.getAttributeValue(null, "url");
        // nextTag expects the element to be empty or hold only whitespace, landing on its end tag.
        parser.nextTag();
        return imgUrl;
    }

    // Extracts the text value of the current tag.
    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    /**
     * Counts nesting so a whole subtree is consumed: for an element a holding an empty element b,
     * starting on a, depth goes 1, 2, 1, 0 and stops on a's end tag.
     */
    private void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    private SubTitle readSubTitle(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, namespace, "media:subTitle");
        String castable = parser.getAttributeValue(null, "castable");
        String href = parser.getAttributeValue(null, "href");
        String lang = parser.getAttributeValue(null, "lang");
        String type = parser.getAttributeValue(null, "type");
        // Attributes are passed as read, so any missing one reaches SubTitle as null.
        SubTitle subTitle = new SubTitle(type, href, castable, lang);
        parser.nextTag();
        return subTitle;
    }

    public List<Entry> parse(InputStream in) throws IOException, XmlPullParserException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            // With namespace processing off, prefixed names such as media:title are reported
            // whole, which the name checks in readItem depend on.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect it from the stream.
            parser.setInput(in, null);
            // Moves to the root start tag, which readEntries then requires to be rss.
            parser.nextTag();
            return readEntries(parser);
        } finally {
            in.close();
        }
    }

    public String parseChannelTitle(InputStream in) throws IOException, XmlPullParserException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            parser.nextTag();

            parser.require(XmlPullParser.START_TAG, namespace, "rss");
            String channelTitle = null;
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                if (parser.getName().equals("channel")) {
                    String name;
                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() != XmlPullParser.START_TAG) {
                            continue;
                        }
                        name = parser.getName();
                        // Returns the first channel title met, skipping any items before it; null
                        // is returned when none is found.
                        if(name.equals("title")){
                            channelTitle = readTextTag(parser, "title");
                            return channelTitle;
                        }else{
                            skip(parser);
                        }
                    }
                }else{
                    skip(parser);
                }
            }
            return  null;
        } finally {
            in.close();
        }
    }
}
