/* Stand-in for the crash reporting SDK's initializer: remembers that it ran and logs. */
package unnamed;

import android.content.Context;
import android.util.Log;

public final class SdkInitializer {
    private static boolean initialized;

    private SdkInitializer() {
    }

    public static synchronized void initialize(Context context, SdkConfig config) {
        if (initialized) {
            Log.d("SdkInitializer", "already initialized");
            return;
        }
        initialized = true;
        Log.i("SdkInitializer", "crash reporting initialized (stand-in, reports stay local)");
    }
}
