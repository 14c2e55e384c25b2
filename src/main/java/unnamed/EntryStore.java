/*
 * Stores each entry as a JSON string in a content provider row, next to its URL in the entry_url
 * column. Reads rebuild entries with Entry.fromJson and writes serialise them with toJson.
 * saveEntry looks the URL up first and updates an existing row rather than adding another.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import pis.android.rss.rsschanel.database.EntryDatabaseHelper;
import pis.android.rss.rsschanel.entry.Entry;

public class EntryStore {

    public static final String TAG = "atq";
    /**
     * FLAG_THREE has no initializer, so it holds 0 like FLAG_ZERO, and FLAG_FOUR and FLAG_FIVE
     * repeat the values 1 and 2.
     */
    public static int FLAG_ZERO = 0;
    public static int FLAG_ONE = 1;
    public static int FLAG_TWO = 2;
    public static int FLAG_THREE;
    public static int FLAG_FOUR = 1;
    public static int FLAG_FIVE = 2;
    /**
     * Projection for every query here; the JSON column is read by name, not by position.
     */
    public static String[] JSON_COLUMNS = new String[]{"_id",
            "entry_url",
            "JSON"};

    public static Entry findEntryByUrl(Context context, String entryUrl) {
        Cursor c = context.getContentResolver().query(
                EntryDatabaseHelper.CONTENT_URI, JSON_COLUMNS,
                "entry_url=?",
                new String[]{entryUrl}, null);
        if (c != null) {
            c.move(-1);
            // Returns from inside the loop on the first row, so when several rows share the URL
            // only the first one is used; the cursor is closed on both paths.
            while (c.moveToNext()) {
                Entry e = Entry.fromJson(c.getString(c.getColumnIndex("JSON")));
                c.close();
                return e;
            }
            c.close();
        }
        return null;
    }

    public static void insertEntry(Context context, Entry entry) {
        ContentValues values = new ContentValues();
        values.put("entry_url", entry.getUrl());
        values.put("JSON", entry.toJson());
        context.getContentResolver().insert(EntryDatabaseHelper.CONTENT_URI, values);
    }

    public static List<Entry> loadAllEntries(Context context, String entryUrl) {
        List<Entry> entryList = new ArrayList<>();
        Cursor c = context.getContentResolver()
                .query(EntryDatabaseHelper.CONTENT_URI, JSON_COLUMNS, null, null, null);
        if (c != null) {
            c.move(-1);
            while (c.moveToNext()) {
                entryList.add(Entry.fromJson(c.getString(c.getColumnIndex("JSON"))));
            }
            c.close();
        }
        return entryList;
    }

    public static void updateEntry(Context context, Entry entry) {
        if (context == null || entry == null)
            return;
        ContentValues values = new ContentValues();
        values.put("entry_url", entry.getUrl());
        values.put("JSON", entry.toJson());
        context.getContentResolver().update(EntryDatabaseHelper.CONTENT_URI, values,
                "entry_url=?", new String[]{entry.getUrl()});
    }

    public static void deleteEntry(Context context, Entry entry) {
        // String.valueOf turns a null URL into the text null, so the delete then matches only rows
        // holding that text.
        context.getContentResolver().delete(EntryDatabaseHelper.CONTENT_URI,
                "entry_url=?", new String[]{String.valueOf(entry.getUrl())});
    }

    public static void saveEntry(Context context, Entry entry) {
        // A stored match selects update, which rewrites every row with this URL; otherwise a new
        // row is inserted.
        Entry stored = EntryStore.findEntryByUrl(context, entry.getUrl());
        if (stored != null) {
            EntryStore.updateEntry(context, entry);
        } else {
            EntryStore.insertEntry(context, entry);
        }
    }
}
