/*
 * Runs HTTP downloads, each on its own thread keyed by URL, and posts every outcome to the
 * caller's DownloadCallback on the main thread. download registers the URL and starts a worker
 * that runs fetch. fetch connects, copies the body into the file, then calls finish before posting
 * onFinish, onStop or onError. stopDownload only interrupts the worker. The two maps are shared by
 * callers and workers and are touched only inside synchronized methods.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads files over HTTP, one thread per URL, and reports each step to its DownloadCallback on
 * the main thread.
 */
public class DownloadRegistry {

    /**
     * Error code given when the request fails before the server answers.
     */
    public static final int ERROR_CONNECTION = -1;

    /**
     * Minimum gap between onProgress posts; since lastReport starts at 0, the first chunk is
     * always reported, and later ones only once 250 ms have passed.
     */
    private static final long PROGRESS_INTERVAL_MS = 250;

    private static DownloadRegistry instance;

    /**
     * Running downloads by URL; an entry lives from download until finish, and its presence is
     * what makes download ignore a repeated URL.
     */
    private final Map<String, DownloadInfo> infos = new HashMap<>();
    private final Map<String, Thread> threads = new HashMap<>();
    /**
     * Source of the id passed to onStart and used in the thread name, so the first download runs
     * on thread download-1.
     */
    private int nextId = 1;

    public static synchronized DownloadRegistry getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadRegistry();
        }
        return instance;
    }

    /**
     * The running download of the URL, or null when there is none.
     */
    public synchronized DownloadInfo getInfo(String url) {
        return infos.get(url);
    }

    /**
     * Starts fetching the URL into dir/fileName; a URL that is already downloading is left alone.
     * The headers, when given, are sent with the request.
     */
    public synchronized void download(final String url, String dir, String fileName,
                                      final Map<String, String> headers, final DownloadCallback callback) {
        if (infos.containsKey(url)) {
            return;
        }
        final DownloadInfo info = new DownloadInfo(fileName);
        final File file = new File(dir, fileName);
        final int id = nextId++;
        // Registered before the thread starts, so a second call for the same URL made right away
        // is already refused.
        infos.put(url, info);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                fetch(url, file, headers, id, info, callback);
            }
        }, "download-" + id);
        threads.put(url, thread);
        thread.start();
    }

    public synchronized void stopDownload(String url) {
        Thread thread = threads.get(url);
        if (thread != null) {
            // Only sets the interrupt flag; the worker checks it after each read and then stops
            // copying.
            thread.interrupt();
        }
    }

    /**
     * Called by the worker before its last post, so when that callback runs getInfo already
     * returns null and the URL can be downloaded again.
     */
    private synchronized void finish(String url) {
        infos.remove(url);
        threads.remove(url);
    }

    private void fetch(String url, File file, Map<String, String> headers, final int id,
                       DownloadInfo info, final DownloadCallback callback) {
        HttpURLConnection conn = null;
        int done = 0;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            final int status = conn.getResponseCode();
            // Any status but 200, such as 404 or 206, goes to onError with the status itself as
            // the code, and no file is opened.
            if (status != HttpURLConnection.HTTP_OK) {
                finish(url);
                post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(status, "Server returned HTTP " + status);
                    }
                });
                return;
            }
            // getContentLengthLong gives -1 when the server sends no length, matching
            // DownloadInfo's unknown total.
            info.total = conn.getContentLengthLong();
            final String path = file.getAbsolutePath();
            final String name = file.getName();
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onStart(path, name, id);
                }
            });
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long lastReport = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked before writing, so the chunk read when a stop arrives is neither
                    // written nor counted.
                    if (Thread.currentThread().isInterrupted()) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                        lastReport = now;
                        final int progress = done;
                        post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onProgress(progress);
                            }
                        });
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            finish(url);
            if (Thread.currentThread().isInterrupted()) {
                // A stopped download leaves no partial file behind.
                file.delete();
                final int stoppedAt = done;
                post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onStop(stoppedAt);
                    }
                });
                return;
            }
            // A last onProgress carries the full count, since the interval check may have skipped
            // the final chunks.
            final int total = done;
            final File result = file;
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onProgress(total);
                    callback.onFinish(result);
                }
            });
        } catch (final Exception e) {
            finish(url);
            // Any exception, even one raised while connecting, deletes the target file; the code
            // here is always ERROR_CONNECTION.
            file.delete();
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(ERROR_CONNECTION, e.toString());
                }
            });
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static void post(Runnable runnable) {
        // All posts go to the one main looper, so callbacks run in the order they were posted,
        // onStart before onProgress.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
