/*
 * Lists downloaded entries through an EntryListAdapter and keeps them current from a local
 * broadcast. Each broadcast reloads every entry with an empty prefix and then records the download
 * progress carried in its "progress" extra, so rows can show a saving percentage. Search text,
 * from accept or the TextWatcher, runs through the adapter's EntryFilter, which searches the list
 * that loadEntries last handed it. onCreate must run before onActivityCreated, which binds the
 * adapter and registers the receiver. onDestroy drops the receiver.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.Pair;

import com.rssvideochannel.app.R;

import java.util.ArrayList;
import java.util.List;

import pis.android.rss.rsschanel.download.DownloadService;
import pis.android.rss.rsschanel.entry.Entry;
import pis.android.rss.rsschanel.ui.BaseListFragment;

public class DownloadFragment extends BaseListFragment
        implements AdapterView.OnItemClickListener, StringProvider,
        StringConsumer, EntryListAdapter.EntryActionListener {
    private EntryListAdapter adapter;

    protected int actionBarHeight;

    private BroadcastReceiver receiver;
    private LocalBroadcastManager receiverManager;
    /**
     * Cleared in each onCreateView, and while it is false onResume reloads the entries.
     */
    private boolean dataLoaded;

    TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            adapter.getEntryFilter().filter(s);
        }
    };

    private void updateDownloadProgress(Intent intent) {
        // The adapter keys progress by its url, so a later broadcast for the same url replaces the
        // earlier one.
        DownloadService.DownloadProgress progress = (DownloadService.DownloadProgress) intent.getSerializableExtra("progress");
        adapter.setDownloadProgress(progress);
        adapter.notifyDataSetChanged();
    }

    private void loadEntries(String prefix) {
        // The same list goes to three places: allEntries, the filter's source that search results
        // are drawn from, and the visible rows. Leaving out the filter step would let searches run
        // over the entries of an earlier load.
        List<Entry> entries = EntryStore.loadAllEntries(getActivity(), prefix);
        adapter.setAllEntries((ArrayList<Entry>) entries);
        adapter.getEntryFilter().setEntries(entries);
        adapter.setEntries(entries);
    }

    private void reloadEntries() {
        loadEntries("");
    }

    @Override
    public String provide() {
        return getString(R.string.download_titile);
    }

    @Override
    public void accept(String keyWord) {
        adapter.getEntryFilter().filter(keyWord);
    }

    @Override
    public void onEntryOpen(Entry entry) {
        // A null adapter is treated as a broken state and fails loudly, while a null entry is
        // simply ignored.
        if (adapter == null) {
            throw new RuntimeException("Adapter null khi click vao mChannel Adapter");
        } else {
            if (entry == null) {
                return;
            }
            RssHelper.openSplashScreen(getActivity(), entry);
        }
    }

    @Override
    protected String getScreenName() {
        return "Download View";
    }

    @Override
    public void onEntryDeleted(Entry entry) {
        // Deleting reloads through onResume, which refills the list while dataLoaded is false.
        onResume();
    }

    public void toggleEditMode() {
        if (adapter != null && adapter.getCount() > 0) {
            adapter.setEditMode(!adapter.isEditMode());
        }
    }

    @Override
    public void onEntryDownloaded(Entry entry) {
        // Same reload path as onEntryDeleted, reached when the edit dialog completes.
        onResume();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        listView.setAdapter(adapter);
        adapter.setListener(this);

        // A recreated view registers again, so the receiver of the earlier view is dropped first.
        BroadcastUtils.unregister(receiverManager, receiver);
        Pair<LocalBroadcastManager, BroadcastReceiver> pair
                = BroadcastUtils.register(getActivity(), "pis.android.rss.rssplayer.RECEIVE_DOWNLOAD",
                new BroadcastUtils.OnBroadcastListener() {
                    @Override
                    public void onBroadcast(Intent intent) {
                        // The list is reloaded first, so the rows redrawn by
                        // updateDownloadProgress come from the fresh entries.
                        reloadEntries();
                        updateDownloadProgress(intent);
                    }
                });
        this.receiverManager = pair.first;
        this.receiver = pair.second;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is made here, before any view exists, because onActivityCreated and every
        // later callback use it.
        adapter = new EntryListAdapter(getActivity());
        actionBarHeight = getResources().getDimensionPixelOffset(R.dimen.ab_height);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        dataLoaded = false;
        hideKeyboardFromFocus();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BroadcastUtils.unregister(receiverManager, receiver);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!dataLoaded) {
            loadEntries("");
        }
    }

}
