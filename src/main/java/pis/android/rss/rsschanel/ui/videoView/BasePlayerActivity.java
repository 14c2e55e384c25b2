/*
 * Reads an Entry from the launching intent and gets each of its subtitle files, from local storage
 * when already downloaded and otherwise through a download task. It parses each file into timed
 * text that it stores on the entry under its language. A shared counter makes the subclass's
 * startPlayback run once every subtitle has finished, whether or not it loaded. Subclasses then
 * pass seek positions to showSubtitle, and showCaptionMenu lets the user switch language before
 * calling updateSubtitle. onResume records a screen view with the analytics tracker.
 */
package pis.android.rss.rsschanel.ui.videoView;

import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import pis.android.rss.rsschanel.download.DownloadHelper;
import pis.android.rss.rsschanel.download.FileDownloadTask;
import pis.android.rss.rsschanel.entry.Entry;
import pis.android.rss.rsschanel.entry.SubTitle;

import unnamed.AnalyticsHits;
import unnamed.AnalyticsManager;
import unnamed.Caption;
import unnamed.SubtitleParser;
import unnamed.TimedTextObject;
import unnamed.Tracker;

/**
 * Subclasses supply startPlayback and updateSubtitle. The entry must be set by onCreate before
 * preparePlayback, showSubtitle or showCaptionMenu run, because each of them dereferences it.
 */
public abstract class BasePlayerActivity extends WakeLockActivity {

    protected ImageView posterView, logoView, captionButton;
    protected ProgressBar loadingBar;

    protected Entry entry;
    protected long duration;

    /**
     * "None" is the value for no caption. preparePlayback replaces it with the first subtitle's
     * language only while it still holds "None".
     */
    protected String selectedLang = "None";

    /**
     * Counts every finished subtitle, whether it loaded or failed. startPlayback fires when
     * this equals the subtitle list size.
     */
    private int loadedSubtitles = 0;

    /**
     * Adds a checkable menu item titled with the language and checks it only when it equals
     * selectedLang, so the current choice shows as ticked.
     */
    private void addLanguageItem(String language, PopupMenu menu) {
        MenuItem languageItem = menu.getMenu().add(language);
        languageItem.setCheckable(true);
        if (language.equals(selectedLang)) {
            languageItem.setChecked(true);
        } else languageItem.setChecked(false);
    }

    abstract protected void startPlayback();

    /**
     * A null filePath marks a failed download. It still advances the counter, so one bad subtitle
     * cannot block playback. A file that parses to null is skipped the same way.
     */
    private void onSubtitleLoaded(String filePath, SubTitle subTitle) {
        loadedSubtitles++;
        //a subtitle finished loading
        Log.e("checkSubtitleCompleted " + loadedSubtitles, "");

        if (filePath != null) {
            TimedTextObject tto = SubtitleParser.parse(filePath);
            if (tto != null) {
                tto.language = subTitle.getLang();

                entry.addTimedText(tto);

            }
        }

        // Exact equality, so startPlayback fires once, on the last subtitle to finish.
        if (loadedSubtitles == entry.getSubTitles().size()) {
            startPlayback();
        }
    }

    /**
     * Shows the caption of the selected language for the given playback position.
     */
    protected void showSubtitle(int position, int max, TextView videoText) {

        if (selectedLang.equals("None")) {
            videoText.setText("");
            return;
        }

        TimedTextObject tto = entry.getTimedTextObject(selectedLang);

        if (tto != null && tto.captions != null) {

            // An empty caption list returns without touching the text, so any earlier caption
            // stays on screen.
            if (tto.captions.size() == 0) return;

            // The position is on the seek bar's 0..max scale; subtitle times are ms of the media
            int convertedTime = (int) (position * 1.0f / max * duration);

            Caption subtitle = SubtitleParser.findCaption(tto.captions, convertedTime);

            // When no caption is found the view keeps its previous text. Caption text is rendered
            // as HTML, so tags in the subtitle file take effect.
            if (subtitle != null) {
                videoText.setText(Html.fromHtml(subtitle.text));
            }
        }
    }

    abstract protected void updateSubtitle();

    protected void showCaptionMenu(View v) {

        PopupMenu popup = new PopupMenu(this, v);

        // "None" is always the first item, followed by one item per parsed timed text in the map's
        // iteration order.
        addLanguageItem("None", popup);

        Map<String, TimedTextObject> tt = entry.getTimedTextObjects();

        if (tt != null && tt.size() > 0) {
            for (TimedTextObject tto : entry.getTimedTextObjects().values()) {
                addLanguageItem(tto.language, popup);
            }
        }

        popup.show();
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // The item title becomes the language key, so picking "None" clears the caption in
                // showSubtitle.
                selectedLang = item.getTitle().toString();
                updateSubtitle();
                return true;
            }
        });
    }

    protected void downloadSubtitle(final SubTitle subTitle) {
        String currentSubLink = subTitle.getLinkSub();
        // The local file name is derived from the link. Both listener outcomes go to
        // onSubtitleLoaded: success passes the saved path and failure passes null.
        new FileDownloadTask(DownloadHelper.getFileNameFromPath(currentSubLink), new FileDownloadTask.DownloadListener() {
            @Override
            public void onSuccess(String targetFile) {
                onSubtitleLoaded(targetFile, subTitle);
            }

            @Override
            public void onFailure(String s) {
                onSubtitleLoaded(null, subTitle);
            }
        }).execute(currentSubLink);
    }

    /**
     * Tells whether the entry has any subtitles.
     */
    protected boolean hasCaptions() {
        return entry.getSubTitles() != null && entry.getSubTitles().size() > 0;
    }

    protected void preparePlayback() {
        List<SubTitle> subTitles = entry.getSubTitles();

        // With no subtitles, playback starts at once and the counter is never used.
        if (!hasCaptions()) {
            startPlayback();
            return;
        }

        for (final SubTitle subtitle : subTitles) {

            if ("None".equals(selectedLang)) selectedLang = subtitle.getLang();

            // Cached subtitles are parsed at once inside this loop, so if all of them are cached,
            // startPlayback runs before the loop ends. With three subtitles where two are cached,
            // the loop brings the counter to 2 and the third download's callback brings it to 3,
            // which triggers playback.
            if (DownloadHelper.isSubtitleDownloaded(subtitle.getLinkSub())) {

                onSubtitleLoaded(DownloadHelper.getSubtitlePath(subtitle.getLinkSub()), subtitle);

            } else {

                downloadSubtitle(subtitle);

            }
        }


    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The entry arrives serialized under "entry_extra". If it is absent, entry stays null and
        // the later calls that use it fail.
        entry = (Entry) getIntent().getSerializableExtra("entry_extra");

    }

    @Override
    protected void onResume() {
        super.onResume();

        Tracker t = AnalyticsManager.getInstance().getTracker(AnalyticsManager.TrackerName.APP);
        t.setScreenName("Player View");
        // Send a screen view.
        t.send(new AnalyticsHits.ScreenViewBuilder().build());
    }


}
