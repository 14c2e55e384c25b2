/*
 * A BaseAdapter for a feed's entries that also serves as the target of its own AdapterEntryFilter.
 * setOriginalEntries gives the filter the full list, and each filtering calls back setEntries with
 * the rows to show. getView binds the thumbnail, the title and a favourite star whose state comes
 * from EntryCache. Clicks go to RssHelper and the ItemCallback.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.rssvideochannel.app.R;

import java.util.ArrayList;
import java.util.List;

import pis.android.rss.rsschanel.entry.Entry;

/**
 * Rows of a feed's entries: thumbnail, title and a favourite toggle.
 */
public class ChannelEntryAdapter extends BaseAdapter implements Filterable, AdapterEntryFilter.Target {

    public interface ItemCallback {
        void onEntryClick(Entry entry);

        /**
         * The entry's favourite state changed, so the favourites screens must reload.
         */
        void onEntryRemoved(Entry entry);
    }

    private Context context;
    private List<Entry> entries = new ArrayList<>();
    private AdapterEntryFilter filter;
    private ItemCallback callback;

    public ChannelEntryAdapter(Context context) {
        this.context = context;
        // The filter starts from an empty list, so filtering before setOriginalEntries shows
        // nothing.
        filter = new AdapterEntryFilter(this, new ArrayList<Entry>());
    }

    public void setItemCallback(ItemCallback callback) {
        this.callback = callback;
    }

    /**
     * The shown entries; a copy is kept, so filtering never changes the caller's list.
     */
    @Override
    public void setEntries(List<Entry> entries) {
        this.entries = entries == null ? new ArrayList<Entry>() : new ArrayList<>(entries);
        notifyDataSetChanged();
    }

    /**
     * The unfiltered entries the search starts from.
     */
    public void setOriginalEntries(ArrayList<Entry> entries) {
        // Does not change the shown rows; they change only when a filter runs or setEntries is
        // called.
        filter.setOriginal(entries);
    }

    @Override
    public AdapterEntryFilter getFilter() {
        return filter;
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Entry getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when the list is filtered.
        return position;
    }

    /**
     * Favourites are keyed by film URL, or by link when the film URL is empty, as in RssHelper and
     * EntryCache.
     */
    private static String favoriteKey(Entry entry) {
        return entry.getFilmUrl().isEmpty() ? entry.getLink() : entry.getFilmUrl();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.entry_list_item, parent, false);
        }
        final Entry entry = entries.get(position);
        ((TextView) view.findViewById(R.id.entry_name)).setText(entry.getTitle());
        // Falls back to the media thumbnail when the thumbnail URL is empty.
        String thumbnail = entry.getThumbnailUrl().isEmpty() ? entry.getMediaThumnail() : entry.getThumbnailUrl();
        ImageLoader.load(context, (ImageView) view.findViewById(R.id.thumbnail), thumbnail, R.drawable.ic_default);

        // Favourite state is read from EntryCache when the row is bound and captured for the click
        // handler.
        final boolean favorite = EntryCache.getInstance().getEntry(favoriteKey(entry)) != null;
        ImageView favoriteButton = (ImageView) view.findViewById(R.id.favorites_button);
        favoriteButton.setImageResource(favorite ? R.drawable.ic_favorites_press : R.drawable.ic_favorites_normal);
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles from the state seen at bind time: a favourite is deleted and any other
                // entry is inserted. notifyDataSetChanged then rebinds the rows so the star shows
                // the new state. The callback is told even when an entry was added.
                if (favorite) {
                    RssHelper.deleteEntry(context, entry);
                } else {
                    RssHelper.insertEntry(context, entry);
                }
                notifyDataSetChanged();
                if (callback != null) {
                    callback.onEntryRemoved(entry);
                }
            }
        });
        view.findViewById(R.id.entry_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onEntryClick(entry);
                }
            }
        });
        return view;
    }
}
