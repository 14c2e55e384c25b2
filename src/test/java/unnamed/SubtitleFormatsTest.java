/*
 * Feeds small in-memory files in SRT, WebVTT, STL, SCC, TTML and ASS through each format's
 * parseFile and checks the captions of the resulting TimedTextObject, which are mapped by start
 * time in milliseconds. read wraps a string as UTF-8 bytes under the name "test", and check looks
 * one caption up by its start and compares its end and text. Further tests cover
 * SubtitleParser.findCaption's half-open interval and the rejection of malformed input.
 */
package unnamed;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Reads a small inline file of each format and checks the captions' times and texts.
 */
public class SubtitleFormatsTest {

    private static TimedTextObject read(SubtitleFormat format, String content) throws Exception {
        return format.parseFile("test", new ByteArrayInputStream(content.getBytes("UTF-8")));
    }

    /**
     * Checks the caption keyed by its start time.
     */
    private static Caption check(TimedTextObject tto, int start, int end, String text) {
        // A start time with no caption gives null here, so the next line fails with a
        // NullPointerException rather than an assertion message.
        Caption c = tto.captions.get(start);
        assertEquals(start, c.start.getMilliseconds());
        assertEquals(end, c.end.getMilliseconds());
        assertEquals(text, c.text);
        return c;
    }

    @Test
    public void srt() throws Exception {
        // The input opens with a byte order mark and uses CRLF line ends, and the text after the
        // second time is ignored; 00:01:02,050 is 62 × 1000 + 50 = 62050 ms, and the two text
        // lines are joined with "<br />" while inline tags are kept.
        TimedTextObject tto = read(new SrtFormat(), "\uFEFF1\r\n00:00:01,000 --> 00:00:02,500\r\nHello\r\n\r\n"
                + "2\r\n00:01:02,050 --> 00:01:04,000 X1:10\r\n<i>Two</i>\r\nlines\r\n");
        assertEquals(2, tto.captions.size());
        assertEquals("1", check(tto, 1000, 2500, "Hello").id);
        check(tto, 62050, 64000, "<i>Two</i><br />lines");
    }

    @Test
    public void vtt() throws Exception {
        // Text after "WEBVTT", the header fields and NOTE blocks are skipped, and cue settings
        // after the times are ignored; the short form 00:01.000 is 1000 ms, the voice tag is
        // removed and <b> is kept.
        TimedTextObject tto = read(new VttFormat(), "WEBVTT - test\nKind: captions\n\n"
                + "NOTE a comment\n\n"
                + "00:01.000 --> 00:02.500 align:start line:90%\n<v Bob>Hi</v> <b>there</b>\n\n"
                + "intro\n01:00:00.000 --> 01:00:01.000\nOne\nTwo\n\n"
                + "00:01.000 --> 00:03.000\nSame start\n");
        assertEquals(3, tto.captions.size());
        check(tto, 1000, 2500, "Hi <b>there</b>");
        // Same start as the first cue: keyed 1 ms later.
        Caption same = tto.captions.get(1001);
        assertEquals(1000, same.start.getMilliseconds());
        assertEquals("Same start", same.text);
        // The line before the times becomes the caption id; 01:00:00.000 is 3600000 ms.
        assertEquals("intro", check(tto, 3600000, 3601000, "One<br />Two").id);
    }

    @Test
    public void stl() throws Exception {
        TimedTextObject tto = read(new StlFormat(), "//Font select\n$FontName = Arial\n$Italic = TRUE\n\n"
                + "00:00:01:12 , 00:00:03:00 , First|^Isecond^I line\n"
                + "00:00:04:00 , 00:00:05:24 , Commas, kept\n");
        assertEquals(2, tto.captions.size());
        Caption c = check(tto, 1480, 3000, "First<br />second line");
        assertEquals("Arial", c.style.font);
        assertTrue(c.style.italic);
        check(tto, 4000, 5960, "Commas, kept");
    }

    @Test
    public void scc() throws Exception {
        // Pop-on captions; each byte pair takes one frame (1001/30 ms), so the End Of Caption
        // (942f) at pair 14 of the 1 s line shows "HELLO / WORLD" at 1467 ms, and the second
        // caption (♪ is 9137) replaces it at 3334 ms until the erase (942c) at 5 s.
        TimedTextObject tto = read(new SccFormat(), "Scenarist_SCC V1.0\n\n"
                + "00:00:01;00\t9420 9420 94ae 94ae 9452 9452 c845 4c4c 4f80 94f2 94f2 574f 524c c480 942f 942f\n\n"
                + "00:00:03;00\t9420 9420 94ae 94ae 9470 9470 9137 9137 20c2 d945 942f 942f\n\n"
                + "00:00:05;00\t942c 942c\n");
        assertEquals(2, tto.captions.size());
        check(tto, 1467, 3334, "HELLO<br />WORLD");
        check(tto, 3334, 5000, "\u266A BYE");
    }

    @Test
    public void ttml() throws Exception {
        // Three time forms are used: clock times, begin plus dur (4 s + 1500 ms = 5500 ms), and
        // ticks at the declared tick rate of 10000000 per second, so 60000000t is 6000 ms.
        TimedTextObject tto = read(new XmlFormat(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<tt xmlns=\"http://www.w3.org/ns/ttml\" xmlns:tts=\"http://www.w3.org/ns/ttml#styling\"\n"
                + "    xmlns:ttp=\"http://www.w3.org/ns/ttml#parameter\" ttp:tickRate=\"10000000\">\n"
                + "  <head>\n"
                + "    <styling><style xml:id=\"s1\" tts:color=\"yellow\" tts:fontStyle=\"italic\"/></styling>\n"
                + "    <layout><region xml:id=\"bottom\" tts:origin=\"10% 80%\" tts:displayAlign=\"after\"/></layout>\n"
                + "  </head>\n"
                + "  <body region=\"bottom\"><div>\n"
                + "    <p begin=\"00:00:01.500\" end=\"00:00:03.000\" style=\"s1\">First\n      <br/> line &amp; <span>more</span></p>\n"
                + "    <p begin=\"4s\" dur=\"1500ms\">Second</p>\n"
                + "    <p begin=\"60000000t\" end=\"70000000t\">Ticks</p>\n"
                + "  </div></body>\n"
                + "</tt>\n");
        assertEquals(3, tto.captions.size());
        // The style comes from the id s1 and the layout from the region named on body; whitespace
        // around <br/> collapses, <span> is flattened, and &amp; stays escaped.
        Caption c = check(tto, 1500, 3000, "First<br />line &amp; more");
        assertEquals("yellow", c.style.color);
        assertTrue(c.style.italic);
        assertEquals("bottom", c.layout.verticalAlign);
        assertEquals("10% 80%", c.layout.origin);
        check(tto, 4000, 5500, "Second");
        check(tto, 6000, 7000, "Ticks");
    }

    @Test
    public void ass() throws Exception {
        // The Comment line is skipped, and Text is the last field, so its comma stays; times are
        // in hundredths, so 0:00:02.50 is 2500 ms and 1:00:00.05 is 3600050 ms.
        TimedTextObject tto = read(new AssFormat(), "[Script Info]\nTitle: Test\nScriptType: v4.00+\n\n"
                + "[V4+ Styles]\n"
                + "Format: Name, Fontname, Fontsize, PrimaryColour, Bold, Italic, Alignment\n"
                + "Style: Top,Arial,20,&H0000FFFF,-1,0,8\n\n"
                + "[Events]\n"
                + "Format: Layer, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text\n"
                + "Comment: 0,0:00:00.00,0:00:09.00,Top,,0,0,0,,not shown\n"
                + "Dialogue: 0,0:00:02.50,0:00:04.00,Top,,0,0,0,,{\\i1}One, two{\\i0}\\Nthree\n"
                + "Dialogue: 0,1:00:00.05,1:00:01.00,Missing,,0,0,0,,Plain\n");
        assertEquals(2, tto.captions.size());
        Caption c = check(tto, 2500, 4000, "One, two<br />three");
        assertEquals("Arial", c.style.font);
        // PrimaryColour is read as &HAABBGGRR, so 0000FFFF gives red ff, green ff and blue 00;
        // Bold -1 is true, and Alignment 8 is top.
        assertEquals("#ffff00", c.style.color);
        assertTrue(c.style.bold);
        assertEquals("top", c.layout.verticalAlign);
        // A line naming a style that is not defined ("Missing") gets no style at all.
        assertNull(check(tto, 3600050, 3601000, "Plain").style);
    }

    @Test
    public void findCaptionIncludesStartAndExcludesEnd() {
        TreeMap<Integer, Caption> captions = new TreeMap<>();
        Caption first = new Caption();
        first.start = new CaptionTime(1000);
        first.end = new CaptionTime(2000);
        captions.put(1000, first);
        Caption second = new Caption();
        second.start = new CaptionTime(3000);
        second.end = new CaptionTime(4000);
        captions.put(3000, second);
        // A caption covers [start, end): 1000 and 1999 find the first, 2000 and 2500 find none,
        // and a time before every start gives null.
        assertNull(SubtitleParser.findCaption(captions, 999));
        assertSame(first, SubtitleParser.findCaption(captions, 1000));
        assertSame(first, SubtitleParser.findCaption(captions, 1999));
        assertNull(SubtitleParser.findCaption(captions, 2000));
        assertNull(SubtitleParser.findCaption(captions, 2500));
        assertSame(second, SubtitleParser.findCaption(captions, 3000));
        assertNull(SubtitleParser.findCaption(captions, 4000));
    }

    @Test
    public void brokenFileIsRejected() throws Exception {
        File file = File.createTempFile("broken", ".srt");
        try {
            FileOutputStream out = new FileOutputStream(file);
            out.write("1\n00:00:aa,000 --> 00:00:02,000\nText\n".getBytes("UTF-8"));
            out.close();
            // SubtitleParser.parse takes a path and returns null for the unreadable time "aa"
            // instead of throwing.
            assertNull(SubtitleParser.parse(file.getPath()));
        } finally {
            file.delete();
        }
        try {
            // WebVTT without its WEBVTT header line makes parseFile throw SubtitleException.
            read(new VttFormat(), "00:01.000 --> 00:02.000\nNo header\n");
            fail("WebVTT without a header was read");
        } catch (SubtitleException expected) {
            // expected
        }
    }
}
