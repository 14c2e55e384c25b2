/* Stand-in for Vitamio's VideoView: the platform VideoView, with Vitamio listeners handed on to it. */
package io.vov.vitamio.widget;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

import io.vov.vitamio.MediaPlayer;

public class VideoView extends android.widget.VideoView {
    private int videoQuality;
    private int bufferPercent;
    private android.media.MediaPlayer wrappedSource;
    private MediaPlayer wrapped;
    private android.media.MediaPlayer.OnPreparedListener platformPreparedListener;
    private MediaPlayer.OnPreparedListener preparedListener;
    private MediaPlayer.OnBufferingUpdateListener bufferingListener;
    private MediaPlayer.OnInfoListener infoListener;

    public VideoView(Context context) {
        super(context);
        hookPrepared();
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        hookPrepared();
    }

    // Once the platform player is prepared, forward its buffering updates and prepared event.
    private void hookPrepared() {
        super.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(android.media.MediaPlayer mp) {
                bufferPercent = 0;
                mp.setOnBufferingUpdateListener(new android.media.MediaPlayer.OnBufferingUpdateListener() {
                    @Override
                    public void onBufferingUpdate(android.media.MediaPlayer p, int percent) {
                        bufferPercent = percent;
                        if (bufferingListener != null) {
                            bufferingListener.onBufferingUpdate(wrap(p), percent);
                        }
                    }
                });
                if (platformPreparedListener != null) {
                    platformPreparedListener.onPrepared(mp);
                }
                if (preparedListener != null) {
                    preparedListener.onPrepared(wrap(mp));
                }
                // Like Vitamio, the end of the first buffering is told once the stream is ready.
                if (infoListener != null) {
                    infoListener.onInfo(wrap(mp), MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
                }
            }
        });
    }

    private MediaPlayer wrap(android.media.MediaPlayer mp) {
        if (wrapped == null || wrappedSource != mp) {
            wrapped = new MediaPlayer(mp);
            wrappedSource = mp;
        }
        return wrapped;
    }

    public void setVideoQuality(int quality) {
        // Stored but never applied, unlike Vitamio, which sets the decoding quality.
        videoQuality = quality;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        preparedListener = listener;
    }

    // Kept and chained, so the buffering hook stays in place.
    @Override
    public void setOnPreparedListener(android.media.MediaPlayer.OnPreparedListener listener) {
        platformPreparedListener = listener;
    }

    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
        bufferingListener = listener;
    }

    // The hook replaces the platform's own buffering listener, so report what it saw.
    @Override
    public int getBufferPercentage() {
        return bufferPercent;
    }

    // Info events come from the platform VideoView (API 17 and later).
    public void setOnInfoListener(final MediaPlayer.OnInfoListener listener) {
        infoListener = listener;
        // Below API 17 the listener is kept but never called, unlike Vitamio.
        if (Build.VERSION.SDK_INT < 17) {
            return;
        }
        if (listener == null) {
            super.setOnInfoListener(null);
            return;
        }
        super.setOnInfoListener(new android.media.MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(android.media.MediaPlayer mp, int what, int extra) {
                return listener.onInfo(wrap(mp), what, extra);
            }
        });
    }
}
