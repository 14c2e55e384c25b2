/*
 * Keeps a stack of child fragments in the main_frame container of its own layout. onCreateView
 * asks the subclass for a root fragment and puts it in by replace, outside the back stack.
 * showFragment adds later fragments on top, normally on the back stack. Each child is tagged TAG_
 * plus the back stack count at the time it is added, which lets findFragment and getTopFragment
 * find it again by position.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.rssvideochannel.app.R;

import java.lang.reflect.Field;

/**
 * This class provides support for managing a "stack" of child fragments.
 */
public abstract class BaseStackFragment extends Fragment {
    /**
     * Root fragment. This is created by subclasses in response to a call to {@link #createRootFragment()}.
     */
    protected Fragment currentFragment;

    private String tagFor(int fragmentIndex) {
        return "TAG_" + fragmentIndex;
    }

    /**
     * Returns null while the back stack is empty, so the root fragment is not found through here.
     */
    public Fragment findFragment(int fragmentIndex) {
        if (getBackStackCount() > 0) {
            return getChildFragmentManager().findFragmentByTag(tagFor(fragmentIndex));
        }
        return null;
    }

    public void showFragment(Fragment fragment) {
        showFragment(fragment, true);
    }

    public void showFragment(Fragment fragment, boolean addToBackStack) {
        if(getActivity() != null){
            if(getActivity().isFinishing()){
                return;
            }
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            // When added to the back stack with two entries already there, the tag is TAG_2; the
            // count then becomes 3, and getTopFragment looks up TAG_2.
            String tag = tagFor(getBackStackCount());
            ft.add(R.id.main_frame, fragment, tag);
            if (addToBackStack) {
                ft.addToBackStack(tag);
            }
            ft.commit();
        }

    }

    protected abstract Fragment createRootFragment();

    /**
     * Swaps the container's content without a back stack entry, so the count and later tags are
     * unchanged.
     */
    public void replaceFragment(Fragment fragment) {
        if(getActivity() != null) {
            if(getActivity().isFinishing()){
                return;
            }

            if (getActivity().isDestroyed()) {
                return;
            }

            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.replace(R.id.main_frame, fragment, tagFor(getBackStackCount()));
            ft.commit();
        }

    }

    protected int getBackStackCount() {
        return getChildFragmentManager().getBackStackEntryCount();
    }

    public Fragment getTopFragment() {
        return findFragment(getBackStackCount() - 1);
    }

    public void popBackStack() {
        // Passing null with the inclusive flag pops every back stack entry, leaving only what was
        // added outside it, such as the root.
        getChildFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_container, container,false);
        currentFragment = createRootFragment();
        replaceFragment(currentFragment);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Resets the private child fragment manager field by reflection.
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
