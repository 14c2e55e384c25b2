/*
 * Backs a ListView of downloaded entries, keeping every loaded entry in allEntries and the rows
 * now shown in visibleEntries, which EntryFilter replaces through setEntries. Rows come in two
 * view types chosen by Entry.getTypeView. Type 0 is an entry row bound with thumbnail, name, edit
 * and delete buttons and download state, and any other type is an ad row whose AdView is asked to
 * load an ad. Download progress arrives by url through setDownloadProgress and is read when a row
 * is bound. Row actions are reported to one EntryActionListener, which may be null.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.rssvideochannel.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pis.android.rss.rsschanel.download.DownloadHelper;
import pis.android.rss.rsschanel.download.DownloadService;
import pis.android.rss.rsschanel.entry.Entry;

class EntryListAdapter extends BaseAdapter implements Filterable {
    public static final String TAG = "aug";
    private ArrayList<Entry> visibleEntries;
    private ArrayList<Entry> allEntries;
    private boolean editMode = false;
    private Context context;
    private EntryFilter filter;
    private EntryActionListener listener;
    private LayoutInflater inflater;
    /**
     * Latest progress for each entry url. Nothing here removes entries, and a newer report for the
     * same url replaces the older one.
     */
    private Map<String, DownloadService.DownloadProgress> downloadProgress
            = new HashMap<String, DownloadService.DownloadProgress>();

    EntryListAdapter(Activity activity) {
        this.context = activity;
        inflater = LayoutInflater.from(context);
        visibleEntries = new ArrayList<Entry>();
        allEntries = new ArrayList<Entry>();
    }

    /**
     * The download is deleted only when the user presses OK, and the listener is told afterwards
     * so the screen can reload.
     */
    private void confirmDelete(final Entry entry) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.deletion_confirm);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DownloadHelper.deleteDownload(context, entry);
                if (listener != null) {
                    listener.onEntryDeleted(entry);
                }
            }
        });
        builder.create().show();
    }

    public Entry getEntry(int position) {
        // Positions index visibleEntries, the filtered rows, not allEntries.
        return visibleEntries.get(position);
    }

    public void setListener(EntryActionListener listener) {
        this.listener = listener;
    }

    public void setAllEntries(ArrayList<Entry> entries) {
        this.allEntries = entries;
    }

    public void setEntries(List<Entry> list) {
        // A null list is shown as an empty list.
        if (list == null || list.size() < 0) {
            list = new ArrayList<Entry>();
        }
        // The entries are copied into the adapter's own list, so later changes to the caller's
        // list do not show until setEntries is called again.
        visibleEntries.clear();
        visibleEntries.addAll(list);
        notifyDataSetChanged();
    }

    public void setDownloadProgress(DownloadService.DownloadProgress downloadProgress) {
        // Reads downloadProgress.url, so the argument must not be null.
        this.downloadProgress.put(downloadProgress.url, downloadProgress);
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        notifyDataSetChanged();
    }

    public boolean isEditMode() {
        return editMode;
    }

    public EntryFilter getEntryFilter() {
        // Built on the first call with whatever allEntries holds at that moment. A later
        // setAllEntries does not reach an existing filter, which needs its own setEntries.
        if (filter == null) {
            filter = new EntryFilter(this, allEntries);
        }
        return filter;
    }

    @Override
    public int getCount() {
        return visibleEntries.size();
    }

    @Override
    public Filter getFilter() {
        return getEntryFilter();
    }

    @Override
    public Object getItem(int position) {
        return getEntry(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions, so an id changes whenever filtering changes the visible rows.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        Entry entry = visibleEntries.get(position);
        // Must be 0 or 1 to fit the two view types declared by getViewTypeCount.
        return entry.getTypeView();
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final Entry entry = this.visibleEntries.get(position);
        ViewHolder holder;
        // ListView recycles a view only into a row of the same view type, so a reused holder
        // matches its layout. For ad rows the layout is picked by position: 0, 8 or 15.
        if (view == null) {
            holder = new ViewHolder();
            if (getItemViewType(position) == 0) {
                view = inflater.inflate(R.layout.entry_list_item, parent, false);
            } else if (position == 0) {
                view = inflater.inflate(R.layout.entry_list_item_2, parent, false);
            } else if (position == 8) {
                view = inflater.inflate(R.layout.entry_list_item_8, parent, false);
            } else if (position == 15) {
                view = inflater.inflate(R.layout.entry_list_item_15, parent, false);
            }

            // Every id is looked up in every layout, and fields the inflated layout lacks stay
            // null, which is why thumbnail is checked before use.
            holder.entryLayout = (LinearLayout) view.findViewById(R.id.entry_layout);
            holder.thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
            holder.nameView = (TextView) view.findViewById(R.id.entry_name);
            holder.favoriteButton = (ImageView) view.findViewById(R.id.favorites_button);
            holder.adsLayout = (LinearLayout) view.findViewById(R.id.adsLayout);
            holder.adView = (AdView) view.findViewById(R.id.adView);
            holder.downloadButton = (ImageView) view.findViewById(R.id.download_button);
            holder.progressBar = (ProgressBar) view.findViewById(R.id.progress);
            holder.progressText = (TextView) view.findViewById(R.id.download_progress_tv);
            holder.deleteButton = view.findViewById(R.id.delete_iv);
            holder.editButton = view.findViewById(R.id.edit_iv);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        if (getItemViewType(position) == 0) {
            if (holder.thumbnail != null) {
                ImageLoader.load(context, holder.thumbnail, entry.getUrl(), R.drawable.ic_default);
            }

            // The last four characters, the length of ".mp4", are dropped, so "clip.mp4" shows as
            // "clip". The file name must therefore be at least four characters long.
            holder.nameView.setText(entry.getFileName()
                    .substring(0, entry.getFileName().length() - ".mp4".length()));

            // A bookmark of "false" hides the star. Otherwise the star's image shows whether
            // EntryCache holds this url.
            if (entry.getBookmark().equals("false")) {
                holder.favoriteButton.setVisibility(View.GONE);
            } else {
                holder.favoriteButton.setVisibility(View.VISIBLE);
                final Entry cached = EntryCache.getInstance().getEntry(entry.getUrl());
                if (cached != null) {
                    holder.favoriteButton.setImageResource(R.drawable.ic_favorites_press);
                } else {
                    holder.favoriteButton.setImageResource(R.drawable.ic_favorites_normal);
                }
                // cached is captured at bind time, so a click removes or inserts the favourite
                // according to the state when the row was drawn. The entry itself is read by
                // getEntry(position) at click time.
                final ViewHolder currentHolder = holder;
                holder.favoriteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (cached != null) {
                            currentHolder.favoriteButton.setImageResource(R.drawable.ic_favorites_normal);
                            notifyDataSetChanged();
                            RssHelper.deleteEntryByLink(context, getEntry(position).getUrl());
                        } else {
                            currentHolder.favoriteButton.setImageResource(R.drawable.ic_favorites_press);
                            notifyDataSetChanged();
                            RssHelper.insertEntry(context, getEntry(position));
                        }
                    }
                });
            }

            holder.favoriteButton.setVisibility(View.GONE);
            holder.entryLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onEntryOpen(getEntry(position));
                    }
                }
            });
            // Only a url with a record in DownloadRegistry gets saving text.
            DownloadRegistry registry = DownloadRegistry.getInstance(context);
            DownloadInfo info = registry.getInfo(entry.getUrl());

            if (info != null) {
                holder.downloadButton.setVisibility(View.GONE);
                holder.downloadButton.setOnClickListener(null);
                DownloadService.DownloadProgress progress = downloadProgress.get(entry.getUrl());
                int percentage = 0;
                if (progress != null) {
                    // progress times 100 over info.total, truncated to an int: progress 2500 with
                    // total 10000 gives 25. With no progress report yet, the text shows 0.
                    percentage = (int) (downloadProgress.get(entry.getUrl()).progress * 100.0F / info.total);
                }
                AppLog.debug("currr " + info.name);
                AppLog.debug("totatttttt " + info.total);
                holder.progressText.setText(String.format(context.getString(R.string.format_saving), percentage));
                if (progress != null) {
                    // A finished download clears the saving text.
                    if (progress.status == DownloadService.DownloadState.FINISHED) {
                        holder.progressText.setText("");
                    }
                }
            } else {
                holder.downloadButton.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.GONE);
                holder.progressText.setText("");
            }
            // The edit and delete buttons follow editMode, which setEditMode changes before
            // redrawing every row.
            if (editMode) {
                holder.editButton.setVisibility(View.VISIBLE);
                holder.deleteButton.setVisibility(View.VISIBLE);
            } else {
                holder.editButton.setVisibility(View.GONE);
                holder.deleteButton.setVisibility(View.GONE);
            }
            // Listeners are set on every bind, replacing those left from the entry this view
            // showed before.
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDelete(entry);
                }
            });
            holder.editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When the edit dialog completes, the listener is told through
                    // onEntryDownloaded.
                    DownloadHelper.showEditDialog(context, entry, new DownloadHelper.EditCallback() {
                        @Override
                        public void onComplete() {
                            if (listener != null) {
                                listener.onEntryDownloaded(entry);
                            }
                        }
                    });
                }
            });
        } else {
            // On each bind an ad row only requests a new ad.
            holder.adView.loadAd(new AdRequest.Builder().build());
        }

        return view;
    }

    @Override
    public int getViewTypeCount() {
        // Entry rows and ad rows.
        return 2;
    }

    /**
     * Callbacks from rows to the hosting screen, which DownloadFragment answers by reloading its
     * list after a delete or an edit.
     */
    public interface EntryActionListener {
        void onEntryOpen(Entry entry);

        void onEntryDeleted(Entry entry);

        void onEntryDownloaded(Entry entry);
    }

    /**
     * Caches a row's views so rebinding skips findViewById. Fields missing from the row's layout
     * are null.
     */
    static class ViewHolder {
        ImageView thumbnail;
        TextView nameView;
        ImageView favoriteButton;
        LinearLayout adsLayout;
        LinearLayout entryLayout;
        AdView adView;
        ImageView downloadButton;
        ProgressBar progressBar;
        TextView progressText;
        View editButton;
        View deleteButton;
    }
}
