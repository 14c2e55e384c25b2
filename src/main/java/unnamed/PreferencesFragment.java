/*
 * Builds the settings list from the prefs XML and wires three of its entries. "About" pushes an
 * AboutFragment onto the navigator's stack, "tell your friends" shares a text through FileUtils,
 * and "version" shows the app's version name as its summary.
 */
package unnamed;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.rssvideochannel.app.R;

public class PreferencesFragment extends PreferenceFragmentCompat {

    private BaseStackFragment navigator;

    /**
     * Runs after addPreferencesFromResource, because findPreference only finds keys from the
     * loaded XML. The navigator is read at click time, so setNavigator must have been called by
     * then.
     */
    private void bindPreferences() {
        findPreference("prefs_about_us").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                navigator.showFragment(new AboutFragment());
                return true;
            }
        });
        findPreference("prefs_tell_your_friends").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                FileUtils.share(getActivity(), getString(R.string.share_content));
                return true;
            }
        });
        Preference version = findPreference("prefs_version");
        try {
            version.setSummary(FileUtils.getVersionName(getActivity()));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public PreferencesFragment setNavigator(BaseStackFragment navigator){
        this.navigator = navigator;
        return this;
    }
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.prefs);
        bindPreferences();
    }
}
