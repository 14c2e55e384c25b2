/*
 * Plays a video link inside a WebPlayerWidget, which supplies its own layout and title bar.
 * onCreate checks the "video_link" extra and calls startPlayback directly. startPlayback builds
 * the widget, loads the link and makes the widget's layout the content view. Touches reveal the
 * widget's bar when it is hidden, back loads a different page once handled, and each resume sends
 * a "Web View" screen view to the analytics tracker.
 */
package pis.android.rss.rsschanel.ui.videoView;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import pis.android.rss.rsschanel.ui.widget.WebPlayerWidget;

import unnamed.AnalyticsHits;
import unnamed.AnalyticsManager;
import unnamed.RssHelper;
import unnamed.Tracker;

public class WebViewPlayerActivity extends BasePlayerActivity {

    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);

    private String videoLink;

    private WebPlayerWidget webPlayer;

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * Start video playback
     */
    @Override
    protected void startPlayback() {
        // A new widget is built on each call, and its layout replaces the whole content view.
        webPlayer = new WebPlayerWidget(this);

        webPlayer.loadUrl(videoLink);
        String videoName = getIntent().getStringExtra("video_name");
        // The back action closes the activity, and the title comes from the "video_name" extra.
        webPlayer.setLeftAction(backClickListener, videoName);

        setContentView(webPlayer.getLayout());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent() == null) {
            RssHelper.showLinkError(this);
            return;
        }

        videoLink = getIntent().getExtras().getString("video_link");
        if (TextUtils.isEmpty(videoLink)) {
            RssHelper.showLinkError(this);
            return;
        }
        startPlayback();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // webPlayer is null if onCreate returned early on a bad link; touches then only pass on.
        if (webPlayer != null && webPlayer.getActionbar() != null && webPlayer.getActionbar().getVisibility() == View.GONE) {
            // A touch only reveals a hidden bar. The event still reaches the normal dispatch
            // below.
            webPlayer.toggleActionBar();
        }

        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (webPlayer != null) {
            // Runs after the superclass has handled back, pointing the widget away from the video
            // page.
            webPlayer.loadUrl("file://nonexistent.html");
        }
    }

    /**
     * Resume the activity
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Get tracker.
        Tracker t = AnalyticsManager.getInstance().getTracker(AnalyticsManager.TrackerName.APP);
        // Set screen name.
        t.setScreenName("Web View");
        // Send a screen view.
        t.send(new AnalyticsHits.ScreenViewBuilder().build());
    }

    @Override
    protected void updateSubtitle() {

    }
}
