/* Stand-in for Vitamio's initializer: the platform player needs no native libraries. */
package io.vov.vitamio;

import android.content.Context;

public final class Vitamio {
    private Vitamio() {
    }

    public static boolean isInitialized(Context context) {
        // Always true, unlike Vitamio, which checks that its native libraries are ready.
        return true;
    }
}
