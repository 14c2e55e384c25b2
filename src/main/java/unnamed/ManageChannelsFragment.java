/*
 * Shows the saved channels and lets the user open, add, edit or delete them. The list comes from a
 * content provider query run by ChannelQueryHandler. That query starts on each resume, whenever
 * the channel table changes, and when a channel-added local broadcast arrives. Adding or editing
 * goes from the dialog to saveChannel, which builds a Channel from the typed link and name.
 * SaveChannelTask then fetches the feed name off the main thread, stores the channel and
 * broadcasts so the list reloads. Opening a channel pushes an EntryListFragment onto the container
 * stack, which setContainer must have set first.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.Pair;

import com.rssvideochannel.app.R;

import java.util.ArrayList;

import pis.android.rss.rsschanel.database.ChannelTable;
import pis.android.rss.rsschanel.entry.Channel;
import pis.android.rss.rsschanel.function.home.EntryListFragment;
import pis.android.rss.rsschanel.ui.BaseListFragment;

public class ManageChannelsFragment extends BaseListFragment
        implements StringProvider, StringConsumer {
    private ChannelAdapter adapter;
    /**
     * Runs the channel query off the main thread and fills the adapter in onQueryComplete.
     */
    private ChannelQueryHandler queryHandler;
    private ChannelObserver observer;
    private AlertDialog dialog;
    private BaseStackFragment container;

    private LocalBroadcastManager receiverManager;
    private BroadcastReceiver receiver;
    /**
     * Read from SettingsHelper in onCreate and passed along with each feed fetch.
     */
    private String ipAddress;

    /**
     * Row actions from the adapter. A plain click opens the channel only outside edit mode.
     */
    private ChannelAdapter.ChannelActionListener channelListener = new ChannelAdapter.ChannelActionListener() {
        @Override
        public void onAddChannel() {
            showChannelDialog(false, null);
        }

        @Override
        public void onChannelClick(Channel channel) {
            if (!adapter.isEditMode()) {
                showChannelHome(channel);
            }
        }

        @Override
        public void onChannelMenu(Channel channel, View target) {
            showChannelMenu(channel, target);
        }

        @Override
        public void onDeleteChannel(Channel channel) {
            deleteChannel(channel);
        }

        @Override
        public void onEditChannel(Channel channel) {
            showChannelDialog(true, channel);
        }
    };

    /**
     * A raw AsyncTask whose doInBackground and onPostExecute only cast and forward to saveChannel
     * and onSaveResult, so execute must be given a Channel array for the cast to hold.
     */
    public class SaveChannelTask extends AsyncTask {
        private boolean isEdit;
        private ProgressDialog progressDialog;

        public SaveChannelTask(boolean isEdit) {
            this.isEdit = isEdit;
        }

        /**
         * Runs on the background thread. When the channel has no name yet, the feed is fetched
         * first and its name becomes the stored name, and the display name unless one was typed;
         * a failed fetch returns null and nothing is saved.
         */
        protected String saveChannel(Channel... channels) {
            // Only the first channel passed in is saved.
            Channel channel = channels[0];
            String rssName = channel.getNameRss();
            if (TextUtils.isEmpty(rssName)) {
                rssName = RssHelper.fetchRemoteXml(channel.getLinkRss(), ipAddress);
                if (TextUtils.isEmpty(rssName)) {
                    return null;
                } else {
                    channel.setNameRss(rssName);
                    if (TextUtils.isEmpty(channel.getDisplayName())) {
                        channel.setDisplayName(rssName);
                    }
                }
            }
            // isEdit chooses an update of the existing row, whose id saveChannel copied in, over
            // an insert.
            if (isEdit) {
                RssHelper.updateChannel(getActivity(), channel);
            } else {
                RssHelper.insertChannel(getActivity(), channel);
            }
            return rssName;
        }

        protected void onSaveResult(String rssName) {
            // Runs on the main thread after the background save.
            super.onPostExecute(rssName);
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // A null or empty name means the fetch failed and nothing was stored. The broadcast is
            // still sent, so the list reloads either way.
            if (TextUtils.isEmpty(rssName)) {
                RssHelper.showLoadError(getActivity());
            }
            broadcastChannelAdded();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return saveChannel((Channel[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            onSaveResult((String) o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is not cancelable, yet Back still dismisses it while the task keeps
            // running, so onSaveResult checks isShowing before dismissing.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.setCancelable(false);
            progressDialog.show();
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        dialog.dismiss();
                    }
                    // Returning false leaves every key to the dialog's default handling as well.
                    return false;
                }
            });
        }
    }

    /**
     * Returns this so the call can be chained after the constructor.
     */
    public ManageChannelsFragment setContainer(BaseStackFragment container) {
        this.container = container;
        return this;
    }

    @Override
    public String provide() {
        return getString(R.string.channel_titile);
    }

    private void showChannelMenu(final Channel channel, View target) {
        PopupMenu menu = new PopupMenu(getContext(), target);
        menu.inflate(R.menu.channels_menu);
        menu.show();
        // The edit and delete items reuse the same paths as the row buttons, and any other item is
        // left unhandled.
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_item_edit_channel:
                        showChannelDialog(true, channel);
                        return true;
                    case R.id.menu_item_delete_channel:
                        deleteChannel(channel);
                        return true;
                }
                return false;
            }
        });
    }

    private void showChannelHome(Channel channel) {
        if (adapter == null) {
            throw new RuntimeException("Adapter null khi click vao mChannel Adapter");
        } else {
            // The new fragment gets the same container as its navigator, so it can navigate within
            // this stack.
            container.showFragment(new EntryListFragment()
                    .setNavigator(container)
                    .setChannel(channel)
            );
        }
    }

    private void deleteChannel(Channel channel) {
        RssHelper.deleteChannel(getActivity(), channel);
    }

    private void broadcastChannelAdded() {
        // Heard by this fragment's own receiver, registered in onActivityCreated, which reloads
        // the channels.
        Intent intent = new Intent("pis.android.rss.rssplayer.RECEIVE_CHANNEL_ADD");
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity());
        manager.sendBroadcast(intent);
    }

    @Override
    public void accept(String keyword) {
        adapter.getFilter().filter(keyword);
    }

    private void reloadChannels() {
        RssHelper.loadChannels(queryHandler);
    }

    public void showChannelDialog(final boolean isEdit, final Channel channel) {
        AlertDialog.Builder mLayoutDialog = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Each call builds a fresh view and dialog. The dialog field keeps only the newest, which
        // Cancel and saveChannel dismiss.
        View postAdView = inflater.inflate(R.layout.add_channel_layout, null);
        final EditText nameRSS = (EditText) postAdView.findViewById(R.id.name_rss);
        final EditText linkRSS = (EditText) postAdView.findViewById(R.id.link_rss);

        // Editing fills the fields with the channel's display name, not its stored feed name, and
        // with its link.
        if (isEdit && channel != null) {
            nameRSS.setText(channel.getDisplayName());
            linkRSS.setText(channel.getLinkRss());
        }

        Button cancle = (Button) postAdView.findViewById(R.id.cancel);
        cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                hideKeyboardFromFocus();
            }
        });

        Button addRSS = (Button) postAdView.findViewById(R.id.add);
        addRSS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboardFromFocus();
                saveChannel(linkRSS, nameRSS, isEdit, channel);
            }
        });
        if (isEdit) {
            addRSS.setText(R.string.edit_channel);
        }

        mLayoutDialog.setView(postAdView);
        // Not cancelable, so Back does not close it; only Cancel or a save with a non-empty link
        // does.
        mLayoutDialog.setCancelable(false);
        dialog = mLayoutDialog.create();
        dialog.show();
        // Set after show, and whichever way the dialog closes, the keyboard is hidden.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                hideSoftInput(nameRSS);
            }
        });
        if (dialog != null && dialog.getWindow() != null) {
            // Opens the soft keyboard with the dialog so typing can start at once.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    private void saveChannel(EditText linkRSS,
                             EditText nameRSS, boolean isEdit, Channel channel) {
        String link = linkRSS.getText().toString();
        // An empty link keeps the dialog open with a toast, and nothing is saved.
        if (TextUtils.isEmpty(link)) {
            Toast.makeText(getActivity(), R.string.toast_link_rss_null, Toast.LENGTH_LONG).show();
            return;
        }
        if (dialog != null) {
            dialog.dismiss();
        }
        String name = nameRSS.getText().toString();
        // For a new channel the typed name is not used. An edit carries over the old id and uses
        // the typed name as the display name.
        Channel newChannel = new Channel(null, link);
        if (isEdit) {
            newChannel.setId(channel.getId());
            newChannel.setDisplayName(name);
        }
        // The save runs off the main thread, after the dialog was already dismissed above.
        new SaveChannelTask(isEdit).execute(new Channel[]{newChannel});
        hideKeyboardFromFocus();
    }

    @Override
    protected String getScreenName() {
        return "Manage Channels View";
    }

    public void toggleEditMode() {
        // Edit mode turns on only when there are rows to edit.
        if (adapter != null && adapter.getCount() > 0) {
            adapter.setEditMode(!adapter.isEditMode());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        listView.setAdapter(adapter);

        // A recreated view registers again, so the receiver of the earlier view is dropped first.
        BroadcastUtils.unregister(receiverManager, receiver);
        Pair<LocalBroadcastManager, BroadcastReceiver> pair
                = BroadcastUtils.register(getActivity(), "pis.android.rss.rssplayer.RECEIVE_CHANNEL_ADD",
                new BroadcastUtils.OnBroadcastListener() {
                    @Override
                    public void onBroadcast(Intent intent) {
                        reloadChannels();
                    }
                });
        this.receiverManager = pair.first;
        this.receiver = pair.second;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter, query handler and observer are made before any view exists, since
        // onActivityCreated and onResume use them.
        adapter = new ChannelAdapter(getActivity(), channelListener);
        queryHandler = new ChannelQueryHandler(getActivity().getContentResolver());

        observer = new ChannelObserver(new Handler());
        // true also reports changes to URIs below CHANNELS_URI, and each change leads to a reload.
        getActivity().getContentResolver().registerContentObserver(
                ChannelTable.CHANNELS_URI, true, observer);

        SettingsHelper settingsHelper = SettingsHelper.getInstance(getActivity());
        this.ipAddress = settingsHelper.getIp();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        hideKeyboardFromFocus();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (observer != null) {
            // Matches the registration made in onCreate.
            getActivity().getContentResolver().unregisterContentObserver(observer);
        }
        BroadcastUtils.unregister(receiverManager, receiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads every time the screen returns, not only when it is first shown.
        reloadChannels();
    }

    private class ChannelQueryHandler extends AsyncQueryHandler {
        public ChannelQueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            super.onQueryComplete(token, cookie, cursor);
            // No rows shows the empty state and leaves edit mode, since there is nothing to edit.
            if (cursor == null || cursor.getCount() <= 0) {
                setEmptyState(true, R.string.nocontent);
                adapter.setEditMode(false);
            } else {
                ArrayList<Channel> channels = new ArrayList<Channel>();
                cursor.move(-1);
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(cursor.getColumnIndex("_id"));
                    String nameRSS = cursor.getString(cursor.getColumnIndex("namerss"));
                    String displayName = cursor.getString(cursor.getColumnIndex("displaynamerss"));
                    String linkRSS = cursor.getString(cursor.getColumnIndex("linkrss"));

                    channels.add(new Channel(
                            id,
                            nameRSS,
                            displayName,
                            linkRSS
                    ));
                }
                if (channels.size() > 0 && adapter != null) {
                    adapter.setChannels(channels);
                }
                setEmptyState(false, R.string.nocontent);
            }
            // The cursor is closed in both branches, after its rows have been copied out.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private class ChannelObserver extends ContentObserver {
        public ChannelObserver(Handler handler) {
            super(handler);
        }


        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Any change to the channel table triggers a fresh query.
            reloadChannels();
        }
    }
}
