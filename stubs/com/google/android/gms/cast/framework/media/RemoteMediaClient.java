/* Stand-in for the Google Cast framework's RemoteMediaClient: keeps what was loaded on the stand-in receiver. */
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.common.images.WebImage;

public class RemoteMediaClient {
    private final CastOptions options;
    private MediaInfo mediaInfo;
    private WebImage image;

    public RemoteMediaClient(CastOptions options) {
        this.options = options;
    }

    /**
     * Unlike the framework's load, nothing is sent to a receiver and no pending result is
     * returned.
     */
    public void load(MediaInfo info) {
        mediaInfo = info;
        // Like the framework, ask the app's ImagePicker for the item's image.
        CastMediaOptions mediaOptions = options == null ? null : options.getCastMediaOptions();
        ImagePicker picker = mediaOptions == null ? null : mediaOptions.getImagePicker();
        image = picker == null || info == null
                ? null : picker.onPickImage(info.getMetadata(), ImagePicker.IMAGE_TYPE_UNKNOWN);
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }
}
