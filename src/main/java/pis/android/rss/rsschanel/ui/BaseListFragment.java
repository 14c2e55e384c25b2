/*
 * Base for list screens: onCreateView inflates a shared layout holding a pull-to-refresh list, an
 * empty-state text and a banner ad. Subclasses supply getScreenName, which names every analytics
 * screen hit. A hit is sent on each resume and each time the fragment is shown again after being
 * hidden. setEmptyState switches between the list and the empty text, so it must run only after
 * onCreateView has found both views. The ad loads in onCreateView and is destroyed in onDestroy.
 */
package pis.android.rss.rsschanel.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.rssvideochannel.app.R;

import pis.android.rss.rsschanel.ui.widget.PullToRefreshListView;

import unnamed.AnalyticsHits;
import unnamed.AnalyticsManager;
import unnamed.Tracker;

public abstract class BaseListFragment extends Fragment {

    public String logTag = BaseListFragment.class.getSimpleName();

    protected LinearLayout adsLayout;
    protected AdView adView;

    protected PullToRefreshListView listView;
    protected InputMethodManager inputMethodManager;

    protected boolean ready;

    private TextView emptyView;

    // Reports this fragment's screen to analytics
    private void reportScreenView() {
        Tracker t = AnalyticsManager.getInstance().getTracker(
                AnalyticsManager.TrackerName.APP);
        // The name comes from the subclass, so each hit counts toward that screen.
        t.setScreenName(getScreenName());
        t.send(new AnalyticsHits.ScreenViewBuilder().build());
    }

    /**
     * Hides the keyboard for editText's window when both it and the activity exist; the window's
     * soft input is set to hidden whenever the fragment is attached, even for a null editText.
     */
    public void hideSoftInput(EditText editText) {
        final Activity activity = getActivity();
        if (editText != null && activity != null) {
            InputMethodManager imm = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }

        if (activity != null)
            activity.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * True hides the list and shows resId in the empty text; false shows the list and hides the
     * text, leaving its content as it was.
     */
    protected void setEmptyState(boolean isEmpty, int resId) {
        if (isEmpty) {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText(resId);
        } else {
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }


    protected abstract String getScreenName();

    /**
     * Hide Keyboard in Fragment
     */
    public void hideKeyboardFromFocus() {
        // Does nothing when no view has focus; otherwise it hides the keyboard and sets
        // ALWAYS_HIDDEN, unlike hideSoftInput, which uses STATE_HIDDEN.
        Activity activity = getActivity();
        if (activity == null)
            return;
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ready = false;
        // Reads the system service from the host activity, which is attached by the time onCreate
        // runs.
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with a null root, so the container's layout params are not applied to the root
        // view.
        View view = inflater.inflate(R.layout.fragment_layout, null);
        listView = (PullToRefreshListView) view.findViewById(R.id.listview);
        emptyView = (TextView) view.findViewById(R.id.no_content);

        adsLayout = (LinearLayout) view.findViewById(R.id.ads_layout);

        // Mobile Ads is initialized with the app id from resources on every view creation, before
        // the request below is loaded.
        MobileAds.initialize(getActivity(), getString(R.string.admob_app_id));

        adView = (AdView) view.findViewById(R.id.adView);

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);


        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // adView stays null if onCreateView never ran.
        if (adView != null) {
            adView.destroy();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            reportScreenView();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        reportScreenView();
    }
}
