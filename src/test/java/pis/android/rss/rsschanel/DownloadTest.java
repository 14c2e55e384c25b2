/*
 * Robolectric tests of video downloads: starting one from the player, the service that fetches it,
 * file name checks, and the downloads page. Services are not run by Robolectric on their own, so
 * each test takes the next started service intent and runs DownloadService with it. Files go to
 * the real video directory shared by every test, so names carry a tag made unique per test. Remote
 * videos come from a local TestWebServer, and in one case from a raw socket that drops the
 * connection partway through a response.
 */
package pis.android.rss.rsschanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pis.android.rss.rsschanel.TestWebServer.waitFor;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import pis.android.rss.rsschanel.download.DownloadHelper;
import pis.android.rss.rsschanel.download.DownloadService;
import pis.android.rss.rsschanel.download.DownloadService.DownloadProgress;
import pis.android.rss.rsschanel.download.DownloadService.DownloadState;
import pis.android.rss.rsschanel.entry.Entry;
import pis.android.rss.rsschanel.function.home.HomeActivity;
import pis.android.rss.rsschanel.ui.videoView.Mp4VideoViewActivity;
import pis.android.rss.rsschanel.ui.videoView.SplashScreenActivity;
import unnamed.DownloadFragment;
import unnamed.EntryCache;
import unnamed.EntryStore;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private TestWebServer server;
    private String tag;

    @Before
    public void setUp() throws Exception {
        server = new TestWebServer();
        EntryCache.INSTANCE = null;
        // A tag from nanoTime keeps file names and stored records apart between tests and between
        // runs.
        tag = "f" + System.nanoTime();
        // Storage permission is granted first, since the tests write into the shared video
        // directory.
        PlayTest.grantStorage();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Entry entry(String url) {
        // The rssName is set to the tag, and the downloads page shows it as the entry name.
        Entry entry = new Entry("Movie " + tag, url, "video/mp4", "");
        entry.setRssName(tag);
        return entry;
    }

    private Mp4VideoViewActivity player(Entry entry) {
        return Robolectric.buildActivity(Mp4VideoViewActivity.class, PlayTest.play(entry)).setup().get();
    }

    private void runService(Intent intent) {
        // create and then startCommand run the service just as the system would for one start
        // request.
        Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
    }

    private void download(Entry entry, String fileName) {
        // The helper only sends the service intent; the next started service is taken from the
        // application shadow and run here.
        DownloadHelper.startDownloadService(app, entry, fileName);
        runService(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    private ListView downloadsPage(HomeActivity home) {
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_download, 0);
        // Draining the main looper lets the page switch finish before the fragment is checked for
        // visibility.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof DownloadFragment) {
                assertTrue(f.isVisible());
                return (ListView) f.getView().findViewById(android.R.id.list);
            }
        }
        return null;
    }

    private static File video(String name) {
        return new File(DownloadHelper.getVideoDirectory(), name);
    }

    @Test
    public void playerDownloadButtonSavesTheVideoAndTheDownloadsPagePlaysIt() throws Exception {
        // serve returns the URL of the 30000 zero bytes it will send, which becomes the entry's
        // URL.
        final Entry entry = entry(server.serve("/" + tag + ".mp4", "video/mp4", new byte[30000]));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        final ListView list = downloadsPage(home);
        assertEquals(0, list.getAdapter().getCount());

        Mp4VideoViewActivity player = player(entry);
        final View button = player.findViewById(R.id.ab_download);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        // Choosing the default name from the popup queues the service with the file name tag.mp4.
        PlayTest.popup(app.getString(R.string.use_default_name));
        runService(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        final File file = video(tag + ".mp4");
        // Once saved, the video appears on the downloads page and the player hides its download
        // button.
        waitFor(() -> list.getAdapter().getCount() == 1 && button.getVisibility() == View.GONE);
        assertEquals(30000, file.length());
        assertEquals(tag, ((TextView) PlayTest.row(list, 0, R.id.entry_name)).getText().toString());

        PlayTest.row(list, 0, R.id.entry_layout).performClick();
        Intent splash = shadowOf(home).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), splash.getComponent().getClassName());
        // The downloads row opens a splash screen first, and that screen then starts the player
        // with the entry as an extra.
        Intent play = shadowOf(Robolectric.buildActivity(SplashScreenActivity.class, splash).setup().get()).getNextStartedActivity();
        VideoView videoView = (VideoView) player(((Entry) play.getSerializableExtra("entry_extra"))).findViewById(R.id.video_view);
        // The player plays the downloaded file's path instead of the remote URL.
        assertEquals(file.getPath(), shadowOf(videoView).getVideoURIString());
    }

    @Test
    public void serviceBroadcastsProgressAndFinishOrErrorAndKeepsTheRecordOnlyOnSuccess() throws Exception {
        final List<DownloadProgress> seen = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add((DownloadProgress) intent.getSerializableExtra("progress"));
            }
        }, new IntentFilter("pis.android.rss.rssplayer.RECEIVE_DOWNLOAD"));

        Entry ok = entry(server.serve("/" + tag + ".mp4", "video/mp4", new byte[20000]));
        download(ok, tag + ".mp4");
        waitFor(() -> !seen.isEmpty() && seen.get(seen.size() - 1).status == DownloadState.FINISHED);
        // The broadcast before FINISHED is DOWNLOADING with a progress of 20000, the full byte
        // count.
        DownloadProgress last = seen.get(seen.size() - 2);
        assertEquals(DownloadState.DOWNLOADING, last.status);
        assertEquals(20000, last.progress);
        assertEquals(video(tag + ".mp4").getAbsolutePath(), seen.get(seen.size() - 1).filePath);
        // On success the stored entry keeps the file name the download used.
        assertEquals(tag + ".mp4", EntryStore.findEntryByUrl(app, ok.getUrl()).getFileName());

        // The connection breaks after the download has started (and its entry was saved).
        final ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        new Thread() {
            @Override
            public void run() {
                try (Socket s = socket.accept()) {
                    OutputStream out = s.getOutputStream();
                    // The chunk header announces 0x400, or 1024, bytes, but only 100 are written
                    // before try-with-resources closes the socket, so the body ends early.
                    out.write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\n".getBytes());
                    out.write(new byte[100]);
                    out.flush();
                } catch (Exception ignored) {
                }
            }
        }.start();
        Entry cut = entry("http://127.0.0.1:" + socket.getLocalPort() + "/cut.mp4");
        seen.clear();
        download(cut, "cut" + tag + ".mp4");
        waitFor(() -> !seen.isEmpty() && seen.get(seen.size() - 1).status == DownloadState.ERROR);
        socket.close();
        // After the error no record is kept for the URL and the partial file is removed.
        assertNull(EntryStore.findEntryByUrl(app, cut.getUrl()));
        assertFalse(video("cut" + tag + ".mp4").exists());

        seen.clear();
        download(entry(server.url("/missing.mp4")), "missing" + tag + ".mp4");
        // A path the server does not serve fails before any progress, so the first broadcast is
        // already ERROR.
        waitFor(() -> !seen.isEmpty() && seen.get(0).status == DownloadState.ERROR);
    }

    @Test
    public void aTakenFileNameIsRefusedForTheDefaultAndTheNewName() throws Exception {
        // An empty file already holds the default name, so the default choice must be refused.
        assertTrue(video(tag + ".mp4").createNewFile());
        Mp4VideoViewActivity player = player(entry(server.url("/" + tag + ".mp4")));
        player.findViewById(R.id.ab_download).performClick();
        PlayTest.popup(app.getString(R.string.use_default_name));
        assertEquals(app.getString(R.string.file_name_is_existed), ShadowToast.getTextOfLatestToast());

        player.findViewById(R.id.ab_download).performClick();
        PlayTest.popup(app.getString(R.string.new_name));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText name = (EditText) dialog.findViewById(R.id.name_video_et);
        // The new name gets ".mp4" appended and then matches the existing file, so it too is
        // refused with a second toast, the dialog stays open and no service starts.
        name.setText(tag);
        dialog.findViewById(R.id.download_bt).performClick();
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        name.setText("new" + tag);
        dialog.findViewById(R.id.download_bt).performClick();
        assertFalse(dialog.isShowing());
        // A free name is accepted, the dialog closes, and the service intent carries the name with
        // ".mp4" appended.
        assertEquals("new" + tag + ".mp4", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getStringExtra("file_name"));
    }

    @Test
    public void downloadsPageFiltersRenamesAndDeletesWithTheFile() throws Exception {
        for (String name : new String[]{"Alpha", "Beta"}) {
            // Each video gets a stored record and an empty file, so the page lists it and delete
            // has a file to remove.
            Entry entry = entry("http://host/" + name + tag).setFileName(name + tag + ".mp4");
            entry.setTitle(name);
            EntryStore.saveEntry(app, entry);
            assertTrue(video(name + tag + ".mp4").createNewFile());
        }
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        final ListView list = downloadsPage(home);
        assertEquals(2, list.getAdapter().getCount());
        // The filter "bet" leaves only Beta; clearing it brings both rows back.
        home.onQueryTextChange("bet");
        waitFor(() -> list.getAdapter().getCount() == 1);
        home.onQueryTextChange("");
        waitFor(() -> list.getAdapter().getCount() == 2);

        View edit = PlayTest.row(list, 0, R.id.edit_iv);
        // Edit and delete icons stay hidden until the edit menu item switches the page into edit
        // mode.
        assertEquals(View.GONE, edit.getVisibility());
        shadowOf(home).clickMenuItem(R.id.menu_item_edit);
        edit = PlayTest.row(list, 0, R.id.edit_iv);
        assertEquals(View.VISIBLE, edit.getVisibility());

        edit.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText name = (EditText) dialog.findViewById(R.id.name_video_et);
        // The rename dialog starts with the file name minus its extension, not the title Alpha
        // that was set.
        assertEquals("Alpha" + tag, name.getText().toString());
        name.setText("");
        dialog.findViewById(R.id.download_bt).performClick();
        // An empty name is refused and the dialog stays open.
        assertTrue(dialog.isShowing());
        name.setText("Gamma");
        dialog.findViewById(R.id.download_bt).performClick();
        // Renaming changes the stored entry's title.
        assertEquals("Gamma", EntryStore.findEntryByUrl(app, "http://host/Alpha" + tag).getTitle());

        PlayTest.row(list, 1, R.id.delete_iv).performClick();
        // Delete only asks for confirmation; both records are still stored until the positive
        // button is clicked.
        assertEquals(2, EntryStore.loadAllEntries(app, null).size());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(EntryStore.findEntryByUrl(app, "http://host/Beta" + tag));
        // After confirmation, both the record and its file are gone, and the list shrinks to one
        // row.
        assertFalse(video("Beta" + tag + ".mp4").exists());
        assertEquals(1, list.getAdapter().getCount());
    }
}
