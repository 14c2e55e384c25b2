/* Stand-in for the Google Cast framework's ImagePicker: chooses a media item's image. */
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;

import java.util.List;

public abstract class ImagePicker {
    public static final int IMAGE_TYPE_UNKNOWN = 0;

    // Default: the first image, or null when there is none.
    public WebImage onPickImage(MediaMetadata metadata, int type) {
        if (metadata == null || !metadata.hasImages()) {
            return null;
        }
        List<WebImage> images = metadata.getImages();
        return images.get(0);
    }
}
