/*
 * Wraps content-resolver calls on the station URI and one SharedPreferences file. Every
 * per-station call selects rows whose frequency equals the station int, passed as text through
 * args, so one station number addresses every row with that frequency. Reads go through count or a
 * frequency query and always close their cursors. Writes go through update, which changes nothing
 * when the station has no row.
 */
package com.bravimex.fmradio;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.HashSet;
import java.util.Set;

/**
 * Reads and writes the stations of FmProvider's StationList table. Stations are the int units of
 * FmUtils.frequencyToStation; the last station is kept in the shared preferences.
 */
public class StationDb {

    public static final class Stations {
        /**
         * FmSettings queries this same URI with PROJECTION to build its playlist.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://com.bravimex.fmradio/station");
    }

    /**
     * FmSettings passes this array as its projection and then looks the columns up by name.
     */
    public static final String[] PROJECTION = new String[] {
            "_id", "frequency", "is_favorite", "station_name", "program_service", "radio_text"
    };

    private static final String SELECTION = "frequency=?";
    private static final String PREFS = "fm_station";
    private static final String KEY_LAST_STATION = "last_station";

    private static String[] args(int station) {
        return new String[] { String.valueOf(station) };
    }

    /**
     * Inserts without first looking for a row with the same frequency.
     */
    public static void insertStation(Context context, int station, String name) {
        ContentValues values = new ContentValues();
        values.put("frequency", station);
        values.put("station_name", name);
        context.getContentResolver().insert(Stations.CONTENT_URI, values);
    }

    public static void renameStation(Context context, int station, String name) {
        ContentValues values = new ContentValues();
        values.put("station_name", name);
        update(context, station, values);
    }

    public static void deleteStation(Context context, int station) {
        context.getContentResolver().delete(Stations.CONTENT_URI, SELECTION, args(station));
    }

    /**
     * True for one or more matching rows; a null cursor counts as zero, so a failed query reads as
     * not stored.
     */
    public static boolean isStationStored(Context context, int station) {
        return count(context, SELECTION, args(station)) > 0;
    }

    public static void addFavourite(Context context, int station) {
        ContentValues values = new ContentValues();
        values.put("is_favorite", 1);
        update(context, station, values);
    }

    public static void removeFavourite(Context context, int station) {
        ContentValues values = new ContentValues();
        values.put("is_favorite", 0);
        update(context, station, values);
    }

    public static boolean isFavourite(Context context, int station) {
        return count(context, SELECTION + " AND is_favorite=1", args(station)) > 0;
    }

    /**
     * The favourite stations as their numbers in text, e.g. "1015".
     */
    public static Set<String> getFavouriteStations(Context context) {
        // A HashSet, so several rows with one frequency give a single entry, and the order is
        // undefined.
        Set<String> stations = new HashSet<String>();
        Cursor cursor = context.getContentResolver().query(Stations.CONTENT_URI,
                new String[] { "frequency" }, "is_favorite=1", null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    stations.add(String.valueOf(cursor.getInt(0)));
                }
            } finally {
                cursor.close();
            }
        }
        return stations;
    }

    /**
     * Keeps the RDS programme service and radio text in the station's row, if it is stored.
     */
    public static void updateRds(Context context, int station, String ps, String rt) {
        ContentValues values = new ContentValues();
        values.put("program_service", ps);
        values.put("radio_text", rt);
        update(context, station, values);
    }

    public static void saveLastStation(Context context, int station) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putInt(KEY_LAST_STATION, station).apply();
    }

    public static int loadLastStation(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getInt(KEY_LAST_STATION, FmUtils.getDefaultStation(context));
    }

    private static void update(Context context, int station, ContentValues values) {
        context.getContentResolver().update(Stations.CONTENT_URI, values, SELECTION,
                args(station));
    }

    /**
     * Only _id is projected, since just the row count is used.
     */
    private static int count(Context context, String selection, String[] selectionArgs) {
        Cursor cursor = context.getContentResolver().query(Stations.CONTENT_URI,
                new String[] { "_id" }, selection, selectionArgs, null);
        if (cursor == null) {
            return 0;
        }
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }
}
