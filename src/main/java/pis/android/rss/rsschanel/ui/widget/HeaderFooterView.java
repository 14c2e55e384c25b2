/*
 * A FrameLayout used as a header or footer row of a PullToRefreshBase list. setHeaderHeight gives
 * it ListView layout params with full width and the requested height, then asks for a new layout.
 */
package pis.android.rss.rsschanel.ui.widget;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

/**
 * A header or footer of a PullToRefreshBase list whose height can be set.
 */
public class HeaderFooterView extends FrameLayout {

    protected ListView listView;

    public HeaderFooterView(Context context, PullToRefreshBase list) {
        super(context);
        // Reads the list's ListView at construction, so it is null unless setContentView already
        // ran on the list.
        listView = list.listView;
    }

    public View getChildView() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    public void setHeaderHeight(int height) {
        ListView.LayoutParams params = new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, height);
        setLayoutParams(params);
        requestLayout();
    }
}
