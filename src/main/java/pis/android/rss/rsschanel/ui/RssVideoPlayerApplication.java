/*
 * Application entry point: it keeps a static instance and initializes the SDK and analytics. On
 * first launch it seeds one sample channel, and it calls the download directory helpers at
 * startup.
 */
package pis.android.rss.rsschanel.ui;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import pis.android.rss.rsschanel.download.DownloadHelper;
import pis.android.rss.rsschanel.entry.Channel;

import unnamed.AnalyticsManager;
import unnamed.RssHelper;
import unnamed.SdkConfig;
import unnamed.SdkInitializer;

public class RssVideoPlayerApplication extends Application {

    private SharedPreferences prefs;

    /**
     * Assigned at the start of onCreate, before any activity runs.
     */
    private static RssVideoPlayerApplication instance;

    /**
     * Calls the subtitle and video directory getters at startup and discards their results.
     */
    private void initDownloads() {
        DownloadHelper.getSubtitleDirectory();
        DownloadHelper.getVideoDirectory();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;

        SdkInitializer.initialize(this, new SdkConfig());

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // A boolean in default preferences makes the sample channel insert only on the first
        // launch; commit writes the flag synchronously, right after the insert.
        if (!prefs.getBoolean("PREF_SAVE_SAMEPLE_RSS", false)) {
            Channel demo = new Channel("Sample RSS Channel", "http://feeds.example/sample.xml");
            RssHelper.insertChannel(getApplicationContext(), demo);

            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("PREF_SAVE_SAMEPLE_RSS", true);
            edit.commit();
        }

        AnalyticsManager.initialize(this);

        initDownloads();
    }
}
