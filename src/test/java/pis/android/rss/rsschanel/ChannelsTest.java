/*
 * Robolectric tests that drive HomeActivity as a user would, against a local TestWebServer that
 * serves two RSS feeds and an HTML page. Lists are read through the top fragment of a page's child
 * stack, and expect polls until the joined row texts match, so work that finishes in the
 * background has time to appear. Each test builds its own activity; setUp clears the static
 * EntryCache instance and registers the served paths, and tearDown stops the servers and clears
 * the proxy properties that one test sets.
 */
package pis.android.rss.rsschanel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.rssvideochannel.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import pis.android.rss.rsschanel.database.BookmarkTable;
import pis.android.rss.rsschanel.database.ChannelTable;
import pis.android.rss.rsschanel.function.home.HomeActivity;
import pis.android.rss.rsschanel.ui.NoEncloserActivity;
import pis.android.rss.rsschanel.ui.ReadLinkActivity;
import server.StandInServer;
import unnamed.ChannelTabFragment;
import unnamed.EntryCache;
import unnamed.FavoritesPage;

/** Jobs 2-4 as a user runs them from HomeActivity: channels, a channel's feed, favourites. */
@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {
    /**
     * The entry names of chan.xml in feed order, joined by "|", as the channel's feed list shows
     * them.
     */
    private static final String FEED = "Café Clip|Nested|Page|Article";
    private TestWebServer web;
    private StandInServer standIn;
    private HomeActivity home;
    private Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Clears the shared static instance so feed state from an earlier test does not carry
        // over.
        EntryCache.INSTANCE = null;
        web = new TestWebServer();
        // chan.xml holds four kinds of item: a video enclosure, an enclosure that is itself a
        // feed, a page enclosure, and an article with no enclosure whose description has escaped
        // bold markup and a link.
        web.serve("/chan.xml", "application/rss+xml", "<rss><channel><title>Local Feed</title>"
                + item("Café Clip", "/v.mp4", "video/mp4") + item("Nested", "/inner.xml", "application/rss+xml")
                + item("Page", "/page.html", "web/content") + "<item><title>Article</title><description>Some"
                + " &lt;b>text&lt;/b></description><link>" + web.url("/article.html") + "</link></item></channel></rss>");
        web.serve("/inner.xml", "application/rss+xml",
                "<rss><channel><title>Inner</title>" + item("Inner Item", "/i.mp4", "video/mp4") + "</channel></rss>");
        // The page has a video tag with a title, which the crawl test expects to show up as an
        // entry named Movie.
        web.serve("/page.html", "text/html", "<html><video src='movie.mp4' title='Movie'></video></html>");
    }

    @After
    public void tearDown() {
        web.stop();
        if (standIn != null) {
            standIn.stop();
        }
        // These proxy properties are set by the feed test; clearing them keeps later tests from
        // routing requests through a stopped server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private String item(String title, String path, String type) {
        // Every item also gets a media:thumbnail at its enclosure path plus ".jpg", which the feed
        // test checks on the row's thumbnail tag.
        return "<item><title>" + title + "</title><enclosure url='" + web.url(path) + "' type='" + type
                + "'/><media:thumbnail url='" + web.url(path + ".jpg") + "'/></item>";
    }

    private void start() {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    private void menu(int id) {
        home.onOptionsItemSelected(((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(id));
    }

    /** The list of the fragment on top of a page's stack. */
    private ListView top(Class<? extends Fragment> page) {
        // Uses the first fragment of the given class; the last fragment in its child manager is
        // the top of that page's stack. Returns null when no such page exists.
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(f)) {
                List<Fragment> stack = f.getChildFragmentManager().getFragments();
                return (ListView) stack.get(stack.size() - 1).getView().findViewById(android.R.id.list);
            }
        }
        return null;
    }

    private View row(Class<? extends Fragment> page, int i) {
        ListView list = top(page);
        return list.getAdapter().getView(i, null, list);
    }

    private String names(Class<? extends Fragment> page, int textId) {
        String s = "";
        // Calls top again for each row, so the list is read fresh on every pass; an empty list
        // gives "".
        for (int i = 0; i < top(page).getAdapter().getCount(); i++) {
            s += (i > 0 ? "|" : "") + ((TextView) row(page, i).findViewById(textId)).getText();
        }
        return s;
    }

    private void expect(String expected, Class<? extends Fragment> page, int textId) throws Exception {
        // Polls until the names match; if waitFor gives up with an AssertionError, the
        // assertEquals that follows reports the expected and actual text.
        try {
            TestWebServer.waitFor(() -> expected.equals(names(page, textId)));
        } catch (AssertionError e) {
            assertEquals(expected, names(page, textId));
        }
    }

    private AlertDialog dialog(String name, String link) {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // A null name leaves the name field as the dialog filled it, so only the link is typed.
        if (name != null) {
            ((EditText) d.findViewById(R.id.name_rss)).setText(name);
        }
        ((EditText) d.findViewById(R.id.link_rss)).setText(link);
        // Clicking add submits the dialog; the tests then check the toast or the list for the
        // outcome.
        d.findViewById(R.id.add).performClick();
        return d;
    }

    private int count(android.net.Uri uri) {
        Cursor c = ctx.getContentResolver().query(uri, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void channelsAreAddedEditedSearchedAndDeleted() throws Exception {
        start();
        Class<ChannelTabFragment> page = ChannelTabFragment.class;
        menu(R.id.menu_item_add);
        // An empty link is refused with a toast before anything is fetched.
        dialog(null, "");
        assertEquals(ctx.getString(R.string.toast_link_rss_null), ShadowToast.getTextOfLatestToast());
        // a link that cannot be fetched saves nothing and tells the user
        dialog(null, web.url("/missing.xml"));
        TestWebServer.waitFor(() -> ctx.getString(R.string.cannot_load_rss).equals(ShadowToast.getTextOfLatestToast()));
        // Only the seeded sample channel remains, so the failed fetch stored nothing.
        assertEquals(1, count(ChannelTable.CHANNELS_URI));
        menu(R.id.menu_item_add);
        dialog(null, web.url("/chan.xml"));
        // The new channel takes the feed's own title and is listed before the sample.
        expect("Local Feed|Sample RSS Channel", page, R.id.channel_name);

        menu(R.id.menu_item_edit);
        View edit = row(page, 0).findViewById(R.id.edit_iv);
        assertEquals(View.VISIBLE, edit.getVisibility());
        // In edit mode each row shows an edit icon; clicking it opens the same dialog, in which
        // the name is changed here.
        edit.performClick();
        dialog("My Feed", web.url("/chan.xml"));
        expect("My Feed|Sample RSS Channel", page, R.id.channel_name);
        home.findViewById(android.support.v7.appcompat.R.id.action_mode_close_button).performClick();
        // Closing the action mode leaves edit mode, and the edit icon is gone again.
        assertEquals(View.GONE, row(page, 0).findViewById(R.id.edit_iv).getVisibility());

        // The search ignores case: "sample" matches "Sample RSS Channel". Clearing the query
        // restores both rows.
        home.onQueryTextChange("sample");
        expect("Sample RSS Channel", page, R.id.channel_name);
        home.onQueryTextChange("");
        expect("My Feed|Sample RSS Channel", page, R.id.channel_name);

        row(page, 1).findViewById(R.id.menu_button).performClick();
        // The row's popup menu is the last view added to the window manager, so its list is
        // searched for in that window.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(home.getWindowManager())).getViews();
        ListView popup = findList(windows.get(windows.size() - 1));
        // Picking the second popup item on the sample channel removes it, as the single row left
        // shows.
        popup.performItemClick(null, 1, 0);
        expect("My Feed", page, R.id.channel_name);
    }

    private void insertChannel() {
        ContentValues v = new ContentValues();
        v.put("namerss", "Local Feed");
        v.put("displaynamerss", "Local Feed");
        v.put("linkrss", web.url("/chan.xml"));
        ctx.getContentResolver().insert(ChannelTable.CHANNELS_URI, v);
    }

    @Test
    public void aChannelsFeedListsFiltersNestsCrawlsDescribesAndBookmarks() throws Exception {
        // The proxy properties send the app's HTTP requests through this server, which is started
        // with 0 and whose actual port is read back.
        standIn = StandInServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + standIn.getPort());
        // The channel is inserted before the activity starts, so it is in the list at launch.
        insertChannel();
        start();
        Class<ChannelTabFragment> page = ChannelTabFragment.class;
        expect("Local Feed|Sample RSS Channel", page, R.id.channel_name);
        row(page, 0).findViewById(R.id.entry_layout).performClick();
        expect(FEED, page, R.id.entry_name);
        assertEquals(web.url("/v.mp4.jpg"), row(page, 0).findViewById(R.id.thumbnail).getTag());
        // "cafe" matches "Café Clip", so the search also ignores accents.
        home.onQueryTextChange("cafe");
        expect("Café Clip", page, R.id.entry_name);
        home.onQueryTextChange("");
        expect(FEED, page, R.id.entry_name);

        // A one-element array lets the anonymous receiver change a count that the lambda below
        // reads.
        int[] changes = new int[1];
        LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                changes[0]++;
            }
        }, new IntentFilter("pis.android.rss.rssplayer.RECEIVE_FAVORITE_CHANGE"));
        row(page, 0).findViewById(R.id.favorites_button).performClick();
        Cursor c = ctx.getContentResolver().query(BookmarkTable.BOOKMARKS_URI, new String[]{"entry_link"}, null, null, null);
        c.moveToFirst();
        // The bookmark stores the enclosure URL as the entry link.
        assertEquals(web.url("/v.mp4"), c.getString(0));
        c.close();
        row(page, 0).findViewById(R.id.favorites_button).performClick();
        // A second click removes the bookmark; each of the two clicks sends one favourite-change
        // broadcast.
        TestWebServer.waitFor(() -> changes[0] == 2);
        assertEquals(0, count(BookmarkTable.BOOKMARKS_URI));

        row(page, 1).findViewById(R.id.entry_layout).performClick();
        // Opening an item whose enclosure is a feed shows that feed inside the same page, and back
        // returns to the outer feed.
        expect("Inner Item", page, R.id.entry_name);
        home.onBackPressed();
        expect(FEED, page, R.id.entry_name);

        // The article has no enclosure, so opening it starts the description activity, which is
        // built here from that intent.
        row(page, 3).findViewById(R.id.entry_layout).performClick();
        Intent described = shadowOf(home).getNextStartedActivity();
        NoEncloserActivity desc = Robolectric.buildActivity(NoEncloserActivity.class, described).setup().get();
        // The escaped bold tags in the description are shown as plain text, without the markup.
        assertEquals("Some text", ((TextView) desc.findViewById(R.id.tvDecs)).getText().toString());
        desc.findViewById(R.id.tvReadMore).performClick();
        ReadLinkActivity read = Robolectric.buildActivity(ReadLinkActivity.class,
                shadowOf(desc).getNextStartedActivity()).setup().get();
        // Read more opens the item's link in a web view.
        assertEquals(web.url("/article.html"), shadowOf((WebView) read.findViewById(R.id.webView)).getLastLoadedUrl());

        row(page, 2).findViewById(R.id.entry_layout).performClick();
        // Opening the page item crawls the HTML and lists the video it finds under its title.
        expect("Movie", page, R.id.entry_name);
    }

    private void insertBookmark(String name, String link, String type) {
        ContentValues v = new ContentValues();
        v.put("name", name);
        v.put("entry_link", link);
        v.put("type", type);
        v.put("thumbnail_link", "");
        ctx.getContentResolver().insert(BookmarkTable.BOOKMARKS_URI, v);
    }

    @Test
    public void favoritesAreListedSearchedDeletedAndOpened() throws Exception {
        // Bookmarks are inserted out of name order; the page still lists Alpha Feed before Zed
        // Clip.
        insertBookmark("Zed Clip", web.url("/v.mp4"), "video/mp4");
        insertBookmark("Alpha Feed", web.url("/chan.xml"), "application/rss+xml");
        start();
        home.onNavigationItemSelected(((NavigationView) home.findViewById(R.id.nav_view)).getMenu()
                .findItem(R.id.nav_favorites));
        Class<FavoritesPage> page = FavoritesPage.class;
        expect("Alpha Feed|Zed Clip", page, R.id.channel_name);
        home.onQueryTextChange("zed");
        expect("Zed Clip", page, R.id.channel_name);
        home.onQueryTextChange("");
        expect("Alpha Feed|Zed Clip", page, R.id.channel_name);

        menu(R.id.menu_item_edit);
        // Edit mode shows a delete button on each row; deleting removes both the row and the
        // stored bookmark.
        View zed = row(page, 1).findViewById(R.id.delete_button);
        assertEquals(View.VISIBLE, zed.getVisibility());
        zed.performClick();
        expect("Alpha Feed", page, R.id.channel_name);
        assertEquals(1, count(BookmarkTable.BOOKMARKS_URI));

        row(page, 0).findViewById(R.id.entry_layout).performClick();
        // A feed bookmark opens its channel's entries, and the nested feed in them opens in turn.
        expect(FEED, page, R.id.entry_name);
        row(page, 1).findViewById(R.id.entry_layout).performClick();
        expect("Inner Item", page, R.id.entry_name);
    }

    /**
     * Searches depth-first and returns the first ListView found, or null when the tree has none.
     */
    private static ListView findList(View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView l = findList(((ViewGroup) v).getChildAt(i));
            if (l != null) {
                return l;
            }
        }
        return null;
    }
}
