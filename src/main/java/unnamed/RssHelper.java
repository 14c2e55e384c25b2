/*
 * Static helpers that fetch and parse remote feeds, launch the right player screen for an entry,
 * and read and write channel and bookmark rows through the content resolver. Feed requests go
 * through getUrlWithParameter, carry identifying headers with a hash from md5, and hand the
 * response stream to RssParser. Bookmark writes and deletes also update EntryCache under the same
 * key, the film URL or else the link, so the cache and the table stay in step.
 */
package unnamed;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.rssvideochannel.app.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.xmlpull.v1.XmlPullParserException;

import pis.android.rss.rsschanel.database.BookmarkTable;
import pis.android.rss.rsschanel.database.ChannelTable;
import pis.android.rss.rsschanel.entry.Channel;
import pis.android.rss.rsschanel.entry.Entry;
import pis.android.rss.rsschanel.ui.videoView.M3U8ViewPlayerActivity;
import pis.android.rss.rsschanel.ui.videoView.Mp4VideoViewActivity;
import pis.android.rss.rsschanel.ui.videoView.SplashScreenActivity;
import pis.android.rss.rsschanel.ui.videoView.WebViewPlayerActivity;
import pis.android.rss.rsschanel.youtube.YoutubeFragmentActivity;

public class RssHelper {

    public static final String TAG = "atp";
    /**
     * These indexes are positions in ENTRY_COLUMNS, so reordering that array means changing them
     * too; for example index 3 reads entry_link.
     */
    public static int ENTRY_NAME_INDEX = 1;
    public static int ENTRY_THUMBNAIL_INDEX = 2;
    public static int ENTRY_LINK_INDEX = 3;
    public static int ENTRY_TYPE_INDEX = 4;

    /**
     * Column order for the channel query started by loadChannels, which receives its rows in this
     * order.
     */
    private static String[] CHANNEL_COLUMNS = new String[]{
            "_id",
            "namerss",
            "displaynamerss",
            "linkrss"
    };

    public static String[] ENTRY_COLUMNS = new String[]{
            "_id",
            "name",
            "thumbnail_link",
            "entry_link",
            "type"
    };

    /**
     * Returns the MD5 digest of data as 32 lowercase hex digits, or null if the MD5 algorithm is
     * unavailable; the bytes come from the platform default charset.
     */
    public static String md5(String data) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] array = md.digest(data.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte anArray : array) {
                // OR-ing in 0x100 forces three hex digits so the substring keeps two with a
                // leading zero: byte 0x0A becomes 0x10A, text 10a, then 0a.
                sb.append(Integer.toHexString((anArray & 0xFF) | 0x100).substring(1, 3));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Fetches the feed at address and returns only its channel title as parsed by RssParser; any
     * I/O or parse error is printed and yields null, since title is still unset.
     */
    public static String fetchRemoteXml(String address, String ipAddress) {
        HttpURLConnection conn = null;
        String title = null;
        try {
            RssParser parser = new RssParser();
            address = getUrlWithParameter(address);
            URL url = new URL(address);
            conn = (HttpURLConnection) url.openConnection();
            // The UID header is the hash of a string built around ipAddress, and ipAddress is also
            // sent raw as IPADDRESS. Fetches that must be treated the same way need the same
            // format here and in fetchEntries.
            String uid = String.format("YOUR_UID_SALT_%s_RssChannel", ipAddress);
            conn.setRequestProperty("UID", md5(uid));
            conn.setRequestProperty("VERSION", "2.0");
            conn.setRequestProperty("IPADDRESS", ipAddress);
            conn.setRequestProperty("User-Agent", "RSSVideoPlayer1.0.3-Android");
            // Connect and read each time out after 10 seconds, raising an IOException that ends in
            // the null result.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setInstanceFollowRedirects(true);
            InputStream stream = conn.getInputStream();
            if (stream != null) {
                title = parser.parseChannelTitle(stream);
                stream.close();
            } else {
                if (conn != null) {
                    conn.disconnect();
                }
                return null;
            }
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return title;
    }

    /**
     * Must run before the activity sets its content view, because requestWindowFeature is rejected
     * once content has been added.
     */
    public static void setFullscreen(Activity activity) {
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * Picks a player from the entry's type string and passes the entry, film URL and title as
     * extras; does nothing for a null entry.
     */
    public static void playEntry(Activity activity, Entry entry) {
        if (entry == null)
            return;
        Intent intent = new Intent();
        intent.putExtra("entry_extra", entry);
        intent.putExtra("video_link", entry.getFilmUrl());
        intent.putExtra("video_name", entry.getTitle());
        boolean canPlay = true;
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Checks run in this order, so a type containing both x-mpegurl and mp4 counts as an HLS
        // stream; for example application/x-mpegurl on API 11 or later goes to
        // Mp4VideoViewActivity.
        if (entry.getType().contains("x-mpegurl")) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                intent.setClass(activity, M3U8ViewPlayerActivity.class);
            } else {
                // When the storage permission check returns false, canPlay stays false and no
                // activity is started.
                canPlay = PermissionHelper.ensureStoragePermission(activity);
                intent.setClass(activity, Mp4VideoViewActivity.class);
            }
        } else if (entry.getType().contains("mp4")) {
            canPlay = PermissionHelper.ensureStoragePermission(activity);
            intent.setClass(activity, Mp4VideoViewActivity.class);
        } else if (entry.getType().contains("youtube")) {
            intent.setClass(activity, YoutubeFragmentActivity.class);
            // The YouTube player gets a video id extracted from the entry URL, not from the film
            // URL.
            intent.putExtra("EXTRA_VIDEO", FileUtils.extractVideoId(entry.getUrl()));
        } else {
            intent.setClass(activity, WebViewPlayerActivity.class);
        }
        if (canPlay)
            activity.startActivity(intent);
    }

    /**
     * Starts an asynchronous channel query sorted by namerss, with token and cookie 0; the results
     * arrive in the handler's onQueryComplete using CHANNEL_COLUMNS as the projection.
     */
    public static void loadChannels(AsyncQueryHandler queryHandler) {
        if (queryHandler != null)
            queryHandler.startQuery(0, 0, ChannelTable.CHANNELS_URI, CHANNEL_COLUMNS, null, null, "namerss");
    }

    public static void showLoadError(Context context) {
        Toast.makeText(context, R.string.cannot_load_rss, Toast.LENGTH_LONG).show();
    }

    /**
     * Adds a channel row with name, display name and link; a null context or channel is ignored.
     */
    public static void insertChannel(Context context, Channel channel) {
        if (context == null || channel == null)
            return;
        ContentValues values = new ContentValues();
        values.put("namerss", channel.getNameRss());
        values.put("displaynamerss", channel.getDisplayName());
        values.put("linkrss", channel.getLinkRss());
        context.getContentResolver().insert(ChannelTable.CHANNELS_URI, values);
    }

    public static void openSplashScreen(Context context, Entry entry) {
        if (entry == null)
            return;
        Intent intent = new Intent();
        intent.putExtra("entry_tag", entry);
        intent.setClass(context, SplashScreenActivity.class);
        context.startActivity(intent);
    }

    /**
     * Works like openSplashScreen but sets SHOULD_BACK and starts the screen from the fragment, so
     * its result comes back to that fragment under BaseCastFragment.castRequestCode.
     */
    public static void openSplashScreenForResult(Fragment fragment, Entry entry) {
        if (entry == null)
            return;
        Intent intent = new Intent();
        intent.putExtra("entry_tag", entry);
        intent.putExtra("SHOULD_BACK", true);
        intent.setClass(fragment.getContext(), SplashScreenActivity.class);
        fragment.startActivityForResult(intent, BaseCastFragment.castRequestCode);
    }

    /**
     * Downloads a page as text with a desktop browser user agent, decoding UTF-8 and ending every
     * line with a newline, so three lines give text with three newline characters.
     */
    public static String fetchPageText(String urlString) {
        String userAgent = "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/44.0.2403.155 Safari/537.36";
        String xml = null;
        try {
            URL url = new URL(urlString);
            URLConnection conn = url.openConnection();
            conn.setRequestProperty("User-Agent", userAgent);
            InputStream stream = conn.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            StringBuilder page = new StringBuilder();
            try {
                String line;
                while ((line = br.readLine()) != null) {
                    page.append(line).append("\n");
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Reached even after a read error, so text read before the error is returned; only an
            // error opening the stream leaves xml null.
            xml = page.toString();
            AppLog.log(TAG, "xml : " + xml);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return xml;
    }

    /**
     * Fetches a feed and parses it into entries, using the same headers and timeouts as
     * fetchRemoteXml; returns null when the request or parsing fails.
     */
    public static List<Entry> fetchEntries(String xmlLink, String ipAddress) {
        HttpURLConnection conn = null;
        List<Entry> entryList = null;
        try {
            RssParser parser = new RssParser();
            String urlString = getUrlWithParameter(xmlLink);
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            String uid = String.format("YOUR_UID_SALT_%s_RssChannel", ipAddress);
            conn.setRequestProperty("UID", md5(uid));
            conn.setRequestProperty("VERSION", "2.0");
            conn.setRequestProperty("IPADDRESS", ipAddress);
            conn.setRequestProperty("User-Agent", "RSSVideoPlayer1.0.3-Android");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setInstanceFollowRedirects(true);
            InputStream stream = conn.getInputStream();
            if (stream != null) {
                entryList = parser.parse(stream);
                stream.close();
            } else {
                if (conn != null)
                    conn.disconnect();
                return null;
            }
        } catch (IOException | XmlPullParserException e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return entryList;
    }

    public static void showLinkError(Context context) {
        Toast.makeText(context, R.string.not_load_link, Toast.LENGTH_LONG).show();
    }

    /**
     * Matches the channel by its id, concatenated into the where clause, and overwrites name,
     * display name and link.
     */
    public static void updateChannel(Context context, Channel channel) {
        ContentValues values = new ContentValues();
        values.put("namerss", channel.getNameRss());
        values.put("displaynamerss", channel.getDisplayName());
        values.put("linkrss", channel.getLinkRss());
        String where = "_id=" + channel.getId();
        context.getContentResolver().update(ChannelTable.CHANNELS_URI, values, where, null);
    }

    /**
     * Adds a bookmark row and caches the entry; entry_link holds the film URL when it is
     * non-empty, otherwise the link, which is also the EntryCache key, so deleteEntry and
     * deleteEntryByLink can find both.
     */
    public static void insertEntry(Context context, Entry entry) {
        ContentValues values = new ContentValues();
        values.put("entry_link", !entry.getFilmUrl().isEmpty() ? entry.getFilmUrl() : entry.getLink());
        values.put("name", entry.getTitle());
        values.put("thumbnail_link", entry.getThumbnailUrl());
        values.put("type", entry.getType());
        context.getContentResolver().insert(BookmarkTable.BOOKMARKS_URI, values);
        EntryCache.getInstance().cacheEntry(entry);
    }

    /**
     * Returns xmlURL followed by the form-encoded contents of nvp, with no separator added here;
     * the result is logged.
     */
    private static String getUrlWithParameter(String xmlURL) {
        // the token is computed but not added to the query parameters
        md5("RssVideoPlayer-Hanoi052014" + "-" + xmlURL);
        List<NameValuePair> nvp = new ArrayList<>(3);

        StringBuilder urlSb = new StringBuilder();
        if (!xmlURL.endsWith("?"))
            urlSb.append(xmlURL);
        else
            urlSb.append(xmlURL);

        urlSb.append(URLEncodedUtils.format(nvp, "utf-8"));
        AppLog.log(TAG, "getUrlWithParameter : " + urlSb.toString());
        return urlSb.toString();
    }

    /**
     * Deletes by id when it is positive; otherwise, as with id 0, rows are matched by link and
     * name together, and String.valueOf turns a null value into the text null.
     */
    public static void deleteChannel(Context context, Channel channel) {
        if (channel.getId() > 0)
            context.getContentResolver().delete(ChannelTable.CHANNELS_URI, "_id=" + channel.getId(), null);
        else
            context.getContentResolver().delete(ChannelTable.CHANNELS_URI,
                    "linkrss=? AND namerss=?",
                    new String[]{String.valueOf(channel.getLinkRss()), String.valueOf(channel.getNameRss())});
    }

    /**
     * Evicts the cached entry first, then deletes bookmark rows under the same key insertEntry
     * chose: the film URL if non-empty, else the link.
     */
    public static void deleteEntry(Context context, Entry entry) {
        EntryCache.getInstance().evictEntry(entry);
        if (!entry.getFilmUrl().isEmpty())
            context.getContentResolver().delete(BookmarkTable.BOOKMARKS_URI, "entry_link=?",
                    new String[]{entry.getFilmUrl()});
        else
            context.getContentResolver().delete(BookmarkTable.BOOKMARKS_URI, "entry_link=?",
                    new String[]{String.valueOf(entry.getLink())});
    }

    /**
     * The link must be the stored key, film URL or link, because it is used unchanged both as the
     * cache key and as the entry_link match.
     */
    public static void deleteEntryByLink(Context context, String link) {
        EntryCache.getInstance().removeCachedEntry(link);
        context.getContentResolver().delete(BookmarkTable.BOOKMARKS_URI, "entry_link=?",
                new String[]{String.valueOf(link)});
    }
}
