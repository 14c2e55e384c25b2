/*
 * An Android Filter that narrows a list of entries by title and hands the result to a Target.
 * performFiltering does the matching on Filter's worker thread, then publishResults passes the
 * list to Target.setEntries on the main thread. setOriginal replaces the list that later
 * filterings start from.
 */
package unnamed;

import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

import pis.android.rss.rsschanel.entry.Entry;

/**
 * Filters an adapter's entries by title, ignoring case and accents; an empty constraint gives the
 * whole original list back.
 */
public class AdapterEntryFilter extends Filter {

    /**
     * The adapter that shows the filtered entries.
     */
    public interface Target {
        void setEntries(List<Entry> entries);
    }

    private Target target;
    private List<Entry> original;

    public AdapterEntryFilter(Target target, List<Entry> original) {
        this.target = target;
        this.original = original;
    }

    public void setOriginal(List<Entry> original) {
        this.original = original;
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        FilterResults results = new FilterResults();
        // Copies the original list, so the result is never the caller's list; a null original
        // yields an empty list.
        List<Entry> source = original == null ? new ArrayList<Entry>() : new ArrayList<>(original);
        if (constraint == null || constraint.length() == 0) {
            results.values = source;
            return results;
        }
        // Both sides are lowercased and stripped of accents before a substring test, e.g. "news"
        // matches "Morning NEWS".
        String wanted = EntryFilter.stripAccents(constraint.toString().toLowerCase());
        List<Entry> matches = new ArrayList<>();
        for (Entry entry : source) {
            if (EntryFilter.stripAccents(entry.getTitle().toLowerCase()).contains(wanted)) {
                matches.add(entry);
            }
        }
        results.values = matches;
        return results;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void publishResults(CharSequence constraint, FilterResults results) {
        target.setEntries((List<Entry>) results.values);
    }
}
