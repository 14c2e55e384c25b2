/*
 * Backs the favorites list. It holds the entries to show and inflates one row per entry with the
 * entry's title, a delete button and a clickable layout; the delete buttons are visible only while
 * delete mode is on. A row click goes to the listener set through setOnEntryClickListener, and a
 * delete click removes that entry through RssHelper.deleteEntry. Filtering hands allEntries and
 * this adapter, as target, to an AdapterEntryFilter, which is created on first use and reused
 * after that.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rssvideochannel.app.R;

import java.util.ArrayList;
import java.util.List;

import pis.android.rss.rsschanel.entry.Entry;

public class FavoritesAdapter extends BaseAdapter implements Filterable, AdapterEntryFilter.Target {

    private AdapterEntryFilter filter;
    private Context context;
    private OnEntryClickListener listener;
    private ArrayList<Entry> entries;
    private boolean deleteMode;
    private ArrayList<Entry> allEntries;

    static class ViewHolder{
        TextView nameView;
        ImageButton deleteButton;
        LinearLayout layout;
    }

    public FavoritesAdapter(Context context){
        super();
        this.context = context;
        entries = new ArrayList<>();
        deleteMode = false;
        allEntries = new ArrayList<>();
    }

    public Entry getEntry(int position){
        // The list has no header rows, so a position is the entry's own index, as in getView.
        return entries.get(toDataIndex(position));
    }

    public void setOnEntryClickListener(OnEntryClickListener listener){
        this.listener = listener;
    }

    @Override
    public void setEntries(List<Entry> entries){
        // A null or empty list leaves the current rows in place, so this method never clears the
        // list.
        if(entries == null || entries.size() <= 0)
            return;
        this.entries.clear();
        this.entries.addAll(entries);
        notifyDataSetChanged();
    }

    public void setDeleteMode(boolean value){
        deleteMode = value;
        notifyDataSetChanged();
    }

    public boolean isDeleteMode(){
        return deleteMode;
    }

    /**
     * Maps a list position to an index in entries one to one, for example position 3 to index 3.
     * getEntry and getItemId both go through it.
     */
    public int toDataIndex(int position){
        return position;
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int position) {
        return getEntry(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row's index, so it identifies a position rather than a particular entry.
        return toDataIndex(position);
    }

    @Override
    public Filter getFilter() {
        if(filter == null){
            filter = new AdapterEntryFilter(this,allEntries);
        }
        return filter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Entry entry;
        final ViewHolder holder;
        View view;
        // Rows are recycled. A new row stores its child views in a ViewHolder kept as its tag, and
        // a reused row takes them back from that tag.
        if(convertView == null){
            holder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.favorites_list_item,parent,false);
            holder.deleteButton = (ImageButton) view.findViewById(R.id.delete_button);
            holder.nameView = (TextView) view.findViewById(R.id.channel_name);
            holder.layout = (LinearLayout) view.findViewById(R.id.entry_layout);
            view.setTag(holder);
        }else{
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        entry = entries.get(position);
        holder.nameView.setText(entry.getTitle());
        if(deleteMode)
            holder.deleteButton.setVisibility(View.VISIBLE);
        else
            holder.deleteButton.setVisibility(View.GONE);
        // Listeners are set again on every bind, because a recycled row would otherwise act on the
        // entry it showed before.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RssHelper.deleteEntry(context,entry);
            }
        });
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null)
                    listener.onEntryClick(entry);
            }
        });
        return view;
    }

    public interface OnEntryClickListener{
        void onEntryClick(Entry entry);
    }
}
