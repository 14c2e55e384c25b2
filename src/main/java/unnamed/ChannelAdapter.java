/*
 * A BaseAdapter for the channel list that keeps two lists: allChannels, the full set given to
 * setChannels, and channels, the rows shown, which the filter replaces. getView binds each row's
 * name and wires its buttons to the ChannelActionListener. Edit mode only shows or hides the edit
 * and delete buttons. Changing the edit mode or the channels calls notifyDataSetChanged so the
 * list redraws.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.rssvideochannel.app.R;

import java.util.ArrayList;
import java.util.List;

import pis.android.rss.rsschanel.entry.Channel;

/**
 * Rows of the stored channels: the name, a menu button, and edit and delete buttons in edit mode.
 */
public class ChannelAdapter extends BaseAdapter implements Filterable {

    public interface ChannelActionListener {
        void onAddChannel();

        void onChannelClick(Channel channel);

        void onChannelMenu(Channel channel, View target);

        void onDeleteChannel(Channel channel);

        void onEditChannel(Channel channel);
    }

    private Context context;
    private ChannelActionListener listener;
    /**
     * Holds the caller's list itself, not a copy; the filter reads a fresh copy of it on each run.
     */
    private List<Channel> allChannels = new ArrayList<>();
    private List<Channel> channels = new ArrayList<>();
    private boolean editMode;
    private Filter filter;

    public ChannelAdapter(Context context, ChannelActionListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setChannels(ArrayList<Channel> channels) {
        allChannels = channels;
        // Resets the shown rows to every channel, which drops any active filter until the filter
        // runs again.
        this.channels = new ArrayList<>(channels);
        notifyDataSetChanged();
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        notifyDataSetChanged();
    }

    /**
     * Filters by display name, ignoring case and accents.
     */
    @Override
    public Filter getFilter() {
        // Created once and reused, so every filter request shares the same Filter.
        if (filter == null) {
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    List<Channel> matches = new ArrayList<>();
                    // A null constraint is treated like an empty one, and a channel without a
                    // display name is matched as if its name were empty.
                    String wanted = constraint == null ? "" : EntryFilter.stripAccents(constraint.toString().toLowerCase());
                    for (Channel channel : new ArrayList<>(allChannels)) {
                        String name = channel.getDisplayName() == null ? "" : channel.getDisplayName();
                        if (EntryFilter.stripAccents(name.toLowerCase()).contains(wanted)) {
                            matches.add(channel);
                        }
                    }
                    FilterResults results = new FilterResults();
                    results.values = matches;
                    return results;
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Runs on the main thread after performFiltering and replaces the shown rows
                    // with the matches.
                    channels = (List<Channel>) results.values;
                    notifyDataSetChanged();
                }
            };
        }
        return filter;
    }

    @Override
    public int getCount() {
        return channels.size();
    }

    @Override
    public Channel getItem(int position) {
        return channels.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the channel's own id, not its position.
        return channels.get(position).getId();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Rows are recycled, so every call sets the visibility of both the edit and delete buttons
        // and every click listener. Otherwise a reused row would keep the button state or the
        // channel of the row it last showed.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.channel_list_item, parent, false);
        }
        final Channel channel = channels.get(position);
        ((TextView) view.findViewById(R.id.channel_name)).setText(channel.getDisplayName());
        View editButton = view.findViewById(R.id.edit_iv);
        View deleteButton = view.findViewById(R.id.delete_iv);
        editButton.setVisibility(editMode ? View.VISIBLE : View.GONE);
        deleteButton.setVisibility(editMode ? View.VISIBLE : View.GONE);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onEditChannel(channel);
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDeleteChannel(channel);
            }
        });
        view.findViewById(R.id.menu_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onChannelMenu(channel, v);
            }
        });
        view.findViewById(R.id.entry_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onChannelClick(channel);
            }
        });
        return view;
    }
}
