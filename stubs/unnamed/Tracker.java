/* Stand-in for the Google Analytics Tracker: keeps the screen name and logs each hit. */
package unnamed;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private static final String TAG = "Tracker";

    private final String trackingId;
    private String screenName;

    public Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /**
     * Only logs the hit, where Google Analytics' Tracker sends it.
     */
    public void send(Map<String, String> hit) {
        Log.d(TAG, trackingId + " screen=" + screenName + " hit=" + hit);
    }
}
