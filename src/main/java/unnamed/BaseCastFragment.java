package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.BaseAdapter;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import pis.android.rss.rsschanel.cast.SubtitleTracks;
import pis.android.rss.rsschanel.entry.Entry;
import pis.android.rss.rsschanel.entry.SubTitle;
import pis.android.rss.rsschanel.ui.BaseListFragment;

/**
 * Base class for all Entry showing fragment.
 * <p/>
 * Contains:
 * - List of Entry
 * - Cast functionality
 */

public abstract class BaseCastFragment<A extends BaseAdapter> extends BaseListFragment implements StringProvider {
    /**
     * A new counter's first value is always 0, so the code is 0.
     */
    public static final int castRequestCode = new AtomicInteger().getAndIncrement();
    protected A adapter;
    protected com.google.android.gms.cast.framework.b castContext;
    protected com.google.android.gms.cast.framework.c castSession;
    protected com.google.android.gms.cast.framework.h<com.google.android.gms.cast.framework.c> castListener;
    protected String currentIp;

    /**
     * Entry kept between playEntry and the activity result that casts it.
     */
    private Entry entry;

    protected abstract A createAdapter();

    /**
     * Skipped offline, leaving castContext null.
     */
    private void initCastContext(Bundle savedInstanceState) {
        if(!NetworkUtils.isNetworkAvailable(getActivity())) { return; }
        castContext = com.google.android.gms.cast.framework.b.a(getActivity());
        castContext.a(getActivity(), savedInstanceState);
        // Takes any session already active.
        castSession = castContext.b().b();
    }

    private void loadAd() {
        if(!NetworkUtils.isNetworkAvailable(getActivity())) { return; }
        // Despite the name, this only builds the session listener that updates castSession.
        castListener = new com.google.android.gms.cast.framework.h<com.google.android.gms.cast.framework.c>() {
            private void refreshState() {
            }

            private void setCastSession(com.google.android.gms.cast.framework.c session) {
                castSession = session;
            }

            @Override
            public void a(com.google.android.gms.cast.framework.c session) {
            }

            @Override
            public void a(com.google.android.gms.cast.framework.c session, int error) {
                refreshState();
            }

            @Override
            public void a(com.google.android.gms.cast.framework.c session, String sessionId) {
                setCastSession(session);
            }

            @Override
            public void a(com.google.android.gms.cast.framework.c session, boolean wasSuspended) {
                setCastSession(session);
            }

            @Override
            public void b(com.google.android.gms.cast.framework.c session, String sessionId) {
            }

            @Override
            public void b(com.google.android.gms.cast.framework.c session, int error) {
                refreshState();
            }

            @Override
            public void b(com.google.android.gms.cast.framework.c session) {
            }

            @Override
            public void c(com.google.android.gms.cast.framework.c session, int error) {
                refreshState();
            }

            @Override
            public void d(com.google.android.gms.cast.framework.c session, int reason) {
            }
        };
    }

    private void castEntry(Entry entry) {
        if(!NetworkUtils.isNetworkAvailable(getActivity())) { return; }
        MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        movieMetadata.a(MediaMetadata.KEY_TITLE, entry.getTitle());
        // Description goes into the subtitle field; empty string when absent.
        movieMetadata.a(MediaMetadata.KEY_SUBTITLE, entry.getDesc() != null? entry.getDesc(): "");

        if(!TextUtils.isEmpty(entry.getThumbnailUrl())) {
            movieMetadata.a(new WebImage(Uri.parse(entry.getThumbnailUrl())));
            // Same image added twice.
            movieMetadata.a(new WebImage(Uri.parse(entry.getThumbnailUrl())));
        }
        List tracks = new ArrayList();

        // Only subtitles whose castable is "true" (any case) become tracks; index i becomes the
        // track's position.
        if(entry.getSubTitles() != null && entry.getSubTitles().size() > 0 ){
            for (int i = 0; i < entry.getSubTitles().size(); i++) {
                SubTitle subTitle = entry.getSubTitles().get(i);
                if(subTitle.getCastable() != null && subTitle.getCastable().equalsIgnoreCase("true")){
                    tracks.add(SubtitleTracks.buildTrack(subTitle, i));
                }
            }
        }

        AppLog.log(logTag ,"tracks size : " + tracks.size());
        AppLog.log(logTag ,"tracks entry.getFilmUrl() : " + entry.getFilmUrl());

        MediaInfo.a mediaInfoBuilder = new MediaInfo.a(entry.getFilmUrl())
                .a(MediaInfo.STREAM_TYPE_BUFFERED)
                .a(entry.getType())
                .a(movieMetadata);
        // Tracks are set only when at least one exists.
        if(tracks.size() > 0){
            mediaInfoBuilder.a(tracks);
        }

        MediaInfo mediaInfo = mediaInfoBuilder.a();

        // Throws if no cast session is active when this runs.
        castSession.a().a(mediaInfo);
    }

    @Override
    public String provide() {
        return "";
    }

    public void playEntry(Entry entry){
        this.entry = entry;
        RssHelper.openSplashScreenForResult(this, entry);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == castRequestCode) {
            castEntry(entry);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentIp = SettingsHelper.from(getActivity()).getIp();
        adapter = createAdapter();
        loadAd();
        initCastContext(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Must match initCastContext's offline check, since castContext is null offline; it may
        // still be null if connectivity changed in between.
        if(NetworkUtils.isNetworkAvailable(getActivity())) {
            castContext.b().a(castListener, com.google.android.gms.cast.framework.c.class);
        }
    }
}
