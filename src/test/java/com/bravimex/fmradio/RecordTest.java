/*
 * Exercises recording from the main screen: starting, the running time label, stopping, naming,
 * the WAV file and media row a stop leaves behind, and the errors a start or a save can report.
 * Recordings land in an "FM Recording" folder on external storage, which storage sets before each
 * test. Record and stop finish asynchronously, so the helpers reset the toast count and then poll
 * until the screen shows the recording running, a toast or a dialog. Each test then reads the
 * outcome from whichever of these appeared.
 */
package com.bravimex.fmradio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bravimex.fmradio.example.Host;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

public class RecordTest extends RadioTestBase {
    private File folder;

    @Before
    public void storage() {
        folder = new File(Environment.getExternalStorageDirectory(), "FM Recording");
    }

    private void elapse(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Taps record and waits for the recording to run or for the error it reports. */
    private void record() {
        // Reset first so that the wait below sees only a toast raised by this tap.
        ShadowToast.reset();
        activity.findViewById(R.id.btn_record).performClick();
        View stop = activity.findViewById(R.id.btn_stop_record);
        // Either outcome ends the wait, so a failed start does not hang the test.
        waitFor(() -> stop.getVisibility() == View.VISIBLE || ShadowToast.shownToastCount() > 0);
    }

    /** Taps stop and waits for the toast or dialog that ends the recording. */
    private void stop() {
        ShadowToast.reset();
        activity.findViewById(R.id.btn_stop_record).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > 0 || ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void recordButtonRecordsShowsTheTimeAndSavesTheFileItNames() throws Exception {
        launch();
        record();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_stop_record).getVisibility());
        elapse(2000);
        // The label counts whole seconds with a single hour digit, so 2000 ms reads 0:00:02.
        waitFor(() -> text(R.id.record_msg_tv).equals("0:00:02"));
        assertEquals("0:00:02", text(R.id.record_msg_tv));

        stop();
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.matches("Recording saved: FM_\\d{8}_\\d{6}"));
        // "Recording saved: " is 17 characters, so the rest of the toast is the file name without
        // its .wav suffix.
        File file = new File(folder, toast.substring(17) + ".wav");
        try (RandomAccessFile wav = new RandomAccessFile(file, "r")) {
            byte[] head = new byte[4];
            wav.readFully(head);
            assertArrayEquals("RIFF".getBytes(), head);
            wav.seek(40);
            // Offset 40 of the header holds the data size in little-endian order, but readInt
            // reads big-endian. reverseBytes is therefore needed for the value to equal the length
            // less the 44 header bytes.
            assertEquals(wav.length() - 44, Integer.reverseBytes(wav.readInt()));
            assertTrue(wav.length() > 44);
        }
        try (Cursor c = app.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {"duration"},
                "_data=?", new String[] {file.getPath()}, null)) {
            assertTrue(c.moveToFirst());
            // The media row's duration must cover at least the 2 s that were recorded.
            assertTrue(c.getLong(0) >= 2000);
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_record).getVisibility());
        // After a stop, the time label is cleared and the record button is offered again.
        assertEquals("", text(R.id.record_msg_tv));
    }

    @Test
    public void stopUnderOneSecondIsIgnoredAndTheDialogNamesOrDiscards() throws Exception {
        // With this setting, a stop opens the naming dialog instead of saving at once.
        writeConfig("generic", "save_record_show_dialog", "true");
        launch();
        record();
        elapse(900);
        activity.findViewById(R.id.btn_stop_record).performClick();
        // The condition never holds, so the whole 1000 ms passes and any stop the early tap might
        // start has time to act. The state read next must still be the one recording left.
        Host.waitFor(() -> false, 1000);
        assertEquals(6, service.getRecordState());

        // 900 + 200 ms is past one second, so this stop is accepted.
        elapse(200);
        stop();
        RecordDialog dialog = (RecordDialog) ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.record_filename);
        assertTrue(name.getText().toString().startsWith("FM_"));
        name.setText("  ");
        dialog.findViewById(R.id.record_save).performClick();
        // A name of only spaces is refused, and the dialog stays open.
        assertTrue(dialog.isShowing());
        name.setText("Morning");
        dialog.findViewById(R.id.record_save).performClick();
        assertFalse(dialog.isShowing());
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("Recording saved: Morning", ShadowToast.getTextOfLatestToast());

        record();
        elapse(1000);
        stop();
        RecordDialog second = (RecordDialog) ShadowDialog.getLatestDialog();
        EditText secondName = second.findViewById(R.id.record_filename);
        secondName.setText("Morning");
        second.findViewById(R.id.record_save).performClick();
        // The first save already took "Morning", so the same name is refused here.
        assertTrue(second.isShowing());
        second.findViewById(R.id.record_discard).performClick();
        assertFalse(second.isShowing());
        // Discarding deletes the second recording's file, leaving only the first.
        assertArrayEquals(new String[] {"Morning.wav"}, folder.list());
    }

    @Test
    public void recordErrorsAreReportedAsToastsAndRecordCanBeTappedAgain() throws Exception {
        launch();
        File storage = Environment.getExternalStorageDirectory();
        // With only 100 blocks registered, the start fails its space check before any file is
        // made.
        ShadowStatFs.registerStats(storage, 100, 100, 100);
        record();
        assertEquals("Not enough storage space.", ShadowToast.getTextOfLatestToast());

        ShadowStatFs.registerStats(storage, 1024, 1024, 1024);
        // A plain file where the folder should be makes the start report that no storage is
        // available.
        assertTrue(folder.delete() && folder.createNewFile());
        record();
        assertEquals("No storage available.", ShadowToast.getTextOfLatestToast());

        // A recording's default name is its start time to the second: those names are taken.
        assertTrue(folder.delete() && folder.mkdir());
        SimpleDateFormat format = new SimpleDateFormat("'FM_'yyyyMMdd_HHmmss'.wav'", Locale.US);
        long now = System.currentTimeMillis();
        // Ten consecutive seconds from now are taken, so the recording's start time falls among
        // them even if the test runs slowly.
        for (int s = 0; s < 10; s++) {
            new File(folder, format.format(new Date(now + s * 1000L))).createNewFile();
        }
        record();
        elapse(1000);
        stop();
        assertEquals("Could not save the recording.", ShadowToast.getTextOfLatestToast());
    }
}
