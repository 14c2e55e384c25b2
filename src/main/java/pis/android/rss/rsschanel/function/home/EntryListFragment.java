/*
 * Shows one channel's entries in a list and turns taps on them into navigation, playback or a
 * detail screen. The chainable setters (setNavigator, setChannel, setEntries) must be called
 * before the fragment's activity is created, because onActivityCreated reads them. It shows
 * entries passed in through setEntries directly; otherwise ChannelEntriesLoader fetches them in
 * the background and hands them to showEntries. Nested RSS and web-content entries push a new
 * EntryListFragment through the shared navigator. A local receiver registered in onActivityCreated
 * refreshes the adapter on download broadcasts and is unregistered in onDestroy.
 */
package pis.android.rss.rsschanel.function.home;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.widget.BaseAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.Pair;

import java.util.ArrayList;
import java.util.List;

import pis.android.rss.rsschanel.cast.CastUtils;
import pis.android.rss.rsschanel.entry.Channel;
import pis.android.rss.rsschanel.entry.Entry;
import pis.android.rss.rsschanel.ui.NoEncloserActivity;

import unnamed.BaseCastFragment;
import unnamed.BaseStackFragment;
import unnamed.BroadcastUtils;
import unnamed.ChannelEntriesLoader;
import unnamed.ChannelEntryAdapter;
import unnamed.ChannelLoader;
import unnamed.RssHelper;
import unnamed.StringConsumer;

public class EntryListFragment extends BaseCastFragment implements StringConsumer, ChannelEntryAdapter.ItemCallback {

    private BaseStackFragment navigator;

    private Channel channel;

    private List<Entry> entries;

    private LocalBroadcastManager broadcaster;

    private BroadcastReceiver receiver;

    /**
     * Sends a local broadcast with no extras so receivers of the favorite-change action can
     * reload; it runs when the adapter reports a removed entry.
     */
    private void broadcastFavoriteChange() {
        Intent intent = new Intent("pis.android.rss.rssplayer.RECEIVE_FAVORITE_CHANGE");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    @Override
    public String provide() {
        // The channel must already be set, or this dereferences null.
        return channel.getDisplayName();
    }

    /**
     * Returns this so a new fragment can be built in one chained expression; onEntryClick passes
     * the same navigator on to every nested list.
     */
    public EntryListFragment setNavigator(BaseStackFragment navigator) {
        this.navigator = navigator;
        return this;
    }

    public EntryListFragment setChannel(Channel channel) {
        this.channel = channel;

        return this;
    }

    /**
     * Hands the query to the adapter's filter, so the visible rows narrow to matches; it assumes
     * createAdapter produced a ChannelEntryAdapter.
     */
    @Override
    public void accept(String string) {
        ((ChannelEntryAdapter) adapter).getFilter().filter(string);
    }

    /**
     * Gives the same list to the adapter as current rows, as original rows and as the filter's
     * original, so every later filter starts again from the full set; result must be an ArrayList
     * because of the cast below.
     */
    protected void showEntries(List<Entry> result) {
        listView.setAdapter(adapter);

        ((ChannelEntryAdapter) adapter).setItemCallback(this);
        ((ChannelEntryAdapter) adapter).setEntries(result);
        ((ChannelEntryAdapter) adapter).setOriginalEntries((ArrayList) result);

        ((ChannelEntryAdapter) adapter).getFilter().setOriginal(result);
    }

    @Override
    protected String getScreenName() {
        return "Item List View";
    }

    /**
     * When set, onActivityCreated shows these entries and starts no loader; the web-content branch
     * of onEntryClick uses this for entries it has already fetched.
     */
    public EntryListFragment setEntries(List<Entry> entries) {
        this.entries = entries;
        return this;
    }

    protected ChannelEntryAdapter newAdapter() {
        return new ChannelEntryAdapter(getActivity());
    }

    @Override
    public void onEntryClick(Entry entry) {
        // Null entries are ignored, and only entries whose type view is 0 react below.
        if (entry == null) {
            return;
        }
        if (entry.getTypeView() == 0) {
            // A missing or empty film URL wins over the type checks: the entry opens in the
            // description screen, carried as the "KEY" extra.
            if (entry.getFilmUrl() == null || entry.getFilmUrl().isEmpty()) {
                Intent intent = new Intent(getActivity(), NoEncloserActivity.class);
                intent.putExtra("KEY", entry);
                getActivity().startActivity(intent);
                return;
            }
            // The type is matched by substring, so "rss" is checked before "web/content"; a type
            // containing both takes the RSS branch. The film URL becomes the feed of a new channel
            // named after the entry.
            if (entry.getType().contains("rss")) {
                Channel inner = new Channel(entry.getTitle(), entry.getFilmUrl());
                navigator.showFragment(new EntryListFragment().setNavigator(navigator)
                        .setChannel(inner));
            } else if (entry.getType().contains("web/content")) {
                // Loads the web content in the background and pushes a new list that already holds
                // the loaded channel and entries, so that fragment skips its own loader.
                new ChannelLoader(getActivity(), entry, new ChannelLoader.WebContentCallback() {

                    @Override
                    public void onLoaded(Channel result, List<Entry> entries) {
                        navigator.showFragment(new EntryListFragment().setNavigator(navigator)
                                .setChannel(result).setEntries(entries));
                    }
                }).execute();
            } else if (CastUtils.isCastable(castSession, entry)) {
                // Entries the current cast session can take are played there; all other entries
                // open the splash screen.
                playEntry(entry);
            } else {
                RssHelper.openSplashScreen(getActivity(), entry);
            }
        }
    }

    @Override
    public void onEntryRemoved(Entry entry) {
        broadcastFavoriteChange();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (entries != null) {
            showEntries(entries);
        } else {
            // Loads entries for the channel with the inherited currentIp; showEntries runs from
            // the callback once loading ends.
            new ChannelEntriesLoader(getActivity(), channel, currentIp, new ChannelEntriesLoader.LoadCallback() {

                @Override
                public void onEntriesLoaded(List<Entry> result) {
                    showEntries(result);
                }
            }).execute();
        }

        Pair<LocalBroadcastManager, BroadcastReceiver> pair = BroadcastUtils
                .register(getActivity(), "pis.android.rss.rssplayer.RECEIVE_DOWNLOAD", new BroadcastUtils.OnBroadcastListener() {

                    @Override
                    public void onBroadcast(Intent intent) {
                        ((ChannelEntryAdapter) adapter).notifyDataSetChanged();
                    }
                });

        // The manager and receiver are kept so onDestroy unregisters the same receiver from the
        // same manager.
        broadcaster = pair.first;
        receiver = pair.second;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        BroadcastUtils.unregister(broadcaster, receiver);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Delegates to newAdapter, so a subclass can override newAdapter to supply another
     * ChannelEntryAdapter.
     */
    @Override
    protected BaseAdapter createAdapter() {
        return newAdapter();
    }
}
