package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads an image URL into an ImageView off the main thread, showing the placeholder first.
 */
public class ImageLoader {

    /**
     * Two workers; further loads wait in the queue. The shown code never shuts the pool down.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);

    /**
     * A recycled view may be asked for another URL before this one arrives; the view's tag keeps
     * the URL it wants, so a late image is dropped.
     */
    public static void load(Context context, final ImageView view, final String url, int placeholderRes) {
        // Placeholder and tag are set before the empty check, so a recycled view drops its old
        // image and ignores any earlier request.
        view.setImageResource(placeholderRes);
        view.setTag(url);
        if (TextUtils.isEmpty(url)) {
            return;
        }
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = fetch(url);
                // A failed or non-image load keeps the placeholder, and nothing is retried.
                if (bitmap == null) {
                    return;
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked on the main thread, where load() sets the tag, so this check and
                        // a newer load() can't interleave.
                        if (url.equals(view.getTag())) {
                            view.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    private static Bitmap fetch(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Ten seconds for connecting and ten for each read, so a stalled server frees the
            // worker instead of holding up the queue.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // Only images are read, so a link to a video is not downloaded here.
            String type = conn.getContentType();
            if (type == null || !type.startsWith("image/")) {
                return null;
            }
            InputStream in = conn.getInputStream();
            try {
                // Data that doesn't decode as an image gives null, which counts as a failure.
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            AppLog.debug("ImageLoader", "cannot load " + url + ": " + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
