/*
 * Drives the user-facing download flow for entries and fixes where videos and subtitles are stored
 * under external storage. A popup menu or a name dialog turns an entry into a sanitized ".mp4"
 * file name and checks that the name is free in the video directory. It then hands the entry to
 * DownloadService through an intent, and the service calls downloadEntry to pass the URL and file
 * name to the download registry. The save and edit dialogs share one static dialog reference that
 * their buttons dismiss. Other helpers report whether a video or subtitle exists and delete a
 * video along with its stored entry.
 */
package pis.android.rss.rsschanel.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.rssvideochannel.app.R;

import java.io.File;

import pis.android.rss.rsschanel.entry.Entry;

import unnamed.DownloadCallback;
import unnamed.DownloadRegistry;
import unnamed.EntryStore;
import unnamed.PermissionHelper;

public class DownloadHelper {
    /**
     * Both directory paths are fixed when the class loads, built from the external storage root.
     */
    private static final String subtitleDirectory = Environment.getExternalStorageDirectory() + File.separator + "RssChannel" + File.separator + "SubTitle";
    public static final String videoDirectory = Environment.getExternalStorageDirectory() + File.separator + "RssChannel" + File.separator + "Video";

    public interface EditCallback {
        void onComplete();
    }

    /**
     * Holds whichever dialog showSaveDialog or showEditDialog created last; the buttons of both
     * dialogs dismiss through this field, not through their own instance.
     */
    private static Dialog currentDialog;

    /**
     * Missing directories are created with mkdirs before the path is returned, so callers can
     * build files under it directly. The path is returned even if mkdirs fails.
     */
    public static String getVideoDirectory() {
        File directory = new File("RssChannel");
        if (!directory.exists()) {
            directory.mkdirs();
        }
        directory = new File(videoDirectory);
        if (!directory.exists()) {
            directory.mkdirs();
        }
        return videoDirectory;
    }

    public static String getFileNameFromPath(String path) {
        return path.substring(path.lastIndexOf('/') + 1, path.length());
    }

    private static String toFileName(String name) {
        if (name == null) {
            return null;
        }
        String result = name.replace('/', '_').replace(File.separatorChar, '_');
        if (result.equals(".") || result.equals("..")) {
            result = result.replace('.', '_');
        }
        return result;
    }

    public static void showDownloadMenu(final Activity activity, final Entry entry, View v) {
        // When the storage permission check fails, the method returns before building the menu, so
        // no download can start from here.
        if (!PermissionHelper.ensureStoragePermission(activity)) {
            return;
        }

        PopupMenu menu = new PopupMenu(activity, v);
        menu.inflate(R.menu.download);
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.menu_item_use_default: {
                        // The default name is the entry's feed name plus ".mp4"; if a file with
                        // that name exists, a toast reports it and nothing is overwritten.
                        String fileName = (toFileName(entry.getRssName()) + ".mp4");

                        if (fileExists(fileName)) {
                            Toast.makeText(activity, activity.getString(R.string.file_name_is_existed), Toast.LENGTH_SHORT).show();
                        } else {
                            startDownloadService(activity, entry, fileName);
                        }
                        return true;
                    }
                    case R.id.menu_item_new_name: {
                        showSaveDialog(activity, entry);
                        return true;
                    }
                }
                return false;
            }
        });
        menu.show();
    }

    private static void startDownloadRequest(Context context, String url,
                                             String fileDir, String fileName,
                                             DownloadCallback callback) {
        // The only caller is downloadEntry, which DownloadService calls with its own callback, so
        // the registry's events reach that service.
        DownloadRegistry.getInstance(context).download(url, fileDir, fileName, null, callback);
    }

    public static void showSaveDialog(final Context context, final Entry entry) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.dialog_save_video, null);
        final EditText editText = (EditText) dialogView.findViewById(R.id.name_video_et);

        Button cancelBt = (Button) dialogView.findViewById(R.id.cancel_bt);
        cancelBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentDialog != null) {
                    currentDialog.dismiss();
                }
            }
        });

        Button downloadBt = (Button) dialogView.findViewById(R.id.download_bt);
        downloadBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String videoName = editText.getText().toString();
                // An empty field falls back to the entry's feed name, so leaving it blank gives
                // the same file name as the default menu item.
                if (videoName.length() == 0) {
                    videoName = entry.getRssName();
                }
                videoName = toFileName(videoName) + ".mp4";

                if (fileExists(videoName)) {
                    Toast.makeText(context, context.getString(R.string.file_name_is_existed), Toast.LENGTH_SHORT).show();
                } else {
                    startDownloadService(context, entry, videoName);
                    // The dialog closes only once a download has been handed to the service; on a
                    // name clash it stays open so another name can be typed.
                    currentDialog.dismiss();
                }
            }
        });

        builder.setView(dialogView);
        // Back and outside taps are disabled, so the dialog closes only through its two buttons.
        builder.setCancelable(false);
        currentDialog = builder.create();
        currentDialog.show();
        currentDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    public static void downloadEntry(final Context context, Entry entry, DownloadCallback downloadCallback) {
        // A file name already set on the entry wins, as DownloadService sets it from the intent;
        // otherwise the sanitized feed name is used, and in that case no ".mp4" is appended.
        String fileName = toFileName(entry.getFileName() == null ? entry.getRssName() : entry.getFileName());
        startDownloadRequest(context, entry.getFilmUrl(), getVideoDirectory(), fileName, downloadCallback);
    }

    public static void startDownloadService(Context context, Entry entry, String fileName) {
        Intent service = new Intent(context, DownloadService.class);
        // The keys "entry_extra" and "file_name" must match what DownloadService.onStartCommand
        // reads; the service ignores an intent missing either one.
        service.putExtra("entry_extra", entry);
        service.putExtra("file_name", fileName);
        context.startService(service);
    }

    public static void showEditDialog(final Context context, final Entry entry, final EditCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.dialog_edit_video, null);
        final EditText editText = (EditText) dialogView.findViewById(R.id.name_video_et);
        // Assumes the stored file name ends in ".mp4" and strips those four characters for
        // editing, e.g. "clip.mp4" shows "clip"; a null name or one shorter than four characters
        // throws here.
        editText.setText(entry.getFileName().substring(0, entry.getFileName().length() - ".mp4".length()));
        dialogView.findViewById(R.id.cancel_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentDialog != null) {
                    currentDialog.dismiss();
                }
            }
        });

        dialogView.findViewById(R.id.download_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String videoName = editText.getText().toString();
                // An empty name changes nothing and leaves the dialog open.
                if (videoName.isEmpty()) return;
                // The typed text becomes the entry's title and is written through EntryStore; the
                // callback runs before the dialog is dismissed.
                entry.setTitle(videoName);
                EntryStore.updateEntry(context, entry);
                if (callback != null) {
                    callback.onComplete();
                }

                currentDialog.dismiss();
            }
        });

        builder.setView(dialogView);
        builder.setCancelable(false);
        currentDialog = builder.create();
        currentDialog.show();
        currentDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Looks in the video directory for the entry's stored file name; a null entry counts as not
     * downloaded.
     */
    public static boolean isDownloaded(Entry entry) {
        if (entry == null) {
            return false;
        }

        File f = new File(getVideoDirectory() + File.separator + entry.getFileName());
        return f.exists();
    }

    public static String getSubtitleDirectory() {
        File directory = new File("RssChannel");
        if (!directory.exists()) {
            directory.mkdirs();
        }
        directory = new File(subtitleDirectory);
        if (!directory.exists()) {
            directory.mkdirs();
        }
        return subtitleDirectory;
    }

    /**
     * A subtitle file is named after the last segment of its URL, so two URLs ending in the same
     * name map to the same local file.
     */
    public static String getSubtitlePath(String subTitleUrl) {
        return getSubtitleDirectory() + File.separator + getFileNameFromPath(subTitleUrl);
    }

    public static void deleteDownload(Context context, Entry entry) {
        // The stored entry is removed first, then the video file if it exists; the result of
        // delete is not checked.
        EntryStore.deleteEntry(context, entry);
        File video = new File(getVideoDirectory() + File.separator + entry.getFileName());

        if (video.exists()) {
            video.delete();
        }
    }

    public static boolean isSubtitleDownloaded(String subTitleUrl) {
        return new File(getSubtitleDirectory() + File.separator + getFileNameFromPath(subTitleUrl)).exists();
    }

    /**
     * fileName is relative to the video directory, which this call also creates if it is missing.
     */
    public static boolean fileExists(String fileName) {
        return new File(getVideoDirectory(), fileName).exists();
    }
}
