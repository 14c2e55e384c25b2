/*
 * Keeps one in-memory map of entries keyed by film URL, or by link when the film URL is empty,
 * which is the same key the bookmark rows use in entry_link. Entries are added and evicted
 * alongside bookmark writes, and the first entry stored under a key is kept until it is removed.
 */
package unnamed;

import java.util.HashMap;

import pis.android.rss.rsschanel.entry.Entry;

public class EntryCache {

    public static EntryCache INSTANCE;
    private HashMap<String, Entry> entries;

    private EntryCache() {
        entries = new HashMap<>();
    }

    /**
     * Created lazily on the first call, after which every caller shares the same map.
     */
    public static EntryCache getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new EntryCache();
        }
        return INSTANCE;
    }

    public Entry getEntry(String id) {
        if (entries == null)
            return null;
        return entries.get(id);
    }

    public void cacheEntry(Entry e) {
        if (entries == null)
            return;
        if (!e.getFilmUrl().isEmpty()) {
            if (entries.get(e.getFilmUrl()) != null)
                return;
            entries.put(e.getFilmUrl(), e);
        } else {
            if (entries.get(e.getLink()) != null)
                return;
            entries.put(e.getLink(), e);
        }
    }

    public void removeCachedEntry(String link) {
        if (entries == null)
            return;
        entries.remove(link);
    }

    public void evictEntry(Entry e) {
        if (entries == null)
            return;
        if (!e.getFilmUrl().isEmpty())
            entries.remove(e.getFilmUrl());
        else
            entries.remove(e.getLink());
    }
}
