/*
 * Robolectric tests of the home screen's Settings page, of the IP lookup whose answer is sent as
 * headers with feed requests, of loading a feed entry on a cast receiver, of starting offline, of
 * the CastUtils.isCastable rules and of the channel content screen. Before each test a
 * TestWebServer serves one RSS feed whose single item has an MP4 enclosure, a thumbnail inside its
 * escaped description and three subtitles, and that channel is inserted. Teardown ends any cast
 * session, clears the proxy properties set by the IP test and stops both servers. The helpers find
 * views in the tree by predicate, click a list row or a preference by adapter type or title, and
 * idle the main looper after each click so posted work has run before the asserts.
 */
package pis.android.rss.rsschanel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static pis.android.rss.rsschanel.TestWebServer.waitFor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.CastContext;
import com.rssvideochannel.app.R;
import com.sun.net.httpserver.Headers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;
import java.util.function.Predicate;

import pis.android.rss.rsschanel.cast.CastUtils;
import pis.android.rss.rsschanel.entry.Channel;
import pis.android.rss.rsschanel.entry.Entry;
import pis.android.rss.rsschanel.function.home.HomeActivity;
import pis.android.rss.rsschanel.function.home.listContentRss.ListContentRssActivity;
import pis.android.rss.rsschanel.ui.videoView.SplashScreenActivity;
import server.StandInServer;
import unnamed.ChannelEntryAdapter;
import unnamed.EntryCache;
import unnamed.RssHelper;
import unnamed.SettingsHelper;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndCastTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private TestWebServer web;
    /**
     * Only the IP test starts this server; in the other tests it stays null, which is why teardown
     * checks it.
     */
    private StandInServer standIn;

    @Before
    public void setUp() throws Exception {
        EntryCache.INSTANCE = null;
        web = new TestWebServer();
        // The subtitles are fr with castable='false', en with castable='true' and de with no
        // castable attribute; the cast test relies on this order.
        web.serve("/feed.xml", "application/rss+xml", "<rss><channel><title>A feed</title><item><title>Clip</title>"
                + "<enclosure url='" + web.url("/v.mp4") + "' type='video/mp4'/>"
                + "<description>&lt;img src='" + web.url("/t.png") + "'&gt;</description>"
                + "<media:subTitle href='" + web.url("/fr.srt") + "' lang='fr' castable='false'/>"
                + "<media:subTitle href='" + web.url("/en.srt") + "' lang='en' castable='true'/>"
                + "<media:subTitle href='" + web.url("/de.srt") + "' lang='de'/>"
                + "</item></channel></rss>");
        // Sorted by name, "A feed" is the first row of the Channels page.
        RssHelper.insertChannel(app, new Channel("A feed", web.url("/feed.xml")));
    }

    @After
    public void tearDown() {
        // The CastContext instance is shared, so any session a test opened is ended here and the
        // next test starts without one.
        sessions().endCurrentSession(true);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        if (standIn != null) {
            standIn.stop();
        }
        web.stop();
    }

    private SessionManager sessions() {
        return CastContext.getSharedInstance(app).getSessionManager();
    }

    /**
     * A depth-first search that tests the root before its children and returns the first view
     * matching p, or null when none matches.
     */
    private static View find(View v, Predicate<View> p) {
        if (p.test(v)) {
            return v;
        }
        // The instanceof check sits in the loop condition, so a leaf view runs no iterations.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), p);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static HomeActivity startHome() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    /** Clicks the first row of the list that the adapter of the given type fills. */
    private static void clickRow(Activity a, Class<?> adapter) {
        // The list is found by the class of its adapter rather than by an id, and its first row is
        // built fresh before being clicked.
        ListView list = (ListView) find(a.getWindow().getDecorView(),
                v -> v instanceof ListView && adapter.isInstance(((ListView) v).getAdapter()));
        list.getAdapter().getView(0, null, list).findViewById(R.id.entry_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens "A feed" from the Channels page and waits for its entries. */
    private static void openFeed(HomeActivity home) throws Exception {
        clickRow(home, unnamed.ChannelAdapter.class);
        // Waits until some list filled by a ChannelEntryAdapter has at least one row.
        waitFor(() -> find(home.getWindow().getDecorView(), v -> v instanceof ListView
                && ((ListView) v).getAdapter() instanceof ChannelEntryAdapter
                && ((ListView) v).getCount() > 0) != null);
    }

    private static void clickPreference(View page, String title) {
        RecyclerView list = (RecyclerView) find(page, v -> v instanceof RecyclerView);
        // Preference rows are the RecyclerView's direct children; the row holding a TextView with
        // exactly this title is clicked, and a missing title makes find return null, so the call
        // throws.
        find(list, v -> v.getParent() == list
                && find(v, t -> t instanceof TextView && ((TextView) t).getText().toString().equals(title)) != null)
                .performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsPageShowsPreferencesAndBannerOpensAboutSharesAndShowsVersion() {
        HomeActivity home = startHome();
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Settings", home.getTitle().toString());
        View page = home.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof unnamed.SettingsPage).findFirst().get().getView();
        assertTrue(page.isShown());
        assertNotNull(page.findViewById(R.id.adView));
        // The page shows the version string 1.0.3 as one of its TextViews.
        assertNotNull(find(page, v -> v instanceof TextView && ((TextView) v).getText().toString().equals("1.0.3")));

        clickPreference(page, "Tell your friends");
        Intent chooser = shadowOf(home).getNextStartedActivity();
        // The share intent travels wrapped inside the chooser as EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(home.getString(R.string.share_content), share.getStringExtra(Intent.EXTRA_TEXT));

        clickPreference(page, "About us");
        assertNotNull(page.findViewById(R.id.browser_about));
        assertEquals("About us", home.getTitle().toString());
        // The first page can already show a full-screen video, and the content comes back after it.
        WebChromeClient chrome = shadowOf((WebView) page.findViewById(R.id.browser_about)).getWebChromeClient();
        // A one-element array lets the callback lambda record that it was run.
        boolean[] hidden = {false};
        chrome.onShowCustomView(new View(home), () -> hidden[0] = true);
        assertFalse(page.findViewById(R.id.linearlayout).isShown());
        // Hiding the custom view must run the callback that was handed to onShowCustomView and
        // show the page content again.
        chrome.onHideCustomView();
        assertTrue(hidden[0]);
        assertTrue(page.findViewById(R.id.linearlayout).isShown());
        // Going back removes the About page and restores the Settings title.
        home.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(page.findViewById(R.id.browser_about));
        assertEquals("Settings", home.getTitle().toString());
    }

    @Test
    public void ipLookupAnswerIsStoredAndSentWithFeedRequestsAndFeedsLoadWithoutIt() throws Exception {
        // No server: the lookup host does not resolve, nothing is stored and the feed still loads.
        HomeActivity home = startHome();
        openFeed(home);
        // With no answer from the lookup, the IPADDRESS header is still sent, but it is empty.
        assertEquals("", web.requestHeaders.get("/feed.xml").getFirst("IPADDRESS"));
        assertEquals("", SettingsHelper.getInstance(app).getIp());

        standIn = StandInServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(standIn.getPort()));
        HomeActivity second = startHome();
        waitFor(() -> "127.0.0.1".equals(SettingsHelper.getInstance(app).getIp()));
        // The recorded headers are cleared so the check below sees only the second feed load.
        web.requestHeaders.clear();
        openFeed(second);
        Headers sent = web.requestHeaders.get("/feed.xml");
        assertEquals("127.0.0.1", sent.getFirst("IPADDRESS"));
        // UID is the md5 of the address placed between a fixed prefix and a fixed suffix.
        assertEquals(RssHelper.md5("YOUR_UID_SALT_127.0.0.1_RssChannel"), sent.getFirst("UID"));
    }

    @Test
    public void withASessionACastableEntryIsLoadedOnTheReceiverWithItsCastableSubtitles() throws Exception {
        // A connected Wi-Fi network is set up before the home screen starts, and the test then
        // expects the cast menu item to be visible.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                        0, true, NetworkInfo.State.CONNECTED));
        HomeActivity home = startHome();
        openFeed(home);

        // No session: the entry plays on the device.
        clickRow(home, ChannelEntryAdapter.class);
        Intent splash = shadowOf(home).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), splash.getComponent().getClassName());
        // With no cast session, the splash screen is started plainly, with no SHOULD_BACK extra.
        assertFalse(splash.hasExtra("SHOULD_BACK"));

        Toolbar toolbar = (Toolbar) home.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.media_route_menu_item).isVisible());
        toolbar.getMenu().performIdentifierAction(R.id.media_route_menu_item, 0);
        assertTrue(sessions().getCurrentCastSession().isConnected());

        clickRow(home, ChannelEntryAdapter.class);
        // With a session, the splash screen is started for a result with SHOULD_BACK set; feeding
        // back RESULT_OK is what loads the entry on the receiver.
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertTrue(started.intent.getBooleanExtra("SHOULD_BACK", false));
        assertEquals(SplashScreenActivity.class.getName(), started.intent.getComponent().getClassName());
        shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK, null);

        MediaInfo info = sessions().getCurrentCastSession().getRemoteMediaClient().getMediaInfo();
        assertEquals(web.url("/v.mp4"), info.getContentId());
        assertEquals("Clip", info.getMetadata().getString(MediaMetadata.KEY_TITLE));
        // A feed entry has no description text: an empty one is sent.
        assertEquals("", info.getMetadata().getString(MediaMetadata.KEY_SUBTITLE));
        assertEquals(web.url("/t.png"), info.getMetadata().getImages().get(0).getUrl().toString());
        // Only the castable="true" subtitle is a track, its index in the feed is its id.
        List<MediaTrack> tracks = info.getMediaTracks();
        assertEquals(1, tracks.size());
        // The track id is the subtitle's index in the feed: fr is 0, en is 1, de is 2.
        assertEquals(1, tracks.get(0).getId());
        assertEquals(web.url("/en.srt"), tracks.get(0).getContentId());
        assertEquals("en", tracks.get(0).getLanguage());
    }

    @Test
    public void pagesCreatedOfflineResumeOnceTheNetworkIsBack() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // No network is active while the screen is created and started.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).create().start();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(connectivity).setActiveNetworkInfo(online);
        // The network is back before postCreate and resume; the Channels title shows that the page
        // loaded anyway.
        home.postCreate(null).resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Channels", home.get().getTitle().toString());
    }

    @Test
    public void castableNeedsAConnectedSessionAndMp4OrHlsMarkedCastable() {
        Entry mp4 = new Entry("t", "http://h/v.mp4", "video/mp4", "");
        Entry hls = new Entry("t", "http://h/v.m3u8", "application/x-mpegURL", "");
        // An upper-case TRUE counts, so the castable mark is compared without regard to case.
        hls.setCastable("TRUE");
        // A null session is never castable.
        assertFalse(CastUtils.isCastable(null, mp4));
        sessions().startSession();
        com.google.android.gms.cast.framework.CastSession session = sessions().getCurrentCastSession();
        assertTrue(CastUtils.isCastable(session, mp4));
        assertTrue(CastUtils.isCastable(session, hls));
        hls.setCastable("true");
        assertTrue(CastUtils.isCastable(session, hls));
        hls.setCastable("");
        // HLS with an empty mark is not castable, while MP4 needed no mark at all.
        assertFalse(CastUtils.isCastable(session, hls));
        Entry webm = new Entry("t", "http://h/v.webm", "video/webm", "");
        webm.setCastable("true");
        // A webm entry stays uncastable even when marked true.
        assertFalse(CastUtils.isCastable(session, webm));
        sessions().endCurrentSession(true);
        // Once the session ends, the same session object no longer makes the entry castable.
        assertFalse(CastUtils.isCastable(session, mp4));
    }

    @Test
    public void contentScreenShowsTheChannelOnTheBaseLayoutAndItsBackArrowClosesIt() {
        Intent intent = new Intent(app, ListContentRssActivity.class)
                .putExtra("KEY", new Channel(7, "name", "Shown name", "http://h/feed"));
        ListContentRssActivity screen = Robolectric.buildActivity(ListContentRssActivity.class, intent).setup().get();
        for (int id : new int[] {R.id.adView, R.id.search_edittext, R.id.rvListdata}) {
            assertTrue(screen.findViewById(id).isShown());
        }
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        assertEquals("Shown name", toolbar.getTitle().toString());
        // The toolbar's ImageButton here is its navigation arrow, and clicking it finishes the
        // screen.
        find(toolbar, v -> v instanceof ImageButton).performClick();
        assertTrue(screen.isFinishing());
    }
}
