/*
 * Decides whether a feed entry can be sent to a Cast device. A connected session is required, and
 * the entry's type must be MP4, or HLS marked castable.
 */
package pis.android.rss.rsschanel.cast;

import android.text.TextUtils;

import com.google.android.gms.cast.framework.CastSession;

import pis.android.rss.rsschanel.entry.Entry;

/**
 * Cast Utilities
 */
public class CastUtils {
    public static boolean isCastable(CastSession castSession, Entry entry){
        // A null or disconnected session short-circuits to false before the entry is looked at.
        if ((castSession == null) || (!castSession.isConnected())) {
            return false;
        }
        return isMp4(entry) || isHlsCastable(entry);
    }

    public static boolean isHlsCastable(Entry entry) {
        String type = entry.getType();
        String castable = entry.getCastable();
        // HLS needs the castable field to read "true" in any letter case, so an empty or null
        // castable value fails. The type must be non-null, since equalsIgnoreCase is called on it.
        if (type.equalsIgnoreCase("application/x-mpegurl")
                && !TextUtils.isEmpty(castable)
                && castable.equalsIgnoreCase(String.valueOf(true))) {
            return true;
        }
        return false;
    }

    public static boolean isMp4(Entry entry) {
        String type = entry.getType();
        if (type.equalsIgnoreCase("video/mp4")) {
            return true;
        }
        return false;
    }
}
