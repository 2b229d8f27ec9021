/*
 * Each init call replaces the playlist with a fresh one named FM and adds one entry per stored
 * row, taking the name and frequency by column name. When the query gives no cursor, the new
 * playlist stays empty. The field is null until init first runs.
 */
package com.bravimex.fmradio.bluetooth;

import android.content.Context;
import android.database.Cursor;

import com.bravimex.fmradio.StationDb;

/**
 * Keeps the stored stations as the playlist that is offered to Bluetooth devices.
 */
public class FmSettings {

    private Context context;
    private Playlist playlist = null;

    public FmSettings(Context context) {
        this.context = context;
    }

    /**
     * Rebuilds the playlist from the station store, sorted by frequency.
     */
    public void init() {
        playlist = new Playlist("FM");
        Cursor cursor = context.getContentResolver().query(StationDb.Stations.CONTENT_URI,
                StationDb.PROJECTION, null, null, "frequency");
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                playlist.addItem(cursor.getString(cursor.getColumnIndex("station_name")),
                        cursor.getInt(cursor.getColumnIndex("frequency")));
            }
        } finally {
            cursor.close();
        }
    }
}
