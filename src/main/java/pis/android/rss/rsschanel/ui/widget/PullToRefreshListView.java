/*
 * A pull-to-refresh list container. On construction it takes its content from the pull_to_refresh
 * layout, gives the inner list an opaque light grey background and registers a header listener
 * whose three callbacks do nothing.
 */
package pis.android.rss.rsschanel.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.rssvideochannel.app.R;

/**
 * ListView with pull to refresh.
 */
public class PullToRefreshListView extends PullToRefreshBase {

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Runs after the base constructor, so the base class is set up before the content view is
        // replaced.
        initLayout(context);
    }

    private void initLayout(Context context) {
        setContentView(R.layout.pull_to_refresh);

        listView.setBackgroundColor(0xFFE0E0E0);


        setOnHeaderViewChangedListener(new OnHeaderViewChangedListener() {
            @Override
            public void onHeaderAttached(View headerView) {

            }

            @Override
            public void onHeaderDetached(View headerView) {

            }

            @Override
            public void onHeaderVisibilityChanged(View headerView, boolean visibility) {

            }
        });

    }
}
