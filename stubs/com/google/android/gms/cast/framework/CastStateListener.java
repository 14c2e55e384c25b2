/* Stand-in for the Google Cast framework's CastStateListener: told of cast state changes. */
package com.google.android.gms.cast.framework;

public interface CastStateListener {
    void onCastStateChanged(int newState);
}
