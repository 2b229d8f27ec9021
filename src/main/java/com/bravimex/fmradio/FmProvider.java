/*
 * Serves the StationList table of an SQLite database to other components through a content
 * provider. A URI ending in station addresses the whole table, and one ending in station followed
 * by a number addresses the row with that _id. For single rows, delete and update add the id to
 * the caller's selection. Each method opens the database through the helper when called and
 * returns 0 or null if opening fails. After a change it notifies observers of the URI, which
 * refreshes cursors that query registered on it.
 */
package com.bravimex.fmradio;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

public class FmProvider extends ContentProvider {
    private static final UriMatcher uriMatcher = new UriMatcher ( UriMatcher.NO_MATCH );
    /**
     * Reassigned by each write method; query uses its own local handle.
     */
    private SQLiteDatabase database = null;
    private DatabaseHelper dbHelper = null;

    static {
        // Code 1 is the table and code 2 a single row; anything else matches NO_MATCH.
        uriMatcher.addURI( "com.bravimex.fmradio", "station", 1 );
        uriMatcher.addURI( "com.bravimex.fmradio", "station/#", 2 );
    }

    @Override
    public int delete( Uri uri, String selection, String[] selectionArgs ) {
        int result = 0;
        try {
            database = dbHelper.getWritableDatabase();
        } catch ( SQLiteException e ) {
            Log.e( "FmProvider", "delete: " + e.toString() );
            return 0;
        }
        switch ( uriMatcher.match( uri ) ) {
        case 1:
            result = database.delete( "StationList", selection, selectionArgs );
            getContext().getContentResolver().notifyChange( uri, null );
            break;
        case 2:
            // Path segment 1 is the number after station. For a URI ending station/5 with
            // selection is_favorite=1, the clause becomes _id=5 AND (is_favorite=1).
            String stationId = uri.getPathSegments().get( 1 );

            result = database.delete(
                    "StationList",
                    "_id=" + stationId
                            + ( TextUtils.isEmpty( selection ) ? "" : " AND (" + selection + ")" ),
                    selectionArgs );
            getContext().getContentResolver().notifyChange( uri, null );
            break;
        default:
            // An unmatched URI deletes nothing and returns 0.
            Log.e( "FmProvider", "delete, unkown URI to delete: " + uri );
            break;
        }
        return result;
    }

    @Override
    public Uri insert( Uri uri, ContentValues values ) {
        try {
            database = dbHelper.getWritableDatabase();
        } catch ( SQLiteException e ) {
            Log.e( "FmProvider", "insert: " + e.toString() );
            return null;
        }
        // The values are copied before inserting. The URI is not matched, so every call writes to
        // StationList.
        ContentValues mValues = new ContentValues ( values );
        long rowId = database.insert( "StationList", null, mValues );
        if ( rowId <= 0 ) {
            Log.e( "FmProvider", "insert, failed to insert row into " + uri );
        }
        // The returned URI is StationDb's CONTENT_URI with the new row id appended as its last
        // segment.
        Uri stationUri = ContentUris.appendId(
                StationDb.Stations.CONTENT_URI.buildUpon(), rowId ).build();
        getContext().getContentResolver().notifyChange( stationUri, null );
        return stationUri;
    }

    @Override
    public boolean onCreate() {
        dbHelper = new DatabaseHelper ( getContext() );
        // The database is not opened here; the first get...Database call creates or upgrades it.
        return dbHelper != null;
    }

    @Override
    public Cursor query( Uri uri, String[] projection, String selection, String[] selectionArgs,
                         String sortOrder ) {
        final SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        final SQLiteDatabase db;
        try {
            db = dbHelper.getReadableDatabase();
        } catch ( SQLiteException e ) {
            Log.e( "FmProvider", "query: " + e.toString() );
            return null;
        }
        builder.setTables( "StationList" );
        // Code 2 narrows the query to one row. Code 1 and unmatched URIs both reach default and
        // read the whole table.
        switch ( uriMatcher.match( uri ) ) {
        case 2:
            String stationId = uri.getPathSegments().get( 1 );
            builder.appendWhere( "_id = " + stationId );
        default:
            break;
        }
        Cursor queryCursor = builder.query( db, projection, selection, selectionArgs, null, null,
                sortOrder );
        if ( queryCursor != null ) {
            // Registering the URI lets the cursor learn of the notifyChange calls made by delete,
            // insert and update.
            queryCursor.setNotificationUri( getContext().getContentResolver(), uri );
        }
        return queryCursor;
    }

    @Override
    public int update( Uri uri, ContentValues values, String selection, String[] selectionArgs ) {
        int count = 0;
        try {
            database = dbHelper.getWritableDatabase();
        } catch ( SQLiteException e ) {
            Log.e( "FmProvider", "update: " + e.toString() );
            return 0;
        }
        switch ( uriMatcher.match( uri ) ) {
        // Code 1 updates every row the selection matches, and every row when the selection is
        // null.
        case 1:
            count = database.update( "StationList",
                    values,
                    selection,
                    selectionArgs );
            getContext().getContentResolver().notifyChange( uri, null );
            break;
        case 2:
            String stationId = uri.getPathSegments().get( 1 );
            count = database.update(
                    "StationList",
                    values,
                    "_id=" + stationId
                            + ( TextUtils.isEmpty( selection ) ? "" : " AND (" + selection + ")" ),
                    selectionArgs );
            getContext().getContentResolver().notifyChange( uri, null );
            break;
        default:
            Log.e( "FmProvider", "update, unkown URI to update: " + uri );
            break;
        }
        return count;
    }

    @Override
    public String getType( Uri uri ) {
        // not needed, return null
        return null;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper( Context context ) {
            // Version 1; raising it triggers onUpgrade, which drops and rebuilds the table.
            super( context, "FmRadio.db",
                    null,
                    1 );
        }

        @Override
        public void onCreate( SQLiteDatabase db ) {
            // Frequency is UNIQUE, so each station number has at most one row and inserting a
            // second one fails.
            Log.d( "FmProvider", "onCreate, create the database" );
            /* is_favorite: "0" or "1" marks whether this frequency
             * is a favorite channel or not.
             */
            db.execSQL( "CREATE TABLE StationList("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "frequency INTEGER UNIQUE,"
                    + "is_favorite INTEGER DEFAULT 0,"
                    + "station_name TEXT,"
                    + "program_service TEXT,"
                    + "radio_text TEXT);" );
        }

        @Override
        public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion ) {
            Log.i(
                    "FmProvider",
                    "onUpgrade, upgrading database from version " + oldVersion
                            + " to " + newVersion + ", which will destroy all old data" );
            // All stored stations and favourites are lost on any version change.
            db.execSQL( "DROP TABLE IF EXISTS StationList" );
            onCreate( db );
        }
    }
}
