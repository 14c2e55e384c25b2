/*
 * Plays a streamed video link, such as an M3U8 playlist, through the Vitamio VideoView, with a
 * title bar that appears on touch and hides itself after three seconds. onCreate reads the
 * "video_link" and "video_name" extras, wires up the views and then calls the base activity's
 * preparePlayback. startPlayback configures the VideoView with the parsed link and registers this
 * activity as its info and buffering listener. While buffering, onInfo pauses playback and shows a
 * spinner and two rate labels, which onBufferingUpdate and the download-rate info event fill in.
 * The controlsVisible flag, the actionBar view and hideTimer are shared by the touch handler,
 * toggleControls and the handler the timer posts to.
 */
package pis.android.rss.rsschanel.ui.videoView;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rssvideochannel.app.R;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.widget.MediaController;
import io.vov.vitamio.widget.VideoView;

import java.util.Timer;
import java.util.TimerTask;

import unnamed.RssHelper;

public class M3U8ViewPlayerActivity extends BasePlayerActivity implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnInfoListener {

    /**
     * Video view
     */
    private VideoView videoView;

    /**
     * Buffering progress bar
     */
    private ProgressBar bufferProgress;

    /**
     * Download rate text
     */
    private TextView downloadRateText;

    /**
     * Loading rate text
     */
    private TextView loadRateText;

    /**
     * Title of the actionBar
     */
    private TextView titleText;

    /**
     * Back button actionBar
     */
    private TextView leftActionText;
    /**
     * Main actionBar display
     */
    private RelativeLayout actionBar;

    /**
     * Timer for hiding the navigation actionBar
     */
    private Timer hideTimer;

    /**
     * Tracks whether actionBar is shown, and toggleControls flips it. It starts false to match the
     * bar that initActionBar sets to GONE.
     */
    private boolean controlsVisible;

    /**
     * onCreate overwrites this from the "video_link" extra, and the TextUtils.isEmpty check there
     * catches both a null and an empty link.
     */
    private String videoLink = "";
    private String videoName = "";

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * Hides the actionBar
     */
    private void scheduleAutoHide() {
        // Each time the bar is shown, a fresh Timer runs a single task and then cancels itself, so
        // every show gets its own three-second countdown.
        hideTimer = new Timer();
        hideTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The task runs on the timer's background thread, so the hide is posted through
                // toggleHandler, which was created on the main thread and is allowed to touch the
                // views.
                toggleHandler.sendEmptyMessage(0);
                hideTimer.cancel();
            }
        }, 3000);
    }

    /**
     * Handler for toggling visibility of navigation actionBar
     */
    @SuppressLint("HandlerLeak")
    private Handler toggleHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The countdown is only started when the bar becomes visible, so the flip done here
            // hides it.
            toggleControls();
        }
    };

    /**
     * Toggle visibility of actionBar
     */
    private void toggleControls() {
        // Example: false becomes true, which shows the bar and starts the 3000 ms countdown. When
        // it fires, true becomes false, which hides the bar and cancels the timer.
        controlsVisible = !controlsVisible;

        if (controlsVisible) {
            actionBar.setVisibility(View.VISIBLE);
            scheduleAutoHide();
        } else {
            actionBar.setVisibility(View.GONE);
            // This branch only runs after the visible branch has created hideTimer, so the
            // reference is set; cancelling it drops any countdown still pending.
            hideTimer.cancel();
        }
    }

    /**
     * Initialize the navigation actionBar
     */
    private void initActionBar() {

        actionBar = (RelativeLayout) findViewById(R.id.actionbar);
        titleText = (TextView) findViewById(R.id.ab_title);

        leftActionText = (TextView) findViewById(R.id.action_left);
        // The left action label is reused as a back button that closes the activity.
        leftActionText.setVisibility(View.VISIBLE);
        leftActionText.setText(R.string.back_action);
        leftActionText.setOnClickListener(backClickListener);
        controlsVisible = false;
        actionBar.setVisibility(View.GONE);

        // The title comes from the "video_name" extra and is set once, when the bar is built.
        videoName = getIntent().getStringExtra("video_name");

        titleText.setText(videoName);

    }

    /**
     * Start video playback
     */
    @Override
    protected void startPlayback() {
        // videoLink holds the link that onCreate has already checked for emptiness before playback
        // is prepared.
        Uri videoUri = Uri.parse(videoLink);
        videoView.setVideoURI(videoUri);
        videoView.getHolder().setFormat(PixelFormat.RGBX_8888);
        videoView.setVideoQuality(MediaPlayer.VIDEOQUALITY_MEDIUM);
        // The library's own MediaController supplies the seek and pause controls for this player,
        // unlike the hand-built controls in the MP4 player.
        videoView.setMediaController(new MediaController(this));
        videoView.requestFocus();
        // Registering this activity routes buffering start/end and rate events to onInfo and
        // buffer percentages to onBufferingUpdate.
        videoView.setOnInfoListener(this);
        videoView.setOnBufferingUpdateListener(this);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Once the stream is prepared, the playback speed is pinned to normal, 1.0x.
                float rate = 1.0f;
                mediaPlayer.setPlaybackSpeed(rate);
            }
        });
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        // Example: a percent of 45 shows "45%". The label is only visible between a buffering
        // start and end.
        loadRateText.setText(percent + "%");
    }

    /**
     * Handles buffering and download rate events of the player
     */
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Returns true for every info code, including the ones not handled below.
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                // The pause and indicator display only happen while the video is playing.
                // Buffering events are ignored otherwise.
                if (videoView.isPlaying()) {
                    videoView.pause();
                    bufferProgress.setVisibility(View.VISIBLE);
                    downloadRateText.setText("");
                    loadRateText.setText("");
                    downloadRateText.setVisibility(View.VISIBLE);
                    loadRateText.setVisibility(View.VISIBLE);
                }
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                // The end of buffering resumes playback and hides the indicators whether or not
                // the start event paused anything.
                videoView.start();
                bufferProgress.setVisibility(View.GONE);
                downloadRateText.setVisibility(View.GONE);
                loadRateText.setVisibility(View.GONE);
                break;
            case MediaPlayer.MEDIA_INFO_DOWNLOAD_RATE_CHANGED:
                // extra carries the rate, so an extra of 250 shows "250kb/s" followed by two
                // spaces.
                downloadRateText.setText("" + extra + "kb/s" + "  ");
                break;
        }
        return true;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Initialize the library
        io.vov.vitamio.Vitamio.isInitialized(this);

        // The layout must be in place before any of the findViewById calls below.
        setContentView(R.layout.m3u8_video_player_view);

        // Without an intent, the link error is shown and no views or playback are set up.
        if (getIntent() == null) {
            RssHelper.showLinkError(this);
            return;
        }

        videoLink = getIntent().getExtras().getString("video_link");

        initActionBar();
        videoView = (VideoView) findViewById(R.id.buffer);
        bufferProgress = (ProgressBar) findViewById(R.id.probar);
        downloadRateText = (TextView) findViewById(R.id.download_rate);
        loadRateText = (TextView) findViewById(R.id.load_rate);
        // captionButton is an inherited field. It is always shown in this player and opens the
        // caption menu anchored to itself.
        captionButton = (ImageView) findViewById(R.id.ab_caption);
        captionButton.setVisibility(View.VISIBLE);
        captionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCaptionMenu(captionButton);
            }
        });
        // The empty check runs after the views are wired, so the error is shown over the laid-out
        // screen.
        if (TextUtils.isEmpty(videoLink)) {
            RssHelper.showLinkError(this);
            return;
        } else {
            preparePlayback();
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch only shows a hidden bar. Touches while it is visible do not hide it, which
        // leaves hiding to the timer.
        if (actionBar != null && actionBar.getVisibility() == View.GONE) {
            toggleControls();
        }

        return super.onTouchEvent(event);
    }
    /**
     * Subtitle updates have no effect in this player.
     */
    @Override
    protected void updateSubtitle() {

    }
}
