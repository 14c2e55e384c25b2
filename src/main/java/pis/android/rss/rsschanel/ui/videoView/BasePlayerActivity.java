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

import unnamed.AdRequest;
import unnamed.AnalyticsManager;
import unnamed.Caption;
import unnamed.SubtitleParser;
import unnamed.TimedTextObject;
import unnamed.Tracker;

/**
 * Base for player screens: loads the subtitles of the entry passed in the intent and shows the
 * caption for the selected language.
 */
public abstract class BasePlayerActivity extends WakeLockActivity {

    protected ImageView posterView, logoView;
    protected ProgressBar loadingBar;

    protected Entry entry;
    protected long timeScale;

    /**
     * "None" means subtitles are off. It is also the first item in the language menu.
     */
    protected String selectedLang = "None";

    /**
     * Counts every finished subtitle, whether it loaded or failed. onSubtitlesReady fires when
     * this equals the subtitle list size.
     */
    private int loadedSubtitles = 0;

    private void addLanguageItem(String language, PopupMenu menu) {
        MenuItem languageItem = menu.getMenu().add(language);
        languageItem.setCheckable(true);
        if (language.equals(selectedLang)) {
            languageItem.setChecked(true);
        } else languageItem.setChecked(false);
    }

    abstract protected void onSubtitlesReady();

    /**
     * Runs once per subtitle, with a null path on failure. The counter must rise even then, or
     * readiness is never reported.
     */
    private void onSubtitleLoaded(String filePath, SubTitle subParam) {
        loadedSubtitles++;
        //a subtitle finished loading
        Log.e("checkSubtitleCompleted " + loadedSubtitles, "");

        if (filePath != null) {
            TimedTextObject tto = SubtitleParser.parse(filePath);
            if (tto != null) {
                tto.language = subParam.getLang();

                entry.addTimedText(tto);

            }
        }

        // Exact equality, so onSubtitlesReady fires once, on the last subtitle to finish.
        if (loadedSubtitles == entry.getSubTitles().size()) {
            onSubtitlesReady();
        }
    }

    /**
     * Shows the caption of the selected language for the given playback position.
     */
    protected void showSubtitleAt(int positionMs, int duration, TextView videoText) {

        if (selectedLang.equals("None")) {
            videoText.setText("");
            return;
        }

        TimedTextObject tto = entry.getTimedTextObject(selectedLang);

        if (tto != null && tto.captions != null) {

            if (tto.captions.size() == 0) return;

            //problem: our subtitle times and entry's duration are not in the same time scale
            int convertedTime = (int) (positionMs * 1.0f / duration * timeScale);

            Caption subtitle = SubtitleParser.findCaption(tto.captions, convertedTime);

            // When no caption covers the position, the previous text stays on screen.
            if (subtitle != null) {
                videoText.setText(Html.fromHtml(subtitle.content));
            }
        }
    }

    abstract protected void onSubtitleSelected();

    protected void showSubtitleMenu(View v) {

        PopupMenu popup = new PopupMenu(this, v);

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
                // showSubtitleAt.
                selectedLang = item.getTitle().toString();
                onSubtitleSelected();
                return true;
            }
        });
    }

    protected void downloadSubtitle(final SubTitle subTitle1) {
        String currentSubLink = subTitle1.getLinkSub();
        new FileDownloadTask(DownloadHelper.getFileNameFromPath(currentSubLink), new FileDownloadTask.DownloadListener() {
            @Override
            public void onSuccess(String targetFile) {
                onSubtitleLoaded(targetFile, subTitle1);
            }

            @Override
            public void onFailure(String s) {
                // A failed download still counts toward the total.
                onSubtitleLoaded(null, subTitle1);
            }
        }).execute(currentSubLink);
    }

    /**
     * Tells whether the entry has any subtitles.
     */
    protected boolean hasSubtitles() {
        return entry.getSubTitles() != null && entry.getSubTitles().size() > 0;
    }

    protected void loadSubtitles() {
        List<SubTitle> subTitles = entry.getSubTitles();

        // With no subtitles, readiness is reported at once so subclasses don't wait.
        if (!hasSubtitles()) {
            onSubtitlesReady();
            return;
        }

        for (final SubTitle subtitle : subTitles) {

            // The first subtitle's language becomes the default while none is chosen.
            if ("None".equals(selectedLang)) selectedLang = subtitle.getLang();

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

        // Read from "entry_extra". The other methods dereference entry without a null check.
        entry = (Entry) getIntent().getSerializableExtra("entry_extra");

    }

    @Override
    protected void onResume() {
        super.onResume();

        Tracker t = AnalyticsManager.getInstance().getTracker(AnalyticsManager.TrackerId.APP);
        t.setScreenName("Player View");
        // Send a screen view.
        t.send(new AdRequest.Builder().build());
    }


}
