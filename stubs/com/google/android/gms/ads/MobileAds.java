/* Stand-in for the Google Mobile Ads MobileAds: SDK initialization (no ad network here). */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public final class MobileAds {
    private static String applicationId;

    private MobileAds() {
    }

    public static synchronized void initialize(Context context, String appId) {
        applicationId = appId;
        Log.i("MobileAds", "initialized for " + applicationId + " (no ad network, no fill)");
    }
}
