/*
 * Hosts the channel screen as a stack of child fragments whose root is a ManageChannelsFragment,
 * and routes search text, edit-mode toggles and add requests to whatever is showing. When
 * getTopFragment returns null the root is taken to be showing and the call goes to currentFragment
 * cast to ManageChannelsFragment. Otherwise search text goes to the top fragment only if it
 * consumes strings, and toggles and add requests are dropped. The attached activity, if it is a
 * FragmentListener, hears every change of the child back stack.
 */
package unnamed;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;

import com.rssvideochannel.app.R;

public class ChannelTabFragment extends BaseStackFragment
        implements StringProvider, StringConsumer {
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
        return getString(R.string.channel_titile);
    }

    @Override
    public void accept(String keyWord) {
        // Empty text is stored as null, so getSearchQuery reports no search, but the raw keyWord,
        // empty or not, is still passed on.
        searchQuery = TextUtils.isEmpty(keyWord) ? null : keyWord;
        Fragment topFragment = getTopFragment();
        if (topFragment == null) {
            ((ManageChannelsFragment) currentFragment).accept(keyWord);
        } else if (topFragment instanceof StringConsumer) {
            ((StringConsumer) topFragment).accept(keyWord);
        } else {
            Log.d(getClass().getSimpleName(), "Do nothing");
        }
    }

    @Override
    protected Fragment createRootFragment() {
        // setContainer lets the root push further fragments onto this stack, as it does when a
        // channel is opened.
        return new ManageChannelsFragment()
                .setContainer(this);
    }

    public void toggleEditMode() {
        Fragment topFragment = getTopFragment();
        if (topFragment == null) {
            ((ManageChannelsFragment) currentFragment).toggleEditMode();
        }
    }

    public void showAddDialog() {
        Fragment topFragment = getTopFragment();
        if (topFragment == null) {
            ((ManageChannelsFragment) currentFragment).showChannelDialog(false, null);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentListener) {
            this.listener = (FragmentListener) context;
            // notify the listener whenever the child fragment stack changes
            getChildFragmentManager().addOnBackStackChangedListener(new android.support.v4.app.FragmentManager.OnBackStackChangedListener() {
                @Override
                public void onBackStackChanged() {
                    listener.onBackStackChanged(getChildFragmentManager());
                }
            });
        }
    }
}
