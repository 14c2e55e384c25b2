/*
 * Creates the SQLite table that stores entries, one row per entry with its URL and a JSON text,
 * and rebuilds it on some upgrades.
 */
package pis.android.rss.rsschanel.database;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

public class EntryDatabaseHelper {
    public final static Uri CONTENT_URI = Uri.parse("content://pis.android.rss.rsschanel/entries");

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL("create table entrytable (_id integer primary key autoincrement, "
                + "entry_url text not null, JSON text not null "
                + ");");
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Only old versions 0 and 2 drop and recreate the table; upgrading from 1 or any other
        // version keeps the table and its rows.
        switch (oldVersion) {
            case 0:
            case 2:
                recreateTables(database, oldVersion, newVersion);
                break;
            case 1:
                break;
            default:
                break;
        }
    }

    private static void recreateTables(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.w(BookmarkTable.class.getName(), "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");
        // The drop must come before onCreate because the create statement has no IF NOT EXISTS and
        // would fail on an existing table.
        database.execSQL("DROP TABLE IF EXISTS entrytable");
        onCreate(database);
    }
}
