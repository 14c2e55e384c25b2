/*
 * Filters entries by title for the list adapter, ignoring case and accents. Both the title and the
 * search text lose their combining marks and are compared in lower case, so "cafe" finds "Café
 * Video". A null or empty search returns the whole source list, and results go back to the
 * adapter's setEntries.
 */
package unnamed;

import android.widget.Filter;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import pis.android.rss.rsschanel.entry.Entry;

public class EntryFilter extends Filter {

    private List<Entry> entries;
    private EntryListAdapter adapter;

    public EntryFilter(EntryListAdapter adapter, List<Entry> entries) {
        this.adapter = adapter;
        this.entries = entries;
    }

    public static String stripAccents(String s) {
        // NFD splits an accented letter into a base letter plus combining marks, which the pattern
        // then deletes, so é becomes e.
        s = Normalizer.normalize(s, Normalizer.Form.NFD);
        s = Pattern.compile("\\p{InCombiningDiacriticalMarks}+").matcher(s).replaceAll("");
        return s;
    }

    public void setEntries(List<Entry> entries) {
        this.entries = entries;
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        FilterResults results = new FilterResults();
        List<Entry> filterList = new ArrayList<Entry>();
        if (constraint != null && constraint.length() > 0) {

            for (int i = 0; i < entries.size(); i++) {
                Entry entry = entries.get(i);
                String normalizedTitle = stripAccents(entry.getTitle().toLowerCase());
                constraint = stripAccents(constraint.toString());
                if (normalizedTitle.contains(constraint.toString().toLowerCase())) {
                    filterList.add(entry);
                }
            }

            results.values = filterList;
        } else {
            // The source list itself is handed back, and the adapter then copies it into its
            // visible rows.
            results.values = entries;
        }
        return results;

    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        if (results != null) {
            adapter.setEntries((ArrayList<Entry>) results.values);
        }
    }
}
