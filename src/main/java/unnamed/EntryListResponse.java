/*
 * Gson model of a reply whose files array is read into a list of entries.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import pis.android.rss.rsschanel.entry.Entry;

public class EntryListResponse {

    @SerializedName("files")
    private List<Entry> entries;

    public EntryListResponse() { }


    public List<Entry> getEntries() {
        return entries;
    }
}
