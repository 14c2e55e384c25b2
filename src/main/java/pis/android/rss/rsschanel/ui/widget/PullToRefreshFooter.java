/*
 * A footer for a pull-to-refresh list. It lays out its child at the top-left at the child's
 * measured size, and when setBottomHeight changes its height it moves the list selection to the
 * last adapter item so the footer stays in view.
 */
package pis.android.rss.rsschanel.ui.widget;

import android.content.Context;
import android.view.View;

public class PullToRefreshFooter extends HeaderFooterView {
    public PullToRefreshFooter(Context context, PullToRefreshBase listView) {
        super(context, listView);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View v = getChildView();

        // Nothing is laid out until a child view exists.
        if (v == null) return;

        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());

    }

    public void setBottomHeight(int bottom) {
        setHeaderHeight(bottom);

        listView.setSelection(listView.getAdapter().getCount() - 1);
    }

    @Override
    public void setHeaderHeight(int bottom) {
        super.setHeaderHeight(bottom);
    }

}
