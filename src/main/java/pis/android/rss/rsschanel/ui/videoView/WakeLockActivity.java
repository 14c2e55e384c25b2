/*
 * Base activity for the players. It goes fullscreen in onCreate and holds a partial wake lock only
 * while in the foreground: the lock is created in onCreate, acquired in onResume and released in
 * onPause, so each acquire is matched by one release.
 */
package pis.android.rss.rsschanel.ui.videoView;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import unnamed.RssHelper;

abstract public class WakeLockActivity extends FragmentActivity {

    private PowerManager.WakeLock wakeLock;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void toggleFullscreen(Activity activity) {
        // Each flag is XOR-ed, so it is flipped rather than set. Example: if hide-navigation is
        // already on, this call turns it off, and calling the method twice restores the original
        // state.
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            flags ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION; // hide nav bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            flags ^= View.SYSTEM_UI_FLAG_FULLSCREEN; // hide status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            flags ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY; // set sticky mode
        activity.getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RssHelper.setFullscreen(this);

        toggleFullscreen(this);

        final PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        // The lock is tagged with the concrete subclass name. It is only created here and taken in
        // onResume.
        this.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
    }

    @Override
    protected void onPause() {
        // Release the wake-lock
        super.onPause();
        // Released on every pause after onResume acquired it, so the lock count returns to zero.
        this.wakeLock.release();
    }

    @Override
    protected void onResume() {
        // Hold the wake-lock while we run
        super.onResume();
        this.wakeLock.acquire();
    }
}
