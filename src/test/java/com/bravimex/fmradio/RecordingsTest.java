/*
 * Tests the recordings list screen: which media rows it shows, their order and duration text, the
 * long-press selection mode, and deleting the chosen recordings together with their files and
 * media rows. Each test starts from two recordings made by recording plus one unrelated song, then
 * opens the screen and idles the main looper so the list's load has bound its rows. Helpers read
 * row views by position and send taps and long presses straight to the list's listeners. Selection
 * mode is read from the visibility of the bottom bar. recording and mediaRows are static, so
 * RecordPlayTest builds the same fixtures with them.
 */
package com.bravimex.fmradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.time.Duration;

public class RecordingsTest extends RadioTestBase {
    private FMRecordActivity screen;
    private ListView list;

    /**
     * A saved recording as FmRecorder leaves it: the WAV file of the duration, with the
     * recorder's own header, in the record folder, and its media row.
     */
    static File recording(Context context, String title, long durationMs) throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "FM Recording");
        folder.mkdirs();
        File file = new File(folder, title + ".wav");
        // writeWavHeader is private and static, so it is looked up by reflection and invoked with
        // a null receiver. The file thus carries exactly the header the recorder writes.
        Method header = FmRecorder.class.getDeclaredMethod("writeWavHeader",
                RandomAccessFile.class);
        header.setAccessible(true);
        try (RandomAccessFile wav = new RandomAccessFile(file, "rw")) {
            // The length is set before the header is written: 44 header bytes plus durationMs *
            // 176400 / 1000 data bytes, so 5000 ms gives 882000 + 44 bytes.
            wav.setLength(44 + durationMs * 176400 / 1000);
            header.invoke(null, wav);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, file.getPath());
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.DURATION, durationMs);
        values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/wav");
        // The media row is what lists the file on the screen; deleteReportsAFileWithoutItsMediaRow
        // removes it to provoke the delete error.
        context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        return file;
    }

    /**
     * Counts the media rows whose _data column is the file's path; 0 after a delete shows that the
     * row went too.
     */
    static int mediaRows(Context context, File file) {
        try (Cursor c = context.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "_data=?",
                new String[] {file.getPath()}, null)) {
            return c.getCount();
        }
    }

    private File alpha;
    private File beta;

    @Before
    public void recordings() throws Exception {
        // beta is stored before Alpha, so the list's Alpha-first order cannot come from insertion
        // order.
        beta = recording(app, "beta", 65000);
        alpha = recording(app, "Alpha", 5000);
        // This song lies outside the record folder and has a title that would sort first; the
        // list's count of 2 shows it is left out.
        ContentValues song = new ContentValues();
        song.put(MediaStore.Audio.Media.DATA, "/sdcard/Music/song.mp3");
        song.put(MediaStore.Audio.Media.TITLE, "Aaa song");
        app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song);
    }

    private void open(Intent intent) {
        screen = Robolectric.buildActivity(FMRecordActivity.class, intent).setup().get();
        list = screen.findViewById(R.id.music_list);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View row(int position) {
        return list.getChildAt(position);
    }

    private String rowText(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    private boolean checked(int position) {
        return ((CheckBox) row(position).findViewById(R.id.record_file_checkbox)).isChecked();
    }

    private void tap(int position) {
        // Runs the item click listener with the row's real id, then idles so the UI updates.
        list.performItemClick(row(position), position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void longPress(int position) {
        // The long press is sent straight to the list's listener, since Robolectric has no touch
        // to time.
        list.getOnItemLongClickListener().onItemLongClick(list, row(position), position,
                list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean selecting() {
        return screen.findViewById(R.id.bottomLinearLayout).getVisibility() == View.VISIBLE;
    }

    /** Confirms the delete prompt and waits for the list to come back in normal mode. */
    private void deleteChecked() {
        screen.findViewById(R.id.filelist_delete).performClick();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete the selected recordings?", shadowOf(prompt).getMessage().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deletion finishes asynchronously, and the wait ends when the bottom bar hides.
        waitFor(() -> !selecting());
    }

    @Test
    public void playbackButtonListsTheRecordingsAndLongPressDeletesTheChosenOne() {
        launch();
        FmMainActivity main = activity;
        main.findViewById(R.id.btn_playback).performClick();
        // The playback button starts the list screen a moment later, so 100 ms of clock pass
        // first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(FMRecordActivity.class.getName(), started.getComponent().getClassName());
        open(started);

        assertEquals(2, list.getCount());
        assertEquals("Alpha", rowText(0, R.id.music_name));
        // 5000 ms is shown as hours, minutes and seconds.
        assertEquals("00:00:05", rowText(0, R.id.music_duration));
        assertEquals("beta", rowText(1, R.id.music_name));

        // A long press enters selection mode with only the pressed row checked.
        longPress(1);
        assertTrue(selecting());
        assertFalse(checked(0));
        assertTrue(checked(1));
        deleteChecked();

        assertTrue(alpha.exists());
        assertFalse(beta.exists());
        assertEquals(1, mediaRows(app, alpha));
        assertEquals(0, mediaRows(app, beta));
        assertEquals(1, list.getCount());
        assertEquals("Alpha", rowText(0, R.id.music_name));
    }

    @Test
    public void selectModeEndsWithTheLastUncheckOrBack() {
        open(new Intent());
        longPress(0);
        tap(1);
        // In selection mode, a tap toggles a row's check instead of opening the recording.
        assertTrue(checked(0) && checked(1));
        tap(0);
        assertTrue(selecting());
        assertFalse(checked(0));
        // Unchecking the last checked row leaves selection mode by itself.
        tap(1);
        assertFalse(selecting());

        longPress(1);
        // The first back only leaves selection mode; a second back closes the screen.
        screen.onBackPressed();
        assertFalse(selecting());
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void deleteReportsAFileWithoutItsMediaRow() {
        open(new Intent());
        // Removes Alpha's media row while its file stays, so the delete finds the file but no row.
        app.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                "title='Alpha'", null);
        longPress(0);
        deleteChecked();
        assertEquals("Could not delete the file.", ShadowToast.getTextOfLatestToast());
        // Despite the toast, the file is still removed and the list drops to one row.
        assertFalse(alpha.exists());
        assertEquals(1, list.getCount());
    }
}
