/*
 * Shows the saved favorites from the bookmarks content provider and routes a tapped favorite to
 * the matching screen. Queries run through an AsyncQueryHandler that holds the fragment only
 * weakly. The result is turned into Entry objects, shared through EntryCache, and handed to the
 * FavoritesAdapter, or the empty state is shown. Reloads happen on resume while dataLoaded is
 * false, when the bookmarks URI changes, and when the favorite-change broadcast arrives; each of
 * these reloads every row without a filter. Search text given to accept narrows the list by name.
 */
package unnamed;

import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.Pair;

import com.rssvideochannel.app.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import pis.android.rss.rsschanel.cast.CastUtils;
import pis.android.rss.rsschanel.database.BookmarkTable;
import pis.android.rss.rsschanel.entry.Channel;
import pis.android.rss.rsschanel.entry.Entry;
import pis.android.rss.rsschanel.function.home.EntryListFragment;

public class FavoritesListFragment extends BaseCastFragment implements AdapterView.OnItemClickListener, StringConsumer, FavoritesAdapter.OnEntryClickListener {

    protected int headerHeight;
    private QueryHandler queryHandler;
    private FavoritesObserver observer;
    private boolean dataLoaded;
    private BaseStackFragment navigator;
    private LocalBroadcastManager broadcastManager;
    private BroadcastReceiver receiver;

    /**
     * Before onCreate there is no queryHandler, so the request is dropped. For example, a filter
     * of " news " becomes the argument "%news%", which matches any name containing news. An empty
     * filter queries every row, and results are always ordered by name.
     */
    private void queryFavorites(String filter) {
        if (queryHandler != null) {
            String where = null;
            String[] whereArgs = null;
            if (!TextUtils.isEmpty(filter)) {
                // the search text is bound as an argument, not written into the SQL
                where = "name LIKE ?";
                whereArgs = new String[]{"%" + filter.trim() + "%"};
            }
            queryHandler.startQuery(0, 0, BookmarkTable.BOOKMARKS_URI, RssHelper.ENTRY_COLUMNS, where, whereArgs, "name");
        }
    }

    private void reloadOnChange() {
        reloadAll();
    }

    /**
     * Clears any search, since the empty filter selects all bookmarks.
     */
    private void reloadAll() {
        queryFavorites("");
    }

    public FavoritesListFragment setNavigator(BaseStackFragment navigator) {
        this.navigator = navigator;
        return this;
    }

    @Override
    public void accept(String filter) {
        queryFavorites(filter);
    }

    @Override
    public void onEntryClick(Entry entry) {
        // Nothing happens before the adapter exists or for a null entry. The type checks run in
        // order, so a type containing both "rss" and "web/content" opens as a feed. Castable
        // entries play through the cast session, and the rest open the splash screen.
        if (adapter == null)
            return;
        if (entry == null)
            return;
        else if (entry.getType().contains("rss")) {
            FavoriteChannelFragment f = new FavoriteChannelFragment().setNavigator(navigator).setEntry(entry);
            navigator.showFragment(f);
        } else if (entry.getType().contains("web/content")) {
            new ChannelLoader(getActivity(), entry, new ChannelLoader.WebContentCallback() {
                @Override
                public void onLoaded(Channel channel, List<Entry> entries) {
                    EntryListFragment f = new EntryListFragment().setNavigator(navigator).setChannel(channel).setEntries(entries);
                    navigator.showFragment(f);
                }
            }).execute();
        } else if (CastUtils.isCastable(castSession, entry)) {
            playEntry(entry);
        } else {
            RssHelper.openSplashScreen(getActivity(), entry);
        }
    }

    @Override
    protected String getScreenName() {
        return "Favorites View";
    }

    protected FavoritesAdapter newAdapter() {
        return new FavoritesAdapter(getActivity());
    }

    @Override
    protected BaseAdapter createAdapter() {
        return newAdapter();
    }

    public void toggleDeleteMode() {
        // Delete mode toggles only while there are rows, so an empty list never enters it.
        if (adapter != null && ((FavoritesAdapter) adapter).getCount() > 0) {
            ((FavoritesAdapter) adapter).setDeleteMode(!((FavoritesAdapter) adapter).isDeleteMode());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Row clicks come back to onEntryClick through the adapter, not through onItemClick.
        listView.setAdapter(adapter);
        ((FavoritesAdapter) adapter).setOnEntryClickListener(this);
        // A recreated view registers again, so the receiver of the earlier view is dropped first.
        BroadcastUtils.unregister(broadcastManager, receiver);
        Pair pair = BroadcastUtils.register(getActivity(), "pis.android.rss.rssplayer.RECEIVE_FAVORITE_CHANGE", new BroadcastUtils.OnBroadcastListener() {
            @Override
            public void onBroadcast(Intent intent) {
                reloadOnChange();
            }
        });
        broadcastManager = (LocalBroadcastManager) pair.first;
        receiver = (BroadcastReceiver) pair.second;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler, observer and header height are set up once per fragment instance, not once
        // per view, so they outlive a recreated view. The observer also sees changes under URIs
        // that descend from the bookmarks URI.
        queryHandler = new QueryHandler(getActivity().getContentResolver(), this);
        observer = new FavoritesObserver(new Handler());
        headerHeight = getResources().getDimensionPixelOffset(R.dimen.ab_height);
        getActivity().getContentResolver().registerContentObserver(BookmarkTable.BOOKMARKS_URI, true, observer);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // Each new view starts unloaded, so the next onResume queries the favorites again.
        dataLoaded = false;
        hideKeyboardFromFocus();
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (observer != null) {
            // Unregisters the observer registered in onCreate, so table changes stop reloading a
            // destroyed fragment.
            getActivity().getContentResolver().unregisterContentObserver(observer);
        }
        BroadcastUtils.unregister(broadcastManager, receiver);
    }


    @Override
    public void onResume() {
        super.onResume();
        if (!dataLoaded) {
            reloadAll();
        }
    }

    private class FavoritesObserver extends ContentObserver {

        FavoritesObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Any change reloads without the search filter, so an active search is replaced by the
            // full list.
            reloadAll();
        }
    }

    private static class QueryHandler extends AsyncQueryHandler {

        private WeakReference<FavoritesListFragment> fragmentRef;

        QueryHandler(ContentResolver contentResolver, FavoritesListFragment fragment) {
            super(contentResolver);
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            super.onQueryComplete(token, cookie, cursor);
            // The fragment is held for this call; once it has been collected there is nothing to
            // show the result in.
            FavoritesListFragment fragment = fragmentRef.get();
            if (fragment == null) {
                if (cursor != null)
                    cursor.close();
                return;
            }
            // A cursor with rows replaces the adapter's entries. A null or empty cursor only
            // switches on the empty state and leaves the adapter's previous entries as they were.
            if (cursor != null && cursor.getCount() > 0) {
                ArrayList<Entry> entries = new ArrayList<>();
                // Places the cursor before the first row so that the loop visits every row from
                // the start.
                cursor.move(-1);
                while (cursor.moveToNext()) {
                    String url = cursor.getString(RssHelper.ENTRY_LINK_INDEX);
                    // Entries are looked up by link in EntryCache first, so the same URL yields
                    // the same Entry object across queries. Only unknown links are built from the
                    // row and added to the cache.
                    Entry entry = EntryCache.getInstance().getEntry(url);
                    if (entry == null) {
                        String name = cursor.getString(RssHelper.ENTRY_NAME_INDEX);
                        String thumbnail = cursor.getString(RssHelper.ENTRY_THUMBNAIL_INDEX);
                        String type = cursor.getString(RssHelper.ENTRY_TYPE_INDEX);
                        entry = new Entry(name, url, type, thumbnail);
                        EntryCache.getInstance().cacheEntry(entry);
                    }
                    entries.add(entry);
                }
                if (entries.size() > 0 && fragment.adapter != null) {
                    ((FavoritesAdapter) fragment.adapter).setEntries(entries);
                }
                fragment.setEmptyState(false, R.string.noFavorites);
            } else {
                fragment.setEmptyState(true, R.string.noFavorites);
            }
            // The cursor is closed here after use; the early return above closes it as well.
            if (cursor != null)
                cursor.close();
        }
    }
}
