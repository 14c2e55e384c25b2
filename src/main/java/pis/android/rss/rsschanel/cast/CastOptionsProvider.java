/*
 * Supplies the Cast framework's configuration. The receiver application id comes from a string
 * resource. Media notifications and the expanded controller both open ExpandedControlsActivity,
 * and a nested image picker chooses artwork from media metadata. The framework calls
 * getCastOptions with a Context and reads the CastOptions it builds.
 */
package pis.android.rss.rsschanel.cast;

import android.content.Context;

import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.ImagePicker;
import com.google.android.gms.cast.framework.media.MediaIntentReceiver;
import com.google.android.gms.cast.framework.media.NotificationOptions;
import com.google.android.gms.common.images.WebImage;
import com.rssvideochannel.app.R;

import java.util.Arrays;
import java.util.List;

import pis.android.rss.rsschanel.cast.expandedcontrols.ExpandedControlsActivity;

public class CastOptionsProvider implements OptionsProvider {
    @Override
    public CastOptions getCastOptions(Context context) {
        // The three notification actions are, in order, skip next, toggle playback and stop
        // casting. The compact-view indices 1 and 2 pick toggle playback and stop casting from
        // that list, so reordering the list changes which buttons the compact view shows.
        NotificationOptions notificationOptions = new NotificationOptions.Builder()
                .setActions(Arrays.asList(MediaIntentReceiver.ACTION_SKIP_NEXT,
                        MediaIntentReceiver.ACTION_TOGGLE_PLAYBACK,
                        MediaIntentReceiver.ACTION_STOP_CASTING), new int[] { 1, 2 })
                .setTargetActivityClassName(ExpandedControlsActivity.class.getName()).build();
        CastMediaOptions mediaOptions = new CastMediaOptions.Builder()
                .setImagePicker(new MetadataImageProvider())
                .setNotificationOptions(notificationOptions).setExpandedControllerActivityClassName(ExpandedControlsActivity.class.getName()).build();
        return new CastOptions.Builder().setReceiverApplicationId(context.getString(R.string.app_id))
                .setCastMediaOptions(mediaOptions).build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // Returning null adds no further session providers.
        return null;
    }

    private static class MetadataImageProvider extends ImagePicker {
        @Override
        public WebImage onPickImage(MediaMetadata metadata, int type) {
            if (metadata == null || !metadata.hasImages()) {
                return null;
            }
            List<WebImage> images = metadata.getImages();
            // With one image, the first is used whatever the type. With two or more, type 0 takes
            // the first and every other type takes the second; for example, three images and type
            // 2 give images.get(1).
            return images.size() == 1 || type == 0 ? images.get(0) : images.get(1);
        }
    }
}
