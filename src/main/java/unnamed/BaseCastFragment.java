/*
 * Base for list fragments that play an entry by casting it to a Cast receiver. onCreate reads the
 * saved IP and builds the adapter. Only with a network does it also build the session listener and
 * pick up the shared CastContext and its current session. The listener is attached in onResume and
 * removed in onPause. playEntry remembers the entry and opens a splash screen for a result. A
 * successful return with castRequestCode triggers castEntry, which turns the entry into MediaInfo
 * with metadata, thumbnail and castable subtitle tracks and loads it on the session's remote media
 * client.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.BaseAdapter;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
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
     * getAndIncrement on a new AtomicInteger returns its start value, so this code is 0;
     * onActivityResult matches results against it.
     */
    public static final int castRequestCode = new AtomicInteger().getAndIncrement();
    protected A adapter;
    protected CastContext castContext;
    protected CastSession castSession;
    protected SessionManagerListener<CastSession> castListener;
    protected String currentIp;

    /**
     * The entry chosen by playEntry and cast when the splash screen returns; it stays set after
     * casting.
     */
    private Entry entry;

    protected abstract A createAdapter();

    private void initCastContext(Bundle savedInstanceState) {
        // Offline, castContext and castSession stay null, and onResume and onPause then skip the
        // listener.
        if(!NetworkUtils.isNetworkAvailable(getActivity())) { return; }
        castContext = CastContext.getSharedInstance(getActivity());
        castContext.registerLifecycleCallbacksBeforeIceCreamSandwich(getActivity(), savedInstanceState);
        // Picks up a session that was already running before this fragment, since the listener
        // only reports later changes.
        castSession = castContext.getSessionManager().getCurrentCastSession();
    }

    private void initCastListener() {
        if(!NetworkUtils.isNetworkAvailable(getActivity())) { return; }
        // Builds the session listener that updates castSession.
        castListener = new SessionManagerListener<CastSession>() {
            private void refreshState() {
            }

            // Only start and resume change the held session; the other events leave it as it was.
            private void setCastSession(CastSession session) {
                castSession = session;
            }

            @Override
            public void onSessionStarting(CastSession session) {
            }

            @Override
            public void onSessionStartFailed(CastSession session, int error) {
                refreshState();
            }

            @Override
            public void onSessionStarted(CastSession session, String sessionId) {
                setCastSession(session);
            }

            @Override
            public void onSessionResumed(CastSession session, boolean wasSuspended) {
                setCastSession(session);
            }

            @Override
            public void onSessionResuming(CastSession session, String sessionId) {
            }

            @Override
            public void onSessionEnded(CastSession session, int error) {
                refreshState();
            }

            @Override
            public void onSessionEnding(CastSession session) {
            }

            @Override
            public void onSessionResumeFailed(CastSession session, int error) {
                refreshState();
            }

            @Override
            public void onSessionSuspended(CastSession session, int reason) {
            }
        };
    }

    private void castEntry(Entry entry) {
        if(!NetworkUtils.isNetworkAvailable(getActivity())) { return; }
        MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        movieMetadata.putString(MediaMetadata.KEY_TITLE, entry.getTitle());
        // The description becomes the subtitle, with an empty string in place of null.
        movieMetadata.putString(MediaMetadata.KEY_SUBTITLE, entry.getDesc() != null? entry.getDesc(): "");

        if(!TextUtils.isEmpty(entry.getThumbnailUrl())) {
            movieMetadata.addImage(new WebImage(Uri.parse(entry.getThumbnailUrl())));
            movieMetadata.addImage(new WebImage(Uri.parse(entry.getThumbnailUrl())));
        }
        List tracks = new ArrayList();

        // Only subtitles whose castable attribute is "true", in any letter case, become tracks.
        // Each keeps its index in the full list: with A not castable and B castable, only B is
        // built, with index 1.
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

        // The film URL is the content id, the entry's type is the MIME content type, and the
        // stream is marked buffered, not live.
        MediaInfo.Builder mediaInfoBuilder = new MediaInfo.Builder(entry.getFilmUrl())
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType(entry.getType())
                .setMetadata(movieMetadata);
        // Tracks are attached only when at least one subtitle qualified.
        if(tracks.size() > 0){
            mediaInfoBuilder.setMediaTracks(tracks);
        }

        MediaInfo mediaInfo = mediaInfoBuilder.build();

        castSession.getRemoteMediaClient().load(mediaInfo);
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
        // Casts only when the splash screen went on and the entry is still known.
        if (requestCode == castRequestCode && resultCode == Activity.RESULT_OK && entry != null) {
            castEntry(entry);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentIp = SettingsHelper.getInstance(getActivity()).getIp();
        adapter = createAdapter();
        // The listener is built before the context so both exist by onResume; each step returns
        // early when offline.
        initCastListener();
        initCastContext(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // castContext is null when initCastContext was skipped offline, even if the network is
        // back by now.
        if(NetworkUtils.isNetworkAvailable(getActivity()) && castContext != null) {
            castContext.getSessionManager().addSessionManagerListener(castListener, CastSession.class);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with onResume, so the listener is attached only while the fragment is resumed.
        if (castContext != null) {
            castContext.getSessionManager().removeSessionManagerListener(castListener, CastSession.class);
        }
    }
}
