package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Settings kept in the default shared preferences: the client's public IP and the source name.
 */
public class SettingsHelper {

    private static final String KEY_IP = "PREF_CURRENT_IP";
    private static final String KEY_SOURCE_NAME = "PREF_SOURCE_NAME";

    private SharedPreferences prefs;

    private SettingsHelper(Context context) {
        // Uses the application context, so a helper built from an activity doesn't hold on to it.
        prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static SettingsHelper getInstance(Context context) {
        // Returns a new helper on every call. All of them share the same preferences and hold no
        // state of their own.
        return new SettingsHelper(context);
    }


    /**
     * The IP last stored by the IP lookup; empty until one is stored.
     */
    public String getIp() {
        return prefs.getString(KEY_IP, "");
    }

    public void setIp(String ip) {
        // apply() writes to disk in the background, but getIp() sees the new value at once.
        prefs.edit().putString(KEY_IP, ip).apply();
    }

    public String getSourceName() {
        // Empty when never stored.
        return prefs.getString(KEY_SOURCE_NAME, "");
    }
}
