/*
 * Wraps a list layout inflated into this FrameLayout. setContentView swaps in the layout and finds
 * its ListView by android.R.id.list, and setAdapter passes the adapter to that ListView.
 * setContentView must therefore come before setAdapter.
 */
package pis.android.rss.rsschanel.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Holds the ListView of the layout given to setContentView (the ListView with id
 * android.R.id.list) and tells a listener about its header view.
 */
public class PullToRefreshBase extends FrameLayout {

    public interface OnHeaderViewChangedListener {
        void onHeaderAttached(View headerView);

        void onHeaderDetached(View headerView);

        void onHeaderVisibilityChanged(View headerView, boolean visibility);
    }

    protected ListView listView;

    private OnHeaderViewChangedListener headerListener;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setContentView(int layoutId) {
        // Clears the previous layout so that repeated calls replace it instead of stacking
        // layouts.
        removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutId, this, true);
        // Null if the inflated layout has no view with android.R.id.list; a view of another type
        // under that id fails the cast.
        listView = (ListView) findViewById(android.R.id.list);
    }

    public void setAdapter(ListAdapter adapter) {
        listView.setAdapter(adapter);
    }

    public void setOnHeaderViewChangedListener(OnHeaderViewChangedListener listener) {
        headerListener = listener;
    }
}
