/*
 * Lists the items of one favorite feed entry and lets the user search, open or remove them.
 * onActivityCreated binds the ChannelEntryAdapter, starts a silent LoadEntriesTask for the entry
 * given to setEntry, and subscribes to the favorite-change broadcast. Each such broadcast,
 * including the one this fragment sends when an item is removed, starts a new load that shows a
 * progress dialog. The entry and navigator have to be set through setEntry and setNavigator before
 * the fragment is shown, since loading and navigation read them.
 */
package unnamed;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.BaseAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.Pair;

import com.rssvideochannel.app.R;

import java.util.ArrayList;
import java.util.List;

import pis.android.rss.rsschanel.cast.CastUtils;
import pis.android.rss.rsschanel.entry.Channel;
import pis.android.rss.rsschanel.entry.Entry;
import pis.android.rss.rsschanel.function.home.EntryListFragment;

public class FavoriteChannelFragment extends BaseCastFragment implements StringConsumer, ChannelEntryAdapter.ItemCallback {

    private Entry entry;
    private BaseStackFragment navigator;
    private LocalBroadcastManager broadcastManager;
    private BroadcastReceiver receiver;

    private void showEntries(final List<Entry> entries) {
        // The adapter gets two lists: a copy of the fetched list as the original entries, and the
        // fetched list itself as the shown entries. The cast requires that list to be an
        // ArrayList.
        ChannelEntryAdapter adt = (ChannelEntryAdapter) adapter;
        adt.setOriginalEntries(new ArrayList<>(entries));
        adt.setEntries((ArrayList<Entry>) entries);
    }

    private void reloadEntries() {
        new LoadEntriesTask(false).execute(entry);
    }


    private void sendFavoriteChangeBroadcast() {
        Intent intent = new Intent("pis.android.rss.rssplayer.RECEIVE_FAVORITE_CHANGE");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    public FavoriteChannelFragment setNavigator(BaseStackFragment navigator){
        this.navigator = navigator;
        return this;
    }

    /**
     * Fetches the entry's feed off the main thread. When silent is set, the progress dialog is
     * created but never shown, so it is dismissed only if it appeared.
     */
    private class LoadEntriesTask extends AsyncTask<Entry, Void, List<Entry>> {

        private ProgressDialog progressDialog;
        private boolean silent;

        LoadEntriesTask(boolean silent) {
            this.silent = silent;
        }

        @Override
        protected List<Entry> doInBackground(Entry... entries) {
            // Stores the passed entry back into the fragment, so a later reload fetches the same
            // feed.
            entry = entries[0];
            if (entry != null && !TextUtils.isEmpty(entry.getFilmUrl())) {
                AppLog.debug("1234", "mCurrentIp : " + currentIp);
                return RssHelper.fetchEntries(entry.getFilmUrl(), currentIp);
            }
            // A null entry, or one without a film URL, yields null, which onPostExecute reports as
            // a load error.
            return null;
        }

        @Override
        protected void onPostExecute(List<Entry> entries) {
            super.onPostExecute(entries);
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            // An empty result is treated like a failed fetch: the current list stays and an error
            // is shown.
            if (entries != null && entries.size() != 0) {
                showEntries(entries);
            } else {
                RssHelper.showLoadError(getActivity());
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.setCancelable(false);
            if (!silent)
                progressDialog.show();
        }
    }

    /**
     * Throws if setEntry was never called, since entry is null until then.
     */
    @Override
    public String provide() {
        return entry.getTitle();
    }

    @Override
    public void accept(String value) {
        ((ChannelEntryAdapter)adapter).getFilter().filter(value);
    }

    public FavoriteChannelFragment setEntry(Entry entry){
        this.entry = entry;
        return this;
    }

    @Override
    protected String getScreenName() {
        return "Favorite Item List View";
    }

    protected ChannelEntryAdapter newAdapter() {
        return new ChannelEntryAdapter(getActivity());
    }

    @Override
    protected BaseAdapter createAdapter() {
        return newAdapter();
    }

    @Override
    public void onEntryClick(final Entry entry) {
        if (adapter == null)
            return;
        if (entry == null)
            return;
        // The checks run in order, so a type containing both "rss" and "web/content" opens as a
        // nested feed. For example, "application/rss+xml" pushes another FavoriteChannelFragment,
        // a castable entry plays through the cast session, and anything else opens the splash
        // screen.
        if (entry.getType().contains("rss")) {
            navigator.showFragment(new FavoriteChannelFragment().setNavigator(navigator).setEntry(entry));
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
    public void onEntryRemoved(Entry entry) {
        // Announces the change. The favorites list and this fragment both listen for it, so this
        // fragment reloads its own entries with the progress dialog shown.
        sendFavoriteChangeBroadcast();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        listView.setAdapter(adapter);
        ((ChannelEntryAdapter) adapter).setItemCallback(this);
        // The first load is silent, so no progress dialog appears.
        new LoadEntriesTask(true).execute(entry);
        // A recreated view registers again, so the receiver of the earlier view is dropped first.
        BroadcastUtils.unregister(broadcastManager, receiver);
        Pair pair = BroadcastUtils.register(getActivity(), "pis.android.rss.rssplayer.RECEIVE_FAVORITE_CHANGE", new BroadcastUtils.OnBroadcastListener() {
            @Override
            public void onBroadcast(Intent intent) {
                reloadEntries();
            }
        });
        broadcastManager = (LocalBroadcastManager) pair.first;
        receiver = (BroadcastReceiver) pair.second;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the receiver registered in onActivityCreated, so broadcasts stop triggering
        // reloads once the fragment is destroyed.
        BroadcastUtils.unregister(broadcastManager, receiver);
    }
}
