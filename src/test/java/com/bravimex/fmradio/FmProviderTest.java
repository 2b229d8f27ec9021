/*
 * Exercises the station content provider through a content resolver, using both the table uri and
 * the row uris returned by insert. rows() turns any query into one string sorted by frequency, so
 * each assertion compares the whole table or row at once.
 */
package com.bravimex.fmradio;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;

public class FmProviderTest extends RadioTestBase {
    /**
     * This is the table uri. insert returns a row uri for each new row, and later calls use that
     * row uri directly.
     */
    private static final Uri STATIONS = Uri.parse("content://com.bravimex.fmradio/station");

    private ContentResolver resolver() {
        return app.getContentResolver();
    }

    private Uri insert(int frequency, String name) {
        ContentValues values = new ContentValues();
        values.put("frequency", frequency);
        values.put("station_name", name);
        return resolver().insert(STATIONS, values);
    }

    private static ContentValues name(String name) {
        ContentValues values = new ContentValues();
        values.put("station_name", name);
        return values;
    }

    /** The rows of the uri as "frequency name" by frequency. */
    private String rows(Uri uri) {
        StringBuilder text = new StringBuilder();
        // Columns are read by position in StationDb.PROJECTION: index 1 as the frequency and index
        // 3 as the name. A change in that projection's order breaks these strings.
        try (Cursor cursor = resolver().query(uri, StationDb.PROJECTION, null, null,
                "frequency")) {
            while (cursor.moveToNext()) {
                // Each row becomes "frequency name;", so 881 and Rock give "881 Rock;". A query
                // with no rows gives an empty string.
                text.append(cursor.getInt(1)).append(' ').append(cursor.getString(3)).append(';');
            }
        }
        return text.toString();
    }

    @Test
    public void stationsAreInsertedQueriedUpdatedAndDeletedByTableAndRow() {
        Uri rock = insert(881, "Rock");
        insert(1035, "News");
        Uri jazz = insert(950, "Jazz");
        assertEquals("881 Rock;950 Jazz;1035 News;", rows(STATIONS));
        assertEquals("950 Jazz;", rows(jazz));

        assertEquals(1, resolver().update(rock, name("Hits"), null, null));
        assertEquals(1, resolver().update(STATIONS, name("Talk"), "frequency=?",
                new String[] {"1035"}));
        assertEquals("881 Hits;950 Jazz;1035 Talk;", rows(STATIONS));

        assertEquals(1, resolver().delete(jazz, null, null));
        assertEquals(1, resolver().delete(STATIONS, "frequency=?", new String[] {"881"}));
        assertEquals("1035 Talk;", rows(STATIONS));
    }

    @Test
    public void rowUrisReachOnlyTheirRowAndFrequenciesStayUnique() {
        Uri rock = insert(881, "Rock");
        Uri jazz = insert(950, "Jazz");
        // A second insert at 881 leaves the first row unchanged, so frequencies stay unique.
        insert(881, "Copy");
        assertEquals("881 Rock;950 Jazz;", rows(STATIONS));

        // On a row uri the selection can only narrow that row. frequency=950 matches nothing in
        // 881's row, and the always-true "1=0 OR 1=1" still reaches just the one row.
        assertEquals(0, resolver().update(rock, name("X"), "frequency=950", null));
        assertEquals(1, resolver().update(rock, name("Hits"), "1=0 OR 1=1", null));
        assertEquals(1, resolver().delete(jazz, "1=0 OR 1=1", null));
        assertEquals("881 Hits;", rows(STATIONS));

        Uri other = Uri.parse("content://com.bravimex.fmradio/other");
        // An unknown path updates and deletes nothing, and a row id that does not exist returns no
        // rows.
        assertEquals(0, resolver().delete(other, null, null));
        assertEquals(0, resolver().update(other, name("X"), null, null));
        assertEquals("", rows(ContentUris.withAppendedId(STATIONS, 999)));
        assertEquals("881 Hits;", rows(STATIONS));
    }
}
