/*
 * Hosts the settings screen as a stack of child fragments rooted at AdsFragment, whose preferences
 * push further screens onto this page. The title follows the top fragment: the about title while
 * an AboutFragment is on top, otherwise the settings title. Search text is ignored, and back-stack
 * changes are reported to an activity that implements FragmentListener.
 */
package unnamed;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.rssvideochannel.app.R;

public class SettingsPage extends BaseStackFragment implements StringProvider, StringConsumer {

    private FragmentListener listener;

    @Override
    public String provide() {
        Fragment f = getTopFragment();
        if(f instanceof AboutFragment){
            return getString(R.string.prefs_about_us);
        }else{
            return getString(R.string.home_settings);
        }
    }

    @Override
    public void accept(String value) {

    }

    @Override
    protected Fragment createRootFragment() {
        return new AdsFragment().setNavigator(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof FragmentListener){
            listener = (FragmentListener) context;
            getChildFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
                @Override
                public void onBackStackChanged() {
                    listener.onBackStackChanged(getChildFragmentManager());
                }
            });
        }
    }
}
