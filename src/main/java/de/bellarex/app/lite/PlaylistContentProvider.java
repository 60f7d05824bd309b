/*
 * Stores playlist rows in a single SQLite table and exposes them through a content URI ending in
 * playlists, or playlists/<id> for a single row. onCreate opens a writable database through
 * DatabaseHelper, which creates the table on first use and drops and recreates it on any version
 * change. insert, delete and update notify observers of the URI they changed. query registers its
 * cursor on the URI it was given, so cursor-backed lists can react to changes. The activity uses
 * the collection URI for all of its reads, inserts and deletes.
 */
package de.bellarex.app.lite;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;

public class PlaylistContentProvider extends ContentProvider {
    static final String PROVIDER_NAME = "de.bellarex.app.lite.PlaylistContentProvider";
    static final String PATH_PLAYLISTS = "playlists";
    static final String URL = "content://" + PROVIDER_NAME + "/" + PATH_PLAYLISTS;
    static final Uri CONTENT_URI = Uri.parse(URL);
    /**
     * Match codes returned by uriMatcher: the whole table, or a single row addressed by a numeric
     * id.
     */
    static final int PLAYLISTS = 1;
    static final int PLAYLISTS_ID = 2;
    static final UriMatcher uriMatcher;
    static final String DATABASE_NAME = "Bellarex_lite";
    static final String TABLE_PLAYLISTS = "Playlists";
    static final int DATABASE_VERSION = 1;
    static final String COLUMN_BITMAP_DATA = "bitmap_data";
    static final String COLUMN_BITMAP_URL = "bitmap_url";
    static final String COLUMN_URL_BITRATE_128 = "url_bitrate_128";
    static final String COLUMN_URL_BITRATE_320 = "url_bitrate_320";
    static final String COLUMN_NAME = "name";
    static final String COLUMN_URL_BITRATE_64 = "url_bitrate_64";
    static final String COLUMN_ID = "_id";
    /**
     * _id autoincrements from 1, which insert relies on. bitmap_url is declared without a type, so
     * SQLite gives it no type affinity; LONGBLOB contains "BLOB", so bitmap_data gets BLOB
     * affinity.
     */
    static final String CREATE_DB_TABLE =
            " CREATE TABLE " + TABLE_PLAYLISTS +
                    " ( " + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    COLUMN_NAME + " TEXT, " +
                    COLUMN_URL_BITRATE_64 + " TEXT, " +
                    COLUMN_URL_BITRATE_128 + " TEXT, " +
                    COLUMN_URL_BITRATE_320 + " TEXT, " +
                    COLUMN_BITMAP_DATA + " LONGBLOB, " +
                    COLUMN_BITMAP_URL + " );";
    static {
        // URIs that match neither pattern return NO_MATCH, which query lets through and the other
        // methods reject.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(PROVIDER_NAME, PATH_PLAYLISTS, PLAYLISTS);
        // The # wildcard matches only a numeric segment, so the id spliced into SQL below is
        // digits.
        uriMatcher.addURI(PROVIDER_NAME, PATH_PLAYLISTS + "/#", PLAYLISTS_ID);
    }
    private static HashMap<String, String> PLAYLISTS_PROJECTION_MAP;
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        Context context = getContext();
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        // getWritableDatabase runs DatabaseHelper.onCreate or onUpgrade as needed before
        // returning.
        db = dbHelper.getWritableDatabase();
        return db != null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        // Adds a new playlist record
        long row = db.insert(TABLE_PLAYLISTS, "", values);
        // If record is added successfully
        if (row > 0) {
            Uri _uri = ContentUris.withAppendedId(CONTENT_URI, row);
            getContext().getContentResolver().notifyChange(_uri, null);
            return _uri;
        }
        throw new SQLException("Failed to add a record into " + uri);
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(TABLE_PLAYLISTS);
        // A single-row URI adds an id filter; any other URI adds no restriction, so the query
        // covers the whole table.
        switch (uriMatcher.match(uri)) {
            case PLAYLISTS:
                qb.setProjectionMap(PLAYLISTS_PROJECTION_MAP);
                break;
            case PLAYLISTS_ID:
                qb.appendWhere(COLUMN_ID + "=" + uri.getPathSegments().get(1));
                break;
            default:
        }
        // Callers that pass no sort order get rows by name; the activity passes _id instead.
        if (sortOrder == null || sortOrder.isEmpty()){
            /**
             * By default sort on playlist names
             */
            sortOrder = COLUMN_NAME;
        }
        Cursor c = qb.query(db,	projection,	selection,
                selectionArgs,null, null, sortOrder);
        /**
         * register to watch a content URI for changes
         */
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        int count = 0;

        switch (uriMatcher.match(uri)) {
            // A null selection deletes every row, which is how the activity clears the table in
            // onCreate.
            case PLAYLISTS:
                count = db.delete(TABLE_PLAYLISTS, selection, selectionArgs);
                break;
            case PLAYLISTS_ID:
                String id = uri.getPathSegments().get(1);
                // Combines the id with any caller selection, e.g. playlists/3 with "name=?"
                // becomes "_id = 3 AND (name=?)".
                count = db.delete(TABLE_PLAYLISTS, COLUMN_ID + " = " + id +
                                (!TextUtils.isEmpty(selection) ? " AND (" +
                                        selection + ')' : ""), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Observers are notified even when no row was removed.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        int count = 0;
        switch (uriMatcher.match(uri)){
            case PLAYLISTS:
                count = db.update(TABLE_PLAYLISTS, values, selection, selectionArgs);
                break;
            case PLAYLISTS_ID:
                // Builds the same id-plus-selection clause as delete before updating.
                count = db.update(TABLE_PLAYLISTS, values,
                        COLUMN_ID + " = " + uri.getPathSegments().get(1) +
                                (!TextUtils.isEmpty(selection) ? " AND (" +
                                        selection + ')' : ""), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri );
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        // Returns the collection MIME type for the table URI and the item type for a single-row
        // URI; unknown URIs throw.
        switch (uriMatcher.match(uri)){
            /**
             * All playlist records
             */
            case PLAYLISTS:
                return "vnd.android.cursor.dir/vnd." + PROVIDER_NAME + "." + PATH_PLAYLISTS;
            /**
             * A single playlist
             */
            case PLAYLISTS_ID:
                return "vnd.android.cursor.item/vnd." + PROVIDER_NAME + "." + PATH_PLAYLISTS;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context){
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_DB_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // A version change drops the table and all stored rows; the activity refills it on its
            // next fetch.
            db.execSQL("DROP TABLE IF EXISTS " +  TABLE_PLAYLISTS);
            onCreate(db);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Overridden because SQLiteOpenHelper's default onDowngrade throws; a downgrade
            // rebuilds the table empty instead.
            db.execSQL("DROP TABLE IF EXISTS " +  TABLE_PLAYLISTS);
            onCreate(db);
        }
    }
}
