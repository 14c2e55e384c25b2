/* Stand-in for the Google Mobile Ads AdView: a banner that stays empty, as there is no ad network here. */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // No ad can be served, so the banner stays empty.
    public void loadAd(AdRequest request) {
    }

    public void destroy() {
        removeAllViews();
    }
}
