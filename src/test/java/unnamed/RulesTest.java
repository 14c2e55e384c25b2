/*
 * Checks, under Robolectric, rules that other classes rely on: what RssParser takes from each RSS
 * item, that bookmarks are keyed by film URL or else by link in both the content provider and
 * EntryCache, and that the provider tells list URIs from id URIs and rejects other paths. Every
 * test works through the application's ContentResolver, and setUp clears the EntryCache singleton
 * first so that entries cached by one test cannot show up in another.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import pis.android.rss.rsschanel.database.BookmarkTable;
import pis.android.rss.rsschanel.database.ChannelTable;
import pis.android.rss.rsschanel.entry.Entry;
import pis.android.rss.rsschanel.entry.SubTitle;

/** The rules the channel, feed and favourite jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Before
    public void setUp() {
        EntryCache.INSTANCE = null;
    }

    private static ByteArrayInputStream xml(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }

    private String column(Uri uri, String col) {
        Cursor c = resolver.query(uri, new String[]{col}, null, null, col);
        String s = "";
        while (c.moveToNext()) {
            s += (s.isEmpty() ? "" : "|") + c.getString(0);
        }
        c.close();
        return s;
    }

    @Test
    public void rssParserReadsItemsByItsRules() throws Exception {
        // Item A has every field, an image inside its description, an unknown nested element and
        // two subtitles; B has its description before its enclosure; C has an enclosure without
        // url and a ua element; D has only a title.
        String feed = "<?xml version='1.0' encoding='UTF-8'?><rss><channel><link>http://c</link><title>Chan</title>"
                + "<item><title>A</title><link>http://l/a</link><source>S</source><bookmark>b</bookmark>"
                + "<enclosure url='http://v/a.mp4' type='video/mp4' castable='true' title='VT'/>"
                + "<description>&lt;p>x&lt;img class='i' src='http://i/a.jpg'>&lt;/p></description>"
                + "<media:thumbnail url='http://t/a.jpg'/><media:title>MT</media:title><other><x>y</x></other>"
                + "<media:subTitle href='http://s/en.srt' lang='en' type='srt' castable='true'/>"
                + "<media:subTitle href='http://s/fr.vtt' lang='fr' type='vtt'/></item>"
                + "<item><title>B</title><description>Plain</description>"
                + "<enclosure url='http://v/b.m3u8' type='application/x-mpegurl'/></item>"
                + "<item><title>C</title><enclosure type='video/mp4'/><ua>u</ua><link>http://l/c</link></item>"
                + "<item><title>D</title></item></channel></rss>";
        List<Entry> entries = new RssParser().parse(xml(feed));
        // No item is dropped, not even D with just a title.
        assertEquals(4, entries.size());
        // an enclosure without url is left out, and ua's end tag does not end its item
        Entry c = entries.get(2);
        assertEquals("C||http://l/c|D", c.getTitle() + "|" + c.getFilmUrl() + "|" + c.getLink() + "|"
                + entries.get(3).getTitle());
        Entry a = entries.get(0);
        // When an image is found in the description, its src becomes the thumbnail URL and the
        // description content is null; every entry's rss name is the channel title.
        assertEquals("A|http://l/a|S|b|http://v/a.mp4|video/mp4|true|VT|http://i/a.jpg|null|http://t/a.jpg|MT|Chan",
                a.getTitle() + "|" + a.getLink() + "|" + a.getSource() + "|" + a.getBookmark() + "|"
                        + a.getFilmUrl() + "|" + a.getType() + "|" + a.getCastable() + "|" + a.getVideoTitle() + "|"
                        + a.getThumbnailUrl() + "|" + a.getDescrptionContent() + "|" + a.getMediaThumnail() + "|"
                        + a.getMediaTitle() + "|" + a.getRssName());
        String subs = "";
        for (SubTitle s : a.getSubTitles()) {
            subs += s.getLinkSub() + " " + s.getLang() + " " + s.getType() + " " + s.getCastable() + ";";
        }
        // A subtitle without a castable attribute reads as null.
        assertEquals("http://s/en.srt en srt true;http://s/fr.vtt fr vtt null;", subs);
        // a description before the enclosure is kept as text, not searched for an image
        Entry b = entries.get(1);
        // An enclosure without castable gives an empty string here, unlike a subtitle's null, and
        // no thumbnail gives "" too.
        assertEquals("Plain||http://v/b.m3u8|application/x-mpegurl||Chan", b.getDescrptionContent() + "|"
                + b.getThumbnailUrl() + "|" + b.getFilmUrl() + "|" + b.getType() + "|" + b.getCastable() + "|" + b.getRssName());

        // The channel title is read from a fresh stream, because the first parse consumed the
        // other one.
        assertEquals("Chan", new RssParser().parseChannelTitle(xml(feed)));
    }

    @Test
    public void bookmarksAreKeyedByFilmUrlElseLinkInStoreAndCache() {
        // The film's key is its film URL; the page has no film URL, so its key falls back to its
        // link.
        Entry film = new Entry("Film", "", "", "http://v/f.mp4", "video/mp4", "");
        film.setLink("http://l/f");
        Entry page = new Entry("Page", "", "", null, "text/html", "");
        page.setLink("http://l/p");
        RssHelper.insertEntry(RuntimeEnvironment.getApplication(), film);
        RssHelper.insertEntry(RuntimeEnvironment.getApplication(), page);
        assertEquals("http://l/p|http://v/f.mp4", column(BookmarkTable.BOOKMARKS_URI, "entry_link"));
        // The cache holds the inserted object itself, which is why assertSame is used.
        assertSame(film, EntryCache.getInstance().getEntry("http://v/f.mp4"));
        assertSame(page, EntryCache.getInstance().getEntry("http://l/p"));

        RssHelper.deleteEntry(RuntimeEnvironment.getApplication(), film);
        RssHelper.deleteEntry(RuntimeEnvironment.getApplication(), page);
        assertEquals("", column(BookmarkTable.BOOKMARKS_URI, "entry_link"));
        assertNull(EntryCache.getInstance().getEntry("http://v/f.mp4"));
        assertNull(EntryCache.getInstance().getEntry("http://l/p"));
    }

    @Test
    public void providerTellsListFromIdUrisAndRefusesUnknownOnes() {
        ContentValues v = new ContentValues();
        v.put("namerss", "Mine");
        v.put("linkrss", "http://m");
        // A one-element array lets the anonymous observer set a flag the test can read.
        final boolean[] changed = {false};
        // Descendants are included, so changes reported on id URIs under the channels URI count as
        // well.
        resolver.registerContentObserver(ChannelTable.CHANNELS_URI, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changed[0] = true;
            }
        });
        resolver.insert(ChannelTable.CHANNELS_URI, v);
        assertTrue(changed[0]);
        // The store already holds a channel named "Sample RSS Channel"; sorted by name, "Mine"
        // comes first.
        assertEquals("Mine|Sample RSS Channel", column(ChannelTable.CHANNELS_URI, "namerss"));
        Cursor c = resolver.query(ChannelTable.CHANNELS_URI, new String[]{"_id"}, "namerss='Mine'", null, null);
        c.moveToFirst();
        // The id URI is the list URI with the new row's _id appended.
        Uri mine = Uri.withAppendedPath(ChannelTable.CHANNELS_URI, c.getString(0));
        c.close();
        assertEquals("Mine", column(mine, "namerss"));
        v.put("namerss", "Renamed");
        // Update and delete on an id URI each report exactly the one row they touched.
        assertEquals(1, resolver.update(mine, v, null, null));
        assertEquals("Renamed|Sample RSS Channel", column(ChannelTable.CHANNELS_URI, "namerss"));
        assertEquals(1, resolver.delete(mine, null, null));
        assertEquals("Sample RSS Channel", column(ChannelTable.CHANNELS_URI, "namerss"));

        // List URIs give a dir type and id URIs give an item type; ".../bookmarks/3" is an item
        // URI whether or not a row 3 exists.
        assertEquals("vnd.android.cursor.dir/channels", resolver.getType(ChannelTable.CHANNELS_URI));
        assertEquals("vnd.android.cursor.item/channel", resolver.getType(mine));
        assertEquals("vnd.android.cursor.dir/bookmarks", resolver.getType(BookmarkTable.BOOKMARKS_URI));
        assertEquals("vnd.android.cursor.item/bookmark",
                resolver.getType(Uri.withAppendedPath(BookmarkTable.BOOKMARKS_URI, "3")));
        // A path that neither table handles makes query and delete throw rather than return empty.
        Uri unknown = Uri.parse("content://pis.android.rss.rsschanel/other");
        assertThrows(IllegalArgumentException.class, () -> resolver.query(unknown, null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.delete(unknown, null, null));
    }
}
