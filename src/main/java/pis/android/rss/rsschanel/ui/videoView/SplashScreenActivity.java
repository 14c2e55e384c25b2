/*
 * Shows an interstitial ad before an entry plays, at most once per two minutes across instances.
 * It then either plays the entry through RssHelper.playEntry or returns RESULT_OK when the
 * "SHOULD_BACK" extra is true. When an ad is due, onCreate starts loading it behind a progress
 * dialog and starts a 7-second timeout. timedOut is the shared flag that ends the wait, set by
 * whichever comes first: the ad loading, the ad failing, the timeout, or the activity pausing.
 * onResume then shows a loaded ad, or proceeds if the wait has ended.
 */
package pis.android.rss.rsschanel.ui.videoView;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.rssvideochannel.app.R;

import java.util.Timer;
import java.util.TimerTask;

import pis.android.rss.rsschanel.entry.Entry;

import unnamed.RssHelper;

/**
 * Activity that displays Interstitial ads
 */
public class SplashScreenActivity extends WakeLockActivity {

    private InterstitialAd interstitialAd;

    private Entry entry;

    private ProgressDialog progressDialog;

    /**
     * Static, so the two-minute interval spans every instance of this activity in the process.
     */
    private static long lastAdRequestTime;

    private boolean adRequested;

    private boolean timedOut = false;

    private boolean shouldReturnResult = false;

    private Timer timeoutTimer;

    private void showProgress(Activity activity) {

        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(activity.getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Both branches end with finish, so the splash never stays on screen after proceeding.
     */
    private void proceed() {
        if (!shouldReturnResult) {
            RssHelper.playEntry(SplashScreenActivity.this, entry);
        } else {
            setResult(Activity.RESULT_OK);
        }
        finish();
    }

    /**
     * Called when activity is first created
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash_layout);

        entry = (Entry) getIntent().getSerializableExtra("entry_tag");

        shouldReturnResult = getIntent().getBooleanExtra("SHOULD_BACK", false);

        // 120000 ms is two minutes. While lastAdRequestTime is still 0, the difference is large
        // and an ad is requested.
        boolean shouldShowAd = ((System.currentTimeMillis() - lastAdRequestTime) > 120000);
        if (shouldShowAd) {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");
            interstitialAd.setAdListener(new AdListener() {

                @Override
                public void onAdClosed() {
                    // Closing the ad takes no action of its own here.
                    super.onAdClosed();
                }

                // Ad is ready: show it unless the timeout has already passed
                @Override
                public void onAdLoaded() {
                    dismissProgress();
                    if (!timedOut) {
                        // Ending the wait and cancelling the timeout keep proceed from running
                        // while the ad is on screen.
                        timedOut = true;
                        timeoutTimer.cancel();
                        interstitialAd.show();
                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    // Once the wait has ended (timeout or leaving the screen), proceed is not
                    // run again here.
                    if (!timedOut) {
                        timedOut = true;
                        timeoutTimer.cancel();
                        proceed();
                    }
                }
            });

            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("YOUR_TEST_DEVICE_ID").build();

            interstitialAd.loadAd(adRequest);

            timeoutTimer = new Timer();
            timeoutTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Timer threads cannot touch the activity, so the flag and proceed are handled
                    // on the main looper, where the ad callbacks read them.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (!timedOut) {
                                timedOut = true;
                                proceed();
                            }
                        }
                    });
                }
            }, 7000);

            // adRequested limits the work in onPause and onResume to runs where an ad was
            // requested.
            adRequested = true;
            showProgress(this);
            // The time is recorded when the ad is requested, not when it is shown, so a failed
            // load also starts the two-minute interval.
            lastAdRequestTime = System.currentTimeMillis();
        } else {
            // With no ad due, the entry plays or the result returns straight away.
            proceed();
            adRequested = false;
        }
    }

    /**
     * When an activity is paused
     */
    @Override
    public void onPause() {
        // Leaving the screen ends the wait, so neither the timeout nor a late failure calls
        // proceed while the activity is in the background.
        if (adRequested) {
            timeoutTimer.cancel();
            timedOut = true;
            dismissProgress();
        }
        super.onPause();
    }

    /**
     * Called when activity resumes
     */
    @Override
    public void onResume() {
        super.onResume();
        if (adRequested) {
            // On return, a loaded ad is shown. Otherwise, if the wait has ended, the activity
            // proceeds without one.
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            } else if (timedOut) {
                proceed();
            }
        }
    }
}
