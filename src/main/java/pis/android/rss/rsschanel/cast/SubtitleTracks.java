/*
 * Turns one SubTitle into a Cast text track of subtitle subtype, logging its link and language
 * first.
 */
package pis.android.rss.rsschanel.cast;

import com.google.android.gms.cast.MediaTrack;

import pis.android.rss.rsschanel.entry.SubTitle;

import unnamed.AppLog;

/**
 * Builds subtitle tracks
 */

public class SubtitleTracks {
    public static String TAG = "b";
    /**
     * rowIndex becomes the track id, so tracks of one media item need distinct values to be told
     * apart. The language string serves as both the visible name and the language code, and the
     * subtitle link becomes the content id.
     */
    public static MediaTrack buildTrack(SubTitle subTitle, long rowIndex) {
        AppLog.log(TAG, "subTitle.getLinkSub() : " + subTitle.getLinkSub() ) ;
        AppLog.log(TAG, "subTitle.getLang() : " + subTitle.getLang() ) ;
        return new MediaTrack.Builder(rowIndex, MediaTrack.TYPE_TEXT)
                .setName(subTitle.getLang()).setSubtype(MediaTrack.SUBTYPE_SUBTITLES).setContentId(subTitle.getLinkSub())
                .setLanguage(subTitle.getLang()).build() ;
    }
}
