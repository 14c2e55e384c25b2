/*
 * Runs entry downloads as a started service and reports them through local broadcasts. Each start
 * intent carries an entry and a file name; the name is set on the entry, and the entry goes into a
 * map keyed by its film URL. DownloadHelper.downloadEntry then starts the transfer with a
 * callback. That callback saves the entry on start and removes it from the map on finish, error or
 * stop. On error or stop it also deletes the stored entry, and every event broadcasts a
 * DownloadProgress. Destroying the service asks the registry to stop each download still in the
 * map.
 */
package pis.android.rss.rsschanel.download;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import pis.android.rss.rsschanel.entry.Entry;

import unnamed.AppLog;
import unnamed.DownloadCallback;
import unnamed.DownloadRegistry;
import unnamed.EntryStore;

public class DownloadService extends Service {



    /**
     * The broadcast payload. progress is set only for DOWNLOADING and STOPPED, and filePath only
     * for FINISHED; unset fields keep their defaults of 0 or null.
     */
    public class DownloadProgress implements Serializable {
        public int progress;
        public DownloadState status;
        public String url;
        public String filePath;
    }


    /**
     * Holds downloads not yet finished, failed or stopped, keyed by film URL. Starting the same
     * URL again replaces the map value, and startDownload is still called again.
     */
    private Map<String, Entry> activeDownloads = new HashMap<>();


    public enum DownloadState {
        DOWNLOADING, STOPPED, ERROR, FINISHED
    }

    private void broadcastProgress(DownloadProgress progress) {
        // Receivers must register for this exact action with LocalBroadcastManager, because
        // receivers registered with the system do not get local broadcasts.
        Intent intent = new Intent("pis.android.rss.rssplayer.RECEIVE_DOWNLOAD");
        intent.putExtra("progress", progress);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public void onDestroy() {
        for (String url : activeDownloads.keySet()) {
            DownloadRegistry.getInstance(getApplicationContext()).stopDownload(url);
        }
        super.onDestroy();
    }

    private void removeDownload(Entry entry) {
        activeDownloads.remove(entry.getFilmUrl());
    }

    private void trackDownload(Entry entry) {
        activeDownloads.put(entry.getFilmUrl(), entry);
        startDownload(entry);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra("entry_extra") && intent.hasExtra("file_name")) {
            Entry entry = (Entry) intent.getSerializableExtra("entry_extra");
            String fileName = intent.getStringExtra("file_name");
            // The name must be set before trackDownload because downloadEntry reads getFileName to
            // choose the target file.
            entry.setFileName(fileName);
            trackDownload(entry);
        }
        // With START_STICKY the system may restart the service with a null intent, which the check
        // above skips.
        return START_STICKY;
    }

    public void startDownload(final Entry entry) {
        Toast.makeText(this, "Download started", Toast.LENGTH_SHORT).show();

        DownloadHelper.downloadEntry(getApplicationContext(), entry, new DownloadCallback() {
            @Override
            public void onProgress(int progress) {
                super.onProgress(progress);
                AppLog.log("@@@@@@Progress Download " + progress, "");
                DownloadProgress data = new DownloadProgress();
                data.progress = progress;

                data.status = DownloadState.DOWNLOADING;
                // Each event names its download by film URL, or by the entry link when the film
                // URL is null, so receivers can match it to their entry.
                data.url = entry.getFilmUrl() == null ? entry.getLink() : entry.getFilmUrl();
                broadcastProgress(data);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                super.onError(errorCode, errorMsg);
                AppLog.log("@@@@@@Download onError!\n " + errorMsg, "");
                removeDownload(entry);
                DownloadProgress data = new DownloadProgress();
                data.url = entry.getFilmUrl() == null ? entry.getLink() : entry.getFilmUrl();
                data.status = DownloadState.ERROR;
                broadcastProgress(data);
                // Error and stop both delete the record saved in onStart, so only finished
                // downloads keep one; no file is deleted here.
                EntryStore.deleteEntry(getApplicationContext(), entry);
            }

            @Override
            public void onStart(String path, String name, int appId) {
                super.onStart(path, name, appId);
                EntryStore.saveEntry(getApplicationContext(), entry);
            }

            @Override
            public void onFinish(File file) {
                super.onFinish(file);
                AppLog.log("@@@@@@Download onFinish! " + file.getAbsolutePath(), "");
                removeDownload(entry);
                DownloadProgress data = new DownloadProgress();
                data.url = entry.getFilmUrl() == null ? entry.getLink() : entry.getFilmUrl();
                data.filePath = file.getAbsolutePath();
                data.status = DownloadState.FINISHED;
                broadcastProgress(data);
            }

            @Override
            public void onStop(int progress) {
                super.onStop(progress);
                AppLog.log("@@@@@@Download Stopped! " + progress, "");
                removeDownload(entry);
                DownloadProgress data = new DownloadProgress();
                data.url = entry.getFilmUrl() == null ? entry.getLink() : entry.getFilmUrl();
                data.progress = progress;
                data.status = DownloadState.STOPPED;
                broadcastProgress(data);
                EntryStore.deleteEntry(getApplicationContext(), entry);
            }

        });
    }
}
