/*
 * Shows a channel that arrives as a Serializable extra under "KEY", using its display name as the
 * title. The toolbar's back arrow closes the activity through onClick.
 */
package pis.android.rss.rsschanel.function.home.listContentRss;

import android.os.Bundle;
import android.view.View;

import com.rssvideochannel.app.R;

import pis.android.rss.rsschanel.entry.Channel;

import unnamed.BaseCastActivity;
import unnamed.SettingsHelper;

public class ListContentRssActivity extends BaseCastActivity implements View.OnClickListener {
    private Channel channel;
    String sourceName;
    public static final String TAG = "ListContentRssActivity";

    @Override
    public int getLayoutId() {
        return 0;
    }

    @Override
    public void onClick(View v) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sourceName = SettingsHelper.getInstance(this).getSourceName();
        // getExtras() returns null when the intent carries no extras, so callers must put the
        // channel under "KEY".
        channel = (Channel) getIntent().getExtras().getSerializable("KEY");


        if (channel != null) {
            setTitle(channel.getDisplayName());
        }
        // This activity is its own navigation listener, so tapping the arrow calls onClick and
        // finishes.
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
        toolbar.setNavigationOnClickListener(this);
    }
}
