/*
 * Plays an MP4 entry with the platform VideoView, preferring a downloaded copy on disk over the
 * remote link. It draws its own seek bar, time labels, play/pause button, and a download button in
 * the title bar. onCreate reads the "entry_extra" entry and the "video_link" extra and builds the
 * views. It then starts two one-second timers that refresh the seek bar, buffer level and time
 * labels, and calls the base activity's preparePlayback. startPlayback chooses between the local
 * file and the link. Seek bar positions are expressed in thousandths of the duration. A local
 * broadcast receiver follows download progress to swap the download button for a spinner, and
 * onPause/onResume save and restore the playback position.
 */
package pis.android.rss.rsschanel.ui.videoView;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;
import android.support.v4.content.LocalBroadcastManager;

import com.rssvideochannel.app.R;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import pis.android.rss.rsschanel.download.DownloadHelper;
import pis.android.rss.rsschanel.download.DownloadService;
import pis.android.rss.rsschanel.entry.Entry;

import unnamed.EntryStore;
import unnamed.RssHelper;
import unnamed.TimeFormatter;

public class Mp4VideoViewActivity extends BasePlayerActivity implements SeekBar.OnSeekBarChangeListener {

    /**
     * Action Bar
     */
    private TextView titleText;

    /**
     * Hidden when the file is already on disk, when the entry type lacks "mp4", and while a
     * download is running.
     */
    private ImageView downloadButton;

    /**
     * Shown in place of downloadButton while the download service reports DOWNLOADING.
     */
    private ProgressBar downloadProgress;

    /**
     * Back button action Bar
     */
    private TextView leftActionText;

    /**
     * Navigation action Bar
     */
    private RelativeLayout actionBar;

    /**
     * Timer for hiding the navigation action Bar
     */
    private Timer hideTimer;

    /**
     * Tracks whether the title bar and playback controls are shown. It starts false, matching the
     * hidden state set in initViews and at the end of onCreate.
     */
    private boolean controlsVisible;

    protected VideoView videoView;

    protected RelativeLayout videoFrame;

    protected ImageButton playPauseButton;

    /**
     * The source last passed to setVideoURI. A new request for the same source resumes the player
     * instead of reloading it, which is how the play button continues after a pause.
     */
    protected String currentLink;

    protected ProgressBar loadingBar;

    protected SeekBar seekBar;

    private String videoLink;

    /**
     * Drives progressTask, which refreshes the time labels and buffer level every second. It is
     * cancelled in onDestroy.
     */
    private Timer progressTimer;

    private TimerTask progressTask;

    private LinearLayout mediaControls;

    /**
     * Moves the seek bar thumb to the current position every second. Its timer is cancelled in
     * onDestroy.
     */
    private TimerTask bufferTask;

    private Timer bufferTimer;

    /**the current playback's position, so that we can resume from where we left off if activity is restarted */
    private int savedPosition = -1;

    /** True after the video has been prepared for the first time **/
    private boolean prepared;

    private TextView totalTimeText;

    private TextView currentTimeText;

    private TextView subtitleText;

    private String videoName = "";

    /**
     * Registers downloadReceiver with the in-process local broadcast manager in initViews. It is
     * unregistered in onDestroy.
     */
    LocalBroadcastManager broadcastRegistrar;

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * Handler for toggling visibility of navigation action Bar
     */
    @SuppressLint("HandlerLeak")
    private Handler hideHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            toggleControls();
        }
    };

    BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the download action is acted on, which is also the only action registered in
            // registerDownloadReceiver.
            if (intent.getAction().equals("pis.android.rss.rssplayer.RECEIVE_DOWNLOAD")) {
                DownloadService.DownloadProgress progress = (DownloadService.DownloadProgress) intent
                        .getSerializableExtra("progress");

                // On FINISHED, both views are hidden first. updateDownloadButton then checks the
                // disk again, and with the file now present, the button stays hidden.
                if (progress.status == DownloadService.DownloadState.FINISHED) {
                    downloadProgress.setVisibility(View.GONE);
                    downloadButton.setVisibility(View.GONE);
                    updateDownloadButton();
                } else if (progress.status == DownloadService.DownloadState.DOWNLOADING) {
                    downloadProgress.setVisibility(View.VISIBLE);
                    downloadButton.setVisibility(View.GONE);
                } else {
                    // Any other reported state brings back the button, which reopens the download
                    // menu when tapped.
                    downloadProgress.setVisibility(View.GONE);
                    downloadButton.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * Hides the Action Bar
     */
    private void scheduleAutoHide() {
        // Each show gets a new single-use timer that cancels itself after posting the hide through
        // hideHandler on the main thread.
        hideTimer = new Timer();
        hideTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                hideHandler.sendEmptyMessage(0);
                hideTimer.cancel();
            }
        }, 3000);
    }

    /**
     * Toggle visibility of Action Bar
     */
    private void toggleControls() {
        controlsVisible = !controlsVisible;
        if (controlsVisible) {
            actionBar.setVisibility(View.VISIBLE);
            // The title bar and the playback controls are always shown and hidden together.
            setControlsVisibility(View.VISIBLE);
            scheduleAutoHide();

        } else {
            actionBar.setVisibility(View.GONE);
            // INVISIBLE rather than GONE, so the hidden controls keep their place in the layout.
            setControlsVisibility(View.INVISIBLE);
            hideTimer.cancel();
        }
    }

    /**
     * Sets the visibility of the playback controls.
     * 
     * @param visibility
     */
    private void setControlsVisibility(int visibility) {
        seekBar.setVisibility(visibility);
        playPauseButton.setVisibility(visibility);
        totalTimeText.setVisibility(visibility);
        currentTimeText.setVisibility(visibility);
        mediaControls.setVisibility(visibility);
    }

    /**
     * Plays a local file path. If the path equals currentLink, the player simply resumes. Any
     * exception while setting the source stops playback and is swallowed.
     */
    private void playUrl(String media) {
        try {
            if (media.equals(currentLink) && videoView != null) {
                videoView.start();
                videoView.requestFocus();
                return;
            }
            currentLink = media;
            videoView.setVideoURI(Uri.parse(media));
            videoView.start();
            videoView.requestFocus();
            // Right after start the player may not be prepared, but both timers read the duration
            // again every second and replace this value.
            duration = videoView.getDuration();
        } catch (Exception ignored) {
            if (videoView != null) {
                videoView.stopPlayback();
            }
        }
    }

    private boolean hasDownloadedFile() {
        return findLocalFile() != null;
    }

    /**
     * Looks up the stored entry by the current entry's URL and joins the video directory with its
     * file name. Example: a directory "/videos" and file name "a.mp4" give "/videos/a.mp4".
     * Returns null when no entry is stored or the file is missing.
     */
    private String findLocalFile() {
        // Relies on the inherited entry field, which onCreate fills from the "entry_extra" extra.
        Entry e = EntryStore.findEntryByUrl(this, entry.getUrl());
        if (e == null) {
            return null;
        }

        String localPath = DownloadHelper.getVideoDirectory() + File.separator + e.getFileName();
        File file = new File(localPath);
        if (!file.exists()) {
            return null;
        }

        return localPath;
    }

    /**
     * Streams videoLink with the same resume-or-reload logic as playUrl, after a toast for a null
     * or empty link.
     */
    private void playRemote() {
        try {
            String media = videoLink;
            if (media == null || media.length() == 0) {
                Toast.makeText(this, R.string.not_load_link, Toast.LENGTH_LONG).show();
                return;
            }

            if (media.equals(currentLink) && videoView != null) {
                videoView.start();
                videoView.requestFocus();
                return;
            }
            currentLink = media;
            videoView.setVideoURI(Uri.parse(media));
            videoView.start();
            videoView.requestFocus();

            // Set the total duration of the video
            duration = videoView.getDuration();

        } catch (Exception ignored) {
            if (videoView != null) {
                videoView.stopPlayback();
            }
        }
    }

    /**
     * Needs the intent and entry to be set already, because updateDownloadButton reads the entry's
     * type and URL.
     */
    private void initViews() {

        actionBar = (RelativeLayout) findViewById(R.id.actionbar);
        titleText = (TextView) findViewById(R.id.ab_title);

        leftActionText = (TextView) findViewById(R.id.action_left);
        leftActionText.setVisibility(View.VISIBLE);
        leftActionText.setText(R.string.back_action);
        leftActionText.setOnClickListener(backClickListener);
        controlsVisible = false;
        actionBar.setVisibility(View.GONE);

        videoName = getIntent().getStringExtra("video_name");

        titleText.setText(videoName);
        downloadButton = (ImageView) findViewById(R.id.ab_download);
        downloadProgress = (ProgressBar) findViewById(R.id.progress);
        // Sets the button's first state. The receiver updates it again as downloads progress.
        updateDownloadButton();

        broadcastRegistrar = LocalBroadcastManager.getInstance(this);
        // This registration pairs with the unregister call in onDestroy.
        registerDownloadReceiver();
        captionButton = (ImageView) findViewById(R.id.ab_caption);
        if (hasCaptions()) {
            captionButton.setVisibility(View.VISIBLE);
            captionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCaptionMenu(captionButton);
                }
            });
        } else {
            captionButton.setVisibility(View.GONE);
        }
    }

    private void updateDownloadButton() {
        // Example: a type containing "mp4" that is not yet on disk shows the button, while a type
        // without "mp4" hides it regardless.
        if (this.hasDownloadedFile() || !entry.getType().contains("mp4")) {
            downloadButton.setVisibility(View.GONE);
        } else {
            downloadButton.setVisibility(View.VISIBLE);

            // The listener is attached each time the button is shown and opens the download menu
            // anchored to the button.
            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DownloadHelper.showDownloadMenu(Mp4VideoViewActivity.this, entry, downloadButton);
                }
            });
        }
    }

    @Override
    public void startPlayback() {
        // A downloaded copy takes precedence over the remote link.
        String local = findLocalFile();
        if (local != null) {
            playUrl(local);
        } else {
            playRemote();
        }
    }

    @Override
    protected void updateSubtitle() {
        // Subtitles are chosen from the seek bar's progress relative to its max.
        showSubtitle(seekBar.getProgress(), seekBar.getMax(), subtitleText);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mp4_video_layout);

        if (getIntent() == null) {
            RssHelper.showLinkError(this);
            return;
        }

        // Get the entry and the video link from the extras sent in the intent
        entry = (Entry) getIntent().getSerializableExtra("entry_extra");
        // The link is read from its own extra, separately from the entry.
        videoLink = getIntent().getExtras().getString("video_link");


        initViews();
        this.videoView = (VideoView) findViewById(R.id.video_view);

        // -1 marks the duration as unknown, and the timers skip their seek bar updates while
        // getDuration still returns -1.
        duration = -1;


        // Find the controls in the view and interact with them
        mediaControls = (LinearLayout) findViewById(R.id.mediacontroller_layout);
        loadingBar = (ProgressBar) findViewById(R.id.progressbar_video);
        totalTimeText = (TextView) findViewById(R.id.mediacontroller_time_total);
        currentTimeText = (TextView) findViewById(R.id.mediacontroller_time_current);
        videoFrame = (RelativeLayout) findViewById(R.id.videoframelayout);
        loadingBar.setVisibility(View.VISIBLE);
        // Both icons are loaded once and captured by the play/pause listener.
        final Drawable playIcon = getResources().getDrawable(R.drawable.mediacontroller_play);
        final Drawable pauseIcon = getResources().getDrawable(R.drawable.mediacontroller_pause);
        playPauseButton = (ImageButton) findViewById(R.id.mediacontroller_play_pause);
        subtitleText = (TextView) findViewById(R.id.subtitle_tv);


        // Hide the loading indicator once the video is prepared
        this.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Setting prepared lets onTouchEvent pass touches on to the superclass from now
                // on.
                prepared = true;
                loadingBar.setVisibility(View.GONE);
            }
        });

        // Toggle between play and pause
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When playing, the button shows the play icon and pauses. Otherwise it shows the
                // pause icon and calls startPlayback, which resumes through the currentLink match.
                if (videoView != null && videoView.isPlaying()) {
                    playPauseButton.setImageDrawable(playIcon);
                    videoView.pause();
                } else {
                    playPauseButton.setImageDrawable(pauseIcon);
                    startPlayback();
                }
            }
        });

        seekBar = (SeekBar) findViewById(R.id.mediacontroller_seekbar);
        seekBar.setOnSeekBarChangeListener(this);

        progressTimer = new Timer();
        progressTask = new TimerTask() {
            @Override
            public void run() {
                // Timer tasks run off the main thread, so each update is posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (videoView != null) {
                            duration = videoView.getDuration();
                            // The buffer percentage (0..100) is scaled to the 0..1000 bar.
                            int secondaryProgress = videoView.getBufferPercentage() * 10;
                            // The buffer level stops updating once either the bar or the new value
                            // reaches 1000. Example: 73% buffered gives 730.
                            if (seekBar.getSecondaryProgress() != 1000 && secondaryProgress != 1000
                                    && duration != -1) {
                                seekBar.setSecondaryProgress(secondaryProgress);
                            }
                            if (totalTimeText != null) {
                                totalTimeText.setText(TimeFormatter.formatTime(duration));
                            }
                            if (currentTimeText != null) {
                                currentTimeText.setText(TimeFormatter.formatTime(videoView.getCurrentPosition()));
                            }
                        }
                    }
                });
            }
        };
        // The first run comes after one second, then one runs every second.
        progressTimer.scheduleAtFixedRate(progressTask, 1000, 1000);

        bufferTimer = new Timer();
        bufferTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (videoView != null) {
                            duration = videoView.getDuration();
                            // The buffer percentage (0..100) is scaled to the 0..1000 bar.
                            int secondaryProgress = videoView.getBufferPercentage() * 10;
                            int progress = videoView.getCurrentPosition();
                            // Example: a position of 30000 ms in a 120000 ms video gives 30000 /
                            // 120000 × 1000 = 250 on the bar.
                            if (progress != -1 && duration != -1) {
                                seekBar.setSecondaryProgress(secondaryProgress);
                                seekBar.setProgress((int) ((float) progress / duration * 1000.0F));
                            }
                        }
                    }
                });
            }
        };
        bufferTimer.scheduleAtFixedRate(bufferTask, 1000, 1000);

        // View.INVISIBLE, so the controls start hidden, matching controlsVisible being false.
        setControlsVisibility(View.INVISIBLE);
        // All listeners and timers are in place before the base activity prepares playback.
        preparePlayback();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver and both timers are released here, so neither keeps running after the
        // activity is gone.
        broadcastRegistrar.unregisterReceiver(downloadReceiver);
        progressTimer.cancel();
        bufferTimer.cancel();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (videoView != null && videoView.isPlaying()) {
            // Only playing video is paused and its position saved, so a video the user had already
            // paused is not restarted on resume.
            videoView.pause();
            // The position is saved only if the video was playing, so a video the user paused
            // stays paused on return.
            savedPosition = videoView.getCurrentPosition();
            // Logs the saved position to standard output.
            System.out.println("RssPlay SavePos onPause " + savedPosition);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Fires for user drags and also for the timer's setProgress calls, so subtitles follow
        // playback every second.
        showSubtitle(progress, seekBar.getMax(), subtitleText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // -1 means no position is waiting to be restored.
        if (savedPosition != -1) {
            videoView.seekTo(savedPosition);
            videoView.start();
            System.out.println("RssPlay SavePos onResume " + savedPosition);
            // Resetting to -1 keeps a later resume without a pause-while-playing from seeking
            // again.
            savedPosition = -1;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Example: a progress of 500 in a 90000 ms video seeks to 90000 × 500 / 1000 = 45000 ms.
        int progress = seekBar.getProgress();
        // While the duration is 0 or unknown, no seek happens, but the subtitle is still updated.
        if (duration != 0 && duration != -1) {
            videoView.seekTo((int) ((float) duration * progress / 1000.0F));
        }
        showSubtitle(progress, seekBar.getMax(), subtitleText);
    }

    /**
     * Auto toggling controls action Bar
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every ACTION_DOWN flips the controls, so a tap while they are visible hides them.
        if ((actionBar != null) && (event.getAction() == MotionEvent.ACTION_DOWN)) {
            toggleControls();
        }
        // Before the first prepare, touches are reported as not handled.
        if (prepared) {
            return super.onTouchEvent(event);
        }
        return false;
    }

    private void registerDownloadReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("pis.android.rss.rssplayer.RECEIVE_DOWNLOAD");
        broadcastRegistrar.registerReceiver(downloadReceiver, filter);
    }

}
