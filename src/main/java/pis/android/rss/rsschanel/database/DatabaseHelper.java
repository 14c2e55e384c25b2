/*
 * Opens the rssplayer_db database at schema version 3. Creation and upgrades are handed to each
 * table class in turn: channels, bookmarks, then entries.
 */
package pis.android.rss.rsschanel.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static final int DATABASE_VERSION = 3;

    private static final String DATABASE_NAME = "rssplayer_db";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        ChannelTable.createTable(db);
        BookmarkTable.createTable(db);
        EntryDatabaseHelper.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        ChannelTable.onUpgrade(database, oldVersion, newVersion);
        // Each table decides from oldVersion alone whether to rebuild, so upgrading from 1 or 2 to
        // 3 leaves channel and bookmark data in place.
        BookmarkTable.onUpgrade(database, oldVersion, newVersion);
        EntryDatabaseHelper.onUpgrade(database, oldVersion, newVersion);
    }
}
