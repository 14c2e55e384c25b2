/*
 * Wraps LocalBroadcastManager so that a caller can subscribe a listener to one action inside the
 * app's process. The caller later unsubscribes with the pair that register returns.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.Pair;

/**
 * Registers local broadcast listeners for one action.
 */
public class BroadcastUtils {

    public interface OnBroadcastListener {
        void onBroadcast(Intent intent);
    }

    /**
     * Returns the manager and the receiver, which unregister needs.
     */
    public static Pair<LocalBroadcastManager, BroadcastReceiver> register(Context context, String action,
                                                                          final OnBroadcastListener listener) {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        // Each call makes a new receiver, so every register needs its own unregister with the
        // receiver it returned.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                listener.onBroadcast(intent);
            }
        };
        manager.registerReceiver(receiver, new IntentFilter(action));
        return new Pair<>(manager, receiver);
    }

    public static void unregister(LocalBroadcastManager manager, BroadcastReceiver receiver) {
        // The null checks let callers pass the fields of a pair that was never registered.
        if (manager != null && receiver != null) {
            manager.unregisterReceiver(receiver);
        }
    }
}
