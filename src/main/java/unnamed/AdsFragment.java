/*
 * Shows the settings screen: inflates a layout that holds a banner ad, places a
 * PreferencesFragment in its frame as a child fragment, and sends one ad request to the banner.
 * The navigator given through setNavigator is passed on to the preferences, so it has to be set
 * before the view is created.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.rssvideochannel.app.R;

public class AdsFragment extends Fragment {


    private BaseStackFragment navigator;
    private AdView adView;

    private void loadAd(View v) {
        adView = (AdView) v.findViewById(R.id.adView);
        adView.loadAd(new AdRequest.Builder().build());
    }

    public AdsFragment setNavigator(BaseStackFragment navigator){
        this.navigator = navigator;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_settings_ads, container, false);
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.add(R.id.frame, new PreferencesFragment().setNavigator(navigator));
        ft.commit();
        loadAd(v);
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // adView is set only once a view has been created, so a fragment destroyed without a view
        // skips this.
        if (adView != null)
            adView.destroy();
    }
}
