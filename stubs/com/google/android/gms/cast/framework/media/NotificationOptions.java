/* Stand-in for the Google Cast framework's NotificationOptions: cast notification actions and target activity. */
package com.google.android.gms.cast.framework.media;

import java.util.ArrayList;
import java.util.List;

public class NotificationOptions {
    /**
     * This stub has no getters, so nothing reads these options, while the real class exposes its
     * actions, compact indices and target activity.
     */
    private final List<String> actions;
    private final int[] compatActionIndices;
    private final String targetActivityClassName;

    private NotificationOptions(Builder builder) {
        actions = builder.actions;
        compatActionIndices = builder.compatActionIndices;
        targetActivityClassName = builder.targetActivityClassName;
    }

    public static class Builder {
        private List<String> actions = new ArrayList<String>();
        private int[] compatActionIndices = new int[0];
        private String targetActivityClassName;

        // The indices pick the actions shown in compact view.
        public Builder setActions(List<String> actions, int[] compatActionIndices) {
            this.actions = new ArrayList<String>(actions);
            this.compatActionIndices = compatActionIndices.clone();
            return this;
        }

        public Builder setTargetActivityClassName(String className) {
            this.targetActivityClassName = className;
            return this;
        }

        public NotificationOptions build() {
            return new NotificationOptions(this);
        }
    }
}
