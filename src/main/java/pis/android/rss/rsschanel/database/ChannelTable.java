/*
 * Holds the channels table schema, content URI and MIME types, plus the create and upgrade steps
 * that DatabaseHelper runs alongside the other tables. ChannelProvider uses these constants to
 * route channel URIs and to build its channel projection.
 */
package pis.android.rss.rsschanel.database;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

public class ChannelTable {
    static final String CHANNELS_MIME_TYPE = "vnd.android.cursor.dir/channels";
    static final String CHANNEL_MIME_TYPE = "vnd.android.cursor.item/channel";

    static final String CHANNEL_TABLE = "channeltable";
    static final String AUTHORITY = "pis.android.rss.rsschanel";

    /**
     * Appending a numeric id to this URI gives the single-channel form matched as channels/#.
     */
    public static final Uri CHANNELS_URI = Uri.parse("content://" + AUTHORITY + "/channels");

    static final String LINK_RSS = "linkrss";
    static final String DISPLAYNAME_RSS = "displaynamerss";
    static final String NAME_RSS = "namerss";
    static final String _ID = "_id";
    /**
     * Only the feed link is required; the name and display name may be null. ChannelProvider's
     * projection lists these same four columns.
     */
    private static final String CHANNEL_TABLE_CREATE =
            "create table " + CHANNEL_TABLE + " ("
                    + _ID + " integer primary key autoincrement, "
                    + NAME_RSS + " text, "
                    + DISPLAYNAME_RSS + " text, "
                    + LINK_RSS + " text not null "
                    + ");";

    public static void createTable(SQLiteDatabase database) {
        database.execSQL(CHANNEL_TABLE_CREATE);
    }

    /**
     * Follows the same version rule as the bookmarks table: oldVersion 0 drops and recreates, and
     * any other value keeps the rows.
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
        Log.w(ChannelTable.class.getName(), "Upgrading database from version " +
                oldVersion + " to " + newVersion + ", which will destroy all old data");

        // Every channel row is lost here; createTable then rebuilds an empty table.
        database.execSQL("DROP TABLE IF EXISTS " + CHANNEL_TABLE);
        createTable(database);
    }
}
