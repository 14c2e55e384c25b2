/*
 * Thin wrappers over android.util.Log: log writes at info level and debug at debug level, using
 * the RssVideoPlayer tag when none is given.
 */
package unnamed;

import android.util.Log;

/**
 * Debug logging for the whole app.
 */
public class AppLog {

    private static final String DEFAULT_TAG = "RssVideoPlayer";

    public static void log(String tag, String message) {
        Log.i(tag, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void debug(String message) {
        Log.d(DEFAULT_TAG, message);
    }
}
