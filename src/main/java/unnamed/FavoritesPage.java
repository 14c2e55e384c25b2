/*
 * Hosts the favorites screen as a stack of child fragments with a FavoritesListFragment at its
 * root. It supplies the screen title and forwards search text and edit-mode toggles to the
 * fragment currently shown. While the activity implements FragmentListener, every change of the
 * child back stack is reported to it.
 */
package unnamed;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;

import com.rssvideochannel.app.R;

public class FavoritesPage extends BaseStackFragment implements StringProvider, StringConsumer {

    private FragmentListener listener;
    private String searchQuery;

    /**
     * The search text last given to accept, or null when there is none.
     */
    public String getSearchQuery() {
        return searchQuery;
    }

    @Override
    public String provide() {
        return getString(R.string.favorites_title);
    }

    @Override
    public void accept(String value) {
        // An empty search is stored as null but still forwarded, so accept("") clears the filter
        // of the list below. When getTopFragment returns null, currentFragment, cast to
        // FavoritesListFragment, receives the search. A top fragment that is not a StringConsumer
        // ignores it.
        searchQuery = TextUtils.isEmpty(value) ? null : value;
        Fragment topFragment = getTopFragment();
        if (topFragment == null) {
            ((FavoritesListFragment) currentFragment).accept(value);
        } else if (topFragment instanceof StringConsumer) {
            ((StringConsumer) topFragment).accept(value);
        } else {
            Log.d(getClass().getSimpleName(), "Do nothing");
        }
    }

    @Override
    protected Fragment createRootFragment() {
        return new FavoritesListFragment().setNavigator(this);
    }

    public void toggleEditMode() {
        Fragment topFragment = getTopFragment();
        if (topFragment == null) {
            ((FavoritesListFragment) currentFragment).toggleDeleteMode();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentListener) {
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
