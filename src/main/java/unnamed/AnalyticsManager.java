/*
 * A process-wide singleton that lazily creates and caches one Tracker per TrackerName, each built
 * from the app's package name. initialize must run before getInstance.
 */
package unnamed;

import android.content.Context;

import java.util.EnumMap;
import java.util.Map;

/**
 * Keeps one analytics Tracker per TrackerName.
 */
public class AnalyticsManager {

    public enum TrackerName {
        APP
    }

    private static AnalyticsManager instance;

    private final Map<TrackerName, Tracker> trackers = new EnumMap<>(TrackerName.class);

    private final String trackingId;

    private AnalyticsManager(Context context) {
        trackingId = context.getPackageName();
    }

    /**
     * Only the first call creates the instance; the contexts passed to later calls are ignored.
     */
    public static synchronized void initialize(Context context) {
        if (instance == null) {
            instance = new AnalyticsManager(context);
        }
    }

    public static synchronized AnalyticsManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("AnalyticsManager.initialize has not been called");
        }
        return instance;
    }

    /**
     * Synchronized so that two threads asking for the same name get the same Tracker rather than
     * two.
     */
    public synchronized Tracker getTracker(TrackerName name) {
        Tracker tracker = trackers.get(name);
        if (tracker == null) {
            tracker = new Tracker(trackingId);
            trackers.put(name, tracker);
        }
        return tracker;
    }
}
