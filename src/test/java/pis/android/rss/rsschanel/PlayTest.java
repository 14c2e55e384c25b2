/*
 * Robolectric tests of how feed entries get played: from a channel's entry row through the splash
 * screen to the MP4 player and its controls, the choice of player activity by entry type once
 * storage is granted, the web and HLS players with the empty-link error, and subtitle download,
 * parsing and switching. Each test gets its own TestWebServer, stopped afterwards, and a cleared
 * EntryCache singleton. The static helpers read back what the app did through Robolectric shadows:
 * the intent it started, the titles of the last popup menu, a freshly built list row, or a
 * TextView's text. Asynchronous loading is awaited with TestWebServer.waitFor and a condition.
 */
package pis.android.rss.rsschanel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pis.android.rss.rsschanel.TestWebServer.waitFor;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.rssvideochannel.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pis.android.rss.rsschanel.download.DownloadHelper;
import pis.android.rss.rsschanel.entry.Channel;
import pis.android.rss.rsschanel.entry.Entry;
import pis.android.rss.rsschanel.entry.SubTitle;
import pis.android.rss.rsschanel.function.home.HomeActivity;
import pis.android.rss.rsschanel.ui.videoView.M3U8ViewPlayerActivity;
import pis.android.rss.rsschanel.ui.videoView.Mp4VideoViewActivity;
import pis.android.rss.rsschanel.ui.videoView.SplashScreenActivity;
import pis.android.rss.rsschanel.ui.videoView.WebViewPlayerActivity;
import pis.android.rss.rsschanel.youtube.YoutubeFragmentActivity;
import unnamed.ChannelTabFragment;
import unnamed.EntryCache;
import unnamed.RssHelper;

@RunWith(RobolectricTestRunner.class)
public class PlayTest {

    private TestWebServer server;

    @Before
    public void setUp() throws Exception {
        server = new TestWebServer();
        // The static cache is dropped so entries cached by an earlier test are not reused here.
        EntryCache.INSTANCE = null;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Without this grant, playEntry starts only the runtime permission request and no player, as
     * the second test shows.
     */
    static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The intent RssHelper.playEntry starts for the entry, or null. */
    static Intent play(Entry entry) {
        // A bare activity serves only as the caller, because its shadow records every intent
        // started from it.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        RssHelper.playEntry(from, entry);
        // getNextStartedActivity hands out the started intents one at a time, oldest first, and
        // returns null once none are left.
        return shadowOf(from).getNextStartedActivity();
    }

    /** The titles of the popup menu shown last, after clicking the one titled click (if any). */
    static List<String> popup(String click) {
        ViewGroup content = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The popup's list is either the content view itself or that view's first child, so both
        // layouts are handled.
        ListView list = (ListView) (content instanceof ListView ? content : content.getChildAt(0));
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((MenuItem) list.getAdapter().getItem(i)).getTitle().toString());
            // The click happens inside the loop, so every title is still collected after a match;
            // a title that matches nothing clicks nothing.
            if (titles.get(i).equals(click)) {
                list.performItemClick(null, i, 0);
            }
        }
        return titles;
    }

    static View row(ListView list, int position, int id) {
        // Asks the adapter for a new row view with no view to reuse, then finds the child with the
        // given id in it.
        return list.getAdapter().getView(position, null, list).findViewById(id);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void entryClickGoesThroughTheSplashToTheMp4PlayerWhoseControlsWork() throws Exception {
        final String video = server.url("/clip.mp4");
        String feed = server.serve("/feed.xml", "application/rss+xml", "<rss><channel><title>Local</title><item>"
                + "<title>Clip</title><enclosure url=\"" + video + "\" type=\"video/mp4\"/></item></channel></rss>");
        RssHelper.insertChannel(RuntimeEnvironment.getApplication(), new Channel("A local feed", feed));
        grantStorage();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        final ListView channels = (ListView) home.findViewById(android.R.id.list);
        // Two rows must show before the first one is clicked, since the feed loads in the
        // background.
        waitFor(() -> channels.getAdapter().getCount() == 2);
        row(channels, 0, R.id.entry_layout).performClick();
        // The entry list lives in the tab's top fragment, which appears later, so the wait checks
        // the fragment, then its view, then the list's adapter, in that order.
        ChannelTabFragment channelTab = (ChannelTabFragment) home.getSupportFragmentManager().getFragments().get(0);
        waitFor(() -> channelTab.getTopFragment() != null && channelTab.getTopFragment().getView() != null
                && ((ListView) channelTab.getTopFragment().getView().findViewById(android.R.id.list)).getAdapter() != null);
        ListView entries = (ListView) channelTab.getTopFragment().getView().findViewById(android.R.id.list);
        row(entries, 0, R.id.entry_layout).performClick();
        // An entry click starts the splash screen, not the player itself.
        Intent splashIntent = shadowOf(home).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), splashIntent.getComponent().getClassName());

        // Past the ads' two minute pause, the splash screen asks the interstitial stand-in, which
        // has no fill, and goes on to the player.
        Field lastAd = SplashScreenActivity.class.getDeclaredField("lastAdRequestTime");
        // The field is static, hence the null target of setLong; zero plus a clock moved three
        // minutes ahead places the last ad request past the two minute pause.
        lastAd.setAccessible(true);
        lastAd.setLong(null, 0);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(3));
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class, splashIntent).setup();
        Intent playIntent = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(Mp4VideoViewActivity.class.getName(), playIntent.getComponent().getClassName());
        // The splash screen finishes itself once it has handed over to the player.
        assertTrue(splash.get().isFinishing());
        splash.pause().stop().destroy();
        // Asked to come back, it returns RESULT_OK and starts nothing.
        SplashScreenActivity back = Robolectric.buildActivity(SplashScreenActivity.class,
                new Intent(splashIntent).putExtra("SHOULD_BACK", true)).setup().get();
        // Idling the main looper runs the posted work that sets the result.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(back).getResultCode());
        assertNull(shadowOf(back).getNextStartedActivity());
        // Left before the ad stand-in answers: its late "no fill" opens nothing, coming back does.
        lastAd.setLong(null, 0);
        ActivityController<SplashScreenActivity> left = Robolectric.buildActivity(SplashScreenActivity.class, splashIntent)
                .create().start().resume().pause();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(left.get()).getNextStartedActivity());
        left.resume();
        assertEquals(Mp4VideoViewActivity.class.getName(), shadowOf(left.get()).getNextStartedActivity().getComponent().getClassName());
        // The player opens once on resume; a second read finds no repeated start.
        assertNull(shadowOf(left.get()).getNextStartedActivity());

        ActivityController<Mp4VideoViewActivity> playerController = Robolectric.buildActivity(Mp4VideoViewActivity.class, playIntent).setup();
        Mp4VideoViewActivity player = playerController.get();
        final VideoView videoView = (VideoView) player.findViewById(R.id.video_view);
        ShadowVideoView shadowVideo = shadowOf(videoView);
        assertEquals(video, shadowVideo.getVideoURIString());
        assertTrue(videoView.isPlaying());
        // The numbers behave like this: duration 125000 ms reads as 02:05, and position 50000 ms
        // gives seek bar progress 400, which means a bar scale of 1000 (50000 / 125000 × 1000 =
        // 400).
        shadowVideo.setDuration(125000);
        videoView.seekTo(50000);
        final SeekBar seekBar = (SeekBar) player.findViewById(R.id.mediacontroller_seekbar);
        waitFor(() -> seekBar.getProgress() == 400 && text(player, R.id.mediacontroller_time_current).equals("00:50")
                && text(player, R.id.mediacontroller_time_total).equals("02:05"));
        player.findViewById(R.id.mediacontroller_play_pause).performClick();
        assertFalse(videoView.isPlaying());
        player.findViewById(R.id.mediacontroller_play_pause).performClick();
        assertTrue(videoView.isPlaying());
        seekBar.setProgress(800);
        // The seek is applied when tracking stops: progress 800 on the 1000 scale over 125000 ms
        // gives 100000 ms.
        player.onStopTrackingTouch(seekBar);
        assertEquals(100000, videoView.getCurrentPosition());
        // Paused by the user, it stays paused when the screen comes back.
        player.findViewById(R.id.mediacontroller_play_pause).performClick();
        // A pause and resume of the screen must not restart a video that the user paused.
        playerController.pause().resume();
        assertFalse(videoView.isPlaying());
        // Closed, its progress timers stop.
        waitFor(() -> text(player, R.id.mediacontroller_time_current).equals("01:40"));
        playerController.pause().stop().destroy();
        // After destroy, the sleeps and looper idles give any timer still running the chance to
        // tick; the seek to 10000 ms would then show 00:10, so the unchanged 01:40 proves the
        // timers stopped.
        Thread.sleep(100);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        videoView.seekTo(10000);
        Thread.sleep(1500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("01:40", text(player, R.id.mediacontroller_time_current));
    }

    @Test
    public void playEntryPicksThePlayerByTypeOnceStorageIsGranted() {
        // The arguments are title, link and type, then an empty fourth argument.
        Entry mp4 = new Entry("Clip", "http://host/clip.mp4", "video/mp4", "");
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        RssHelper.playEntry(from, mp4);
        // Only the permission request is started.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(from).getNextStartedActivity().getAction());
        // The permission request is the only thing started; no player intent follows it.
        assertNull(shadowOf(from).getNextStartedActivity());
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(from).getLastRequestedPermission().requestedPermissions);

        grantStorage();
        // The player gets the link as video_link, the title as video_name and the whole entry as
        // entry_extra.
        Intent intent = play(mp4);
        assertEquals(Mp4VideoViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://host/clip.mp4", intent.getStringExtra("video_link"));
        assertEquals("Clip", intent.getStringExtra("video_name"));
        assertEquals("http://host/clip.mp4", ((Entry) intent.getSerializableExtra("entry_extra")).getFilmUrl());
        // HLS goes to the same player from SDK 11 on.
        assertEquals(Mp4VideoViewActivity.class.getName(),
                play(new Entry("Live", "http://host/live.m3u8", "application/x-mpegurl", "")).getComponent().getClassName());
        // For YouTube links, the 11-character id after v= is passed as EXTRA_VIDEO to the YouTube
        // activity.
        intent = play(new Entry("Tube", "https://www.youtube.com/watch?v=abcdefghijk", "youtube", ""));
        assertEquals(YoutubeFragmentActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("abcdefghijk", intent.getStringExtra("EXTRA_VIDEO"));
        // A text/html entry falls through to the web view player.
        assertEquals(WebViewPlayerActivity.class.getName(),
                play(new Entry("Page", "http://host/page.html", "text/html", "")).getComponent().getClassName());
    }

    @Test
    public void webAndVitamioPlayersOpenAndEmptyLinksShowTheLinkError() {
        // The web player is started directly, with only link and name extras and no entry.
        Intent web = new Intent().putExtra("video_link", server.url("/page.html")).putExtra("video_name", "Page");
        WebViewPlayerActivity webPlayer = Robolectric.buildActivity(WebViewPlayerActivity.class, web).setup().get();
        View bar = webPlayer.findViewById(R.id.actionbar);
        // The action bar stays hidden until the first touch on the screen.
        assertEquals(View.GONE, bar.getVisibility());
        webPlayer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("Page", text(webPlayer, R.id.ab_title));
        webPlayer.findViewById(R.id.action_left).performClick();
        assertTrue(webPlayer.isFinishing());

        // Started as playEntry starts it below SDK 11.
        String stream = server.url("/live.m3u8");
        Entry entry = new Entry("Live", stream, "application/x-mpegurl", "");
        M3U8ViewPlayerActivity vitamio = Robolectric.buildActivity(M3U8ViewPlayerActivity.class, new Intent()
                .putExtra("entry_extra", entry).putExtra("video_link", stream).putExtra("video_name", "Live")).setup().get();
        // The HLS player plays into the VideoView with id buffer.
        VideoView buffer = (VideoView) vitamio.findViewById(R.id.buffer);
        assertEquals(stream, shadowOf(buffer).getVideoURIString());
        // Playing starts once the stream is ready, when the first buffering ends.
        shadowOf(buffer).getOnPreparedListener().onPrepared(new android.media.MediaPlayer());
        assertTrue(buffer.isPlaying());
        assertEquals("Live", text(vitamio, R.id.ab_title));

        // With the type switched to MP4 and an empty video_link, both video players are started
        // with no usable link.
        entry.setType("video/mp4");
        String error = RuntimeEnvironment.getApplication().getString(R.string.not_load_link);
        Robolectric.buildActivity(Mp4VideoViewActivity.class, new Intent().putExtra("entry_extra", entry)
                .putExtra("video_link", "")).setup();
        Robolectric.buildActivity(M3U8ViewPlayerActivity.class, new Intent().putExtra("entry_extra", entry)
                .putExtra("video_link", "")).setup();
        // A touch on the web player without a page passes on.
        Robolectric.buildActivity(WebViewPlayerActivity.class, new Intent().putExtra("video_name", "x")).setup().get()
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Three toasts were shown in all, the latest carrying the not_load_link text.
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals(error, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void subtitlesAreFetchedParsedOfferedAndShownAtThePosition() throws Exception {
        grantStorage();
        // A nanoTime prefix makes every subtitle URL unique, so files saved at getSubtitlePath by
        // earlier runs are never picked up.
        String tag = "/" + System.nanoTime();
        String en = server.serve(tag + "en.srt", "text/plain",
                "1\n00:00:01,000 --> 00:00:03,000\nHello\n\n2\n00:00:05,000 --> 00:00:08,000\nWorld\n");
        // The fr file is not a subtitle file, and es serves a bare TTML root.
        String fr = server.serve(tag + "fr.vtt", "text/vtt", "not a subtitle file");
        String es = server.serve(tag + "es.ttml", "text/plain", "<tt/>");
        // de is not served at all; its WebVTT text is written straight to its local subtitle path,
        // so it can only come from disk.
        String de = server.url(tag + "de.vtt");
        FileWriter kept = new FileWriter(DownloadHelper.getSubtitlePath(de));
        kept.write("WEBVTT\n\n00:00.500 --> 00:09.000\nHallo\n");
        kept.close();
        Entry entry = new Entry("Clip", server.url("/clip.mp4"), "video/mp4", "");
        // The list mixes a valid download (en), a file already on disk (de), content that does not
        // parse (fr) and a TTML file (es); the menu below offers only de and en.
        entry.setSubTitles(Arrays.asList(new SubTitle("srt", en, "true", "en"), new SubTitle("vtt", de, "true", "de"),
                new SubTitle("vtt", fr, "true", "fr"), new SubTitle("ttml", es, "true", "es")));

        final Mp4VideoViewActivity player = Robolectric.buildActivity(Mp4VideoViewActivity.class, play(entry)).setup().get();
        final VideoView videoView = (VideoView) player.findViewById(R.id.video_view);
        waitFor(() -> shadowOf(videoView).getVideoURIString() != null);
        // The en file was downloaded to the path derived from its URL.
        assertTrue(new File(DownloadHelper.getSubtitlePath(en)).exists());
        shadowOf(videoView).setDuration(10000);
        // Position 2000 ms falls inside the en cue from 1 s to 3 s, so Hello is shown.
        videoView.seekTo(2000);
        waitFor(() -> text(player, R.id.subtitle_tv).equals("Hello"));

        player.findViewById(R.id.ab_caption).performClick();
        assertEquals(Arrays.asList("None", "de", "en"), popup("de"));
        // After de is picked, its cue from 0.5 s to 9 s covers the same position, giving Hallo.
        assertEquals("Hallo", text(player, R.id.subtitle_tv));
        player.findViewById(R.id.ab_caption).performClick();
        popup("None");
        assertEquals("", text(player, R.id.subtitle_tv));
        // Switching subtitles through the menu leaves playback running.
        assertTrue(videoView.isPlaying());
    }
}
