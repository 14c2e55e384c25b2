/*
 * Defines the bookmarks table schema, its content URI and MIME types, and the create and upgrade
 * steps that DatabaseHelper runs. ChannelProvider reads the table and column constants to route
 * bookmark URIs and build its projection, so renaming one here changes both the SQL and the
 * provider.
 */
package pis.android.rss.rsschanel.database;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

public class BookmarkTable {
    static final String BOOKMARKS_MIME_TYPE = "vnd.android.cursor.dir/bookmarks";
    static final String BOOKMARK_MIME_TYPE = "vnd.android.cursor.item/bookmark";

    static final String BOOKMARK_TABLE = "bookmarktable";

    static final String AUTHORITY = "pis.android.rss.rsschanel";

    /**
     * This is the list URI. Appending a numeric id gives the single-bookmark form that
     * ChannelProvider matches as bookmarks/#.
     */
    public static final Uri BOOKMARKS_URI = Uri.parse("content://" + AUTHORITY + "/bookmarks");

    static final String THUMBNAIL_LINK_COL = "thumbnail_link";
    static final String BOOKMARK_NAME_COL = "name";
    static final String BOOKMARK_TYPE_COL = "type";
    static final String ENTRY_LINK_COL = "entry_link";

    static final String BOOKMARK_ID_COL = "_id";

    /**
     * Every column except the autoincrement id is text not null. An insert that leaves out the
     * thumbnail link, name, type or entry link therefore fails, and the provider's insert then
     * returns null.
     */
    private static final String BOOKMARK_TABLE_CREATE =
            "create table " + BOOKMARK_TABLE + " ("
                    + BOOKMARK_ID_COL + " integer primary key autoincrement, "
                    + THUMBNAIL_LINK_COL + " text not null, "
                    + BOOKMARK_NAME_COL + " text not null, "
                    + BOOKMARK_TYPE_COL + " text not null, "
                    + ENTRY_LINK_COL + " text not null "
                    + ");";

    public static void createTable(SQLiteDatabase database) {
        database.execSQL(BOOKMARK_TABLE_CREATE);
    }

    /**
     * Only oldVersion 0 rebuilds the table; version 1 and every other value leave existing
     * bookmarks untouched. A schema change therefore reaches existing databases only through a
     * matching case here.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        switch (oldVersion)
        {
            case 0:
                dropAndRecreate(database, oldVersion, newVersion);
                break;
            case 1:
            default:
                break;
        }
    }

    private static void dropAndRecreate(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.w(BookmarkTable.class.getName(), "Upgrading database from version " +
                oldVersion + " to " + newVersion + ", which will destroy all old data");

        // Dropping before creating removes every stored bookmark. IF EXISTS lets this run on a
        // database that never had the table.
        database.execSQL("DROP TABLE IF EXISTS " + BOOKMARK_TABLE);
        createTable(database);
    }
}
