/*
 * Serves the channels, bookmarks and entries tables of one SQLite database through content URIs. A
 * static UriMatcher turns each URI into a list code or a single-row code. Each of the four data
 * methods switches on that code to choose the table and, for single rows, adds an _id condition
 * taken from the URI's last segment. Writes use the helper's writable database and then notify
 * observers on the same URI, and query registers that URI on the cursor it returns so listeners
 * see those changes. onCreate must run first, since every method uses the helper it builds.
 */
package pis.android.rss.rsschanel.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;

public class ChannelProvider extends ContentProvider {
    /**
     * Created in onCreate and shared by all requests; it hands out both the readable and the
     * writable database.
     */
    private DatabaseHelper databaseHelper;

    /**
     * The codes are 1/2 for channels, 11/12 for bookmarks and 111/112 for entries. List and
     * single-row URIs differ only by a trailing segment, which "#" restricts to digits, so the id
     * appended to SQL in the single-row cases is numeric.
     */
    public static final UriMatcher URI_MATCHER;

    private static final int CHANNEL_LIST = 1;
    private static final int CHANNEL_ID = 2;

    private static final int BOOKMARK_LIST = 11;
    private static final int BOOKMARK_ID = 12;
    private static final int ENTRY_LIST = 111;
    private static final int ENTRY_ID = 112;

    /**
     * Each projection map sends a column name to itself. When a caller passes a null projection,
     * the query builder returns every column listed in the matching map.
     */
    private static final HashMap<String, String> CHANNEL_PROJECTION;
    private static final HashMap<String, String> BOOKMARK_PROJECTION;

    private static final HashMap<String, String> ENTRY_PROJECTION;

    static {
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI(ChannelTable.AUTHORITY, "channels", CHANNEL_LIST);
        URI_MATCHER.addURI(ChannelTable.AUTHORITY, "channels/#", CHANNEL_ID);
        URI_MATCHER.addURI(BookmarkTable.AUTHORITY, "bookmarks", BOOKMARK_LIST);
        URI_MATCHER.addURI(BookmarkTable.AUTHORITY, "bookmarks/#", BOOKMARK_ID);

        // Entries use the same authority string as the channel and bookmark constants, written out
        // here directly.
        URI_MATCHER.addURI("pis.android.rss.rsschanel", "entries", ENTRY_LIST);
        URI_MATCHER.addURI("pis.android.rss.rsschanel", "entries/#", ENTRY_ID);

        CHANNEL_PROJECTION = new HashMap<>();
        CHANNEL_PROJECTION.put(ChannelTable._ID, ChannelTable._ID);
        CHANNEL_PROJECTION.put(ChannelTable.NAME_RSS, ChannelTable.NAME_RSS);
        CHANNEL_PROJECTION.put(ChannelTable.DISPLAYNAME_RSS, ChannelTable.DISPLAYNAME_RSS);
        CHANNEL_PROJECTION.put(ChannelTable.LINK_RSS, ChannelTable.LINK_RSS);

        BOOKMARK_PROJECTION = new HashMap<>() ;
        BOOKMARK_PROJECTION.put(BookmarkTable.BOOKMARK_ID_COL, BookmarkTable.BOOKMARK_ID_COL);
        BOOKMARK_PROJECTION.put(BookmarkTable.BOOKMARK_NAME_COL, BookmarkTable.BOOKMARK_NAME_COL);
        BOOKMARK_PROJECTION.put(BookmarkTable.BOOKMARK_TYPE_COL, BookmarkTable.BOOKMARK_TYPE_COL);
        BOOKMARK_PROJECTION.put(BookmarkTable.THUMBNAIL_LINK_COL, BookmarkTable.THUMBNAIL_LINK_COL);
        BOOKMARK_PROJECTION.put(BookmarkTable.ENTRY_LINK_COL, BookmarkTable.ENTRY_LINK_COL);

        ENTRY_PROJECTION = new HashMap<>();
        ENTRY_PROJECTION.put("_id", "_id");
        ENTRY_PROJECTION.put("entry_url", "entry_url");
        ENTRY_PROJECTION.put("JSON", "JSON");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        int count;
        switch (URI_MATCHER.match(uri)) {
            case CHANNEL_LIST:
                count = db.delete(ChannelTable.CHANNEL_TABLE, selection, selectionArgs);
                break ;
            case CHANNEL_ID:
                String channelId = uri.getLastPathSegment();
                // With an empty or null selection, the id alone picks the row and selectionArgs
                // are not passed.
                if (TextUtils.isEmpty(selection)) {
                    count = db.delete(ChannelTable.CHANNEL_TABLE,
                            ChannelTable._ID + "=" + channelId, null);
                }
                else {
                    count = db.delete(ChannelTable.CHANNEL_TABLE,
                            ChannelTable._ID + "=" + channelId + " and " + selection,
                            selectionArgs);
                }
                break;
            case BOOKMARK_LIST:
                count = db.delete(BookmarkTable.BOOKMARK_TABLE, selection, selectionArgs);
                break ;
            case BOOKMARK_ID:
                String bookmarkId = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    count = db.delete(BookmarkTable.BOOKMARK_TABLE,
                            BookmarkTable.BOOKMARK_ID_COL + "=" + bookmarkId, null);
                }
                else {
                    count = db.delete(BookmarkTable.BOOKMARK_TABLE,
                            BookmarkTable.BOOKMARK_ID_COL + "=" + bookmarkId + " and " + selection,
                            selectionArgs);
                }
                break;

            case ENTRY_LIST:
                count = db.delete("entrytable", selection, selectionArgs);
                break ;
            case ENTRY_ID:
                String entryId = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    count = db.delete("entrytable",
                            "_id=" + entryId, null);
                }
                else {
                    count = db.delete("entrytable",
                            "_id=" + entryId + " and " + selection,
                            selectionArgs);
                }
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Observers of the URI are notified even when count is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        switch (URI_MATCHER.match(uri)) {
            case CHANNEL_LIST:
                return ChannelTable.CHANNELS_MIME_TYPE;
            case CHANNEL_ID:
                return ChannelTable.CHANNEL_MIME_TYPE;
            case BOOKMARK_LIST:
                return BookmarkTable.BOOKMARKS_MIME_TYPE;
            case BOOKMARK_ID:
                return BookmarkTable.BOOKMARK_MIME_TYPE;
            case ENTRY_LIST:
                return "vnd.android.cursor.dir/entries";
            case ENTRY_ID:
                return "vnd.android.cursor.item/entries";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        String table ;
        // Only list URIs accept inserts. An item URI or an unknown URI yields null, not the
        // exception the other methods throw.
        switch (URI_MATCHER.match(uri)) {
            case CHANNEL_LIST:
                table = ChannelTable.CHANNEL_TABLE ;
                break ;
            case BOOKMARK_LIST:
                table = BookmarkTable.BOOKMARK_TABLE ;
                break ;
            case ENTRY_LIST:
                table = "entrytable" ;
                break ;
            default:
                return null ;
        }
        // The new row's URI is returned, or null when the insert fails. Observers of the list URI
        // are notified of a new row.
        long id = db.insert(table, null, values) ;
        if (id == -1) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public boolean onCreate() {
        // Opening the writable database here creates or upgrades the schema when the provider
        // starts, not on the first request. A non-null database reports success.
        Context context = getContext();
        databaseHelper = new DatabaseHelper(context);
        return (databaseHelper.getWritableDatabase() != null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection,
                        String selection, String[] selectionArgs, String sortOrder)
    {
        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();

        // Each case sets the table and projection map. Single-row cases also add a where term,
        // which the builder combines with the caller's selection.
        switch (URI_MATCHER.match(uri))
        {
            case CHANNEL_LIST:
                sqLiteQueryBuilder.setTables(ChannelTable.CHANNEL_TABLE);
                sqLiteQueryBuilder.setProjectionMap(CHANNEL_PROJECTION);
                break;
            case CHANNEL_ID:
                sqLiteQueryBuilder.setTables(ChannelTable.CHANNEL_TABLE);
                sqLiteQueryBuilder.setProjectionMap(CHANNEL_PROJECTION);
                sqLiteQueryBuilder.appendWhere(ChannelTable._ID + "=" + uri.getLastPathSegment());
                break;
            case BOOKMARK_LIST:
                sqLiteQueryBuilder.setTables(BookmarkTable.BOOKMARK_TABLE);
                sqLiteQueryBuilder.setProjectionMap(BOOKMARK_PROJECTION);
                break;
            case BOOKMARK_ID:
                sqLiteQueryBuilder.setTables(BookmarkTable.BOOKMARK_TABLE);
                sqLiteQueryBuilder.setProjectionMap(BOOKMARK_PROJECTION);
                sqLiteQueryBuilder.appendWhere(BookmarkTable.BOOKMARK_ID_COL + "=" + uri.getLastPathSegment());
                break;
            case ENTRY_LIST:
                sqLiteQueryBuilder.setTables("entrytable");
                sqLiteQueryBuilder.setProjectionMap(ENTRY_PROJECTION);
                break;
            case ENTRY_ID:
                sqLiteQueryBuilder.setTables("entrytable");
                sqLiteQueryBuilder.setProjectionMap(ENTRY_PROJECTION);
                sqLiteQueryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Reads use the readable database, and groupBy and having are always null.
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor cursor = sqLiteQueryBuilder.query(db, projection, selection,
                selectionArgs, null, null, sortOrder);

        // Binding the cursor to the request URI lets the notifyChange calls in insert, update and
        // delete tell its observers to reload.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();

        int count;

        switch (URI_MATCHER.match(uri)) {
            case CHANNEL_LIST:
                count = db.update(ChannelTable.CHANNEL_TABLE, values,
                        selection, selectionArgs);
                break;
            case CHANNEL_ID:
                String channelId = uri.getLastPathSegment();

                if (TextUtils.isEmpty(selection))
                {
                    count = db.update(ChannelTable.CHANNEL_TABLE, values,
                            ChannelTable._ID + "=" + channelId, null);
                }
                else
                {
                    count = db.update(ChannelTable.CHANNEL_TABLE, values,
                            ChannelTable._ID + "=" + channelId + " and " + selection, selectionArgs);
                }
                break;
            case BOOKMARK_LIST:
                count = db.update(BookmarkTable.BOOKMARK_TABLE, values,
                        selection, selectionArgs);
                break;
            case BOOKMARK_ID:
                String bookmarkId = uri.getLastPathSegment();

                if (TextUtils.isEmpty(selection))
                {
                    count = db.update(BookmarkTable.BOOKMARK_TABLE, values,
                            BookmarkTable.BOOKMARK_ID_COL + "=" + bookmarkId, null);
                }
                else
                {
                    count = db.update(BookmarkTable.BOOKMARK_TABLE, values,
                            BookmarkTable.BOOKMARK_ID_COL + "=" + bookmarkId + " and " + selection, selectionArgs);
                }
                break;
            case ENTRY_LIST:
                count = db.update("entrytable", values,
                        selection, selectionArgs);
                break;
            case ENTRY_ID:
                String entryId = uri.getLastPathSegment();

                if (TextUtils.isEmpty(selection))
                {
                    count = db.update("entrytable", values,
                            "_id=" + entryId, null);
                }
                else
                {
                    count = db.update("entrytable", values,
                            "_id=" + entryId + " and " + selection, selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri );
        }

        // Notification follows every matched update, whatever the count.
        getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }
}
