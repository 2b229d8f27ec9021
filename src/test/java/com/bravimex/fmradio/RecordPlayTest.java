/*
 * Drives the recording player screen end to end under Robolectric. Each test saves a 10 s
 * recording, opens the recordings list, taps its row and builds the player from the intent that
 * tap started. Time moves only when the main looper is idled for a set span, so the playback
 * position, the seek bar, the clock text and the screen closing at the end all follow that
 * simulated clock. The player's state is read through getState and compared with the number each
 * user action is expected to leave.
 */
package com.bravimex.fmradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bravimex.fmradio.soundPlay.RecordPlayActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

public class RecordPlayTest extends RadioTestBase {
    /**
     * Set by play and read by every helper, so play must run first in each test.
     */
    private RecordPlayActivity player;

    /** Opens the player for a 10 s recording the way the recordings screen does. */
    private void play(boolean playable) throws Exception {
        File file = RecordingsTest.recording(app, "Alpha", 10000);
        if (!playable) {
            // Opening a FileOutputStream without append cuts the file to zero bytes, which leaves
            // a recording the player cannot open while its media row still lists it.
            new FileOutputStream(file).close();
        }
        FMRecordActivity screen = Robolectric.buildActivity(FMRecordActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.music_list);
        // Lets the list's load finish so that row 0 exists before it is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(RecordPlayActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(file.getPath(), intent.getStringExtra("currenturl"));
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        player = Robolectric.buildActivity(RecordPlayActivity.class, intent).setup().get();
    }

    private void elapse(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private SeekBar bar() {
        return player.findViewById(R.id.play_progress_bar);
    }

    private String time() {
        return ((TextView) player.findViewById(R.id.record_time)).getText().toString();
    }

    /** Drops the bar at a percentage, as a finger lifted there does. */
    private void seek(int percent) {
        bar().setProgress(percent);
        // Robolectric sends no touch, so the listener's stop-tracking callback is called directly.
        // The bar's progress counts as a percentage of the length, so 50 on a 10 s file is 5000
        // ms.
        player.mSeekBarListener.onStopTrackingTouch(bar());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tappedRecordingPlaysPausesResumesSeeksAndClosesAtItsEnd() throws Exception {
        play(true);
        assertEquals("Alpha", ((TextView) player.findViewById(R.id.play_current_name)).getText()
                .toString());
        assertEquals(4, player.getState());
        elapse(3200);
        // The bar and the clock move in whole seconds here, so 3.2 s shows as 30 and 00:00:03.
        assertEquals(30, bar().getProgress());
        assertEquals("00:00:03/00:00:10", time());

        player.findViewById(R.id.child_play_pause).performClick();
        assertEquals(5, player.getState());
        long pausedAt = player.getCurrentProgress();
        elapse(2000);
        // While paused, the position must not move even as 2 s of clock pass.
        assertEquals(pausedAt, player.getCurrentProgress());
        player.findViewById(R.id.child_play_pause).performClick();
        assertEquals(4, player.getState());

        seek(50);
        assertEquals(5000, player.getCurrentProgress());
        elapse(1200);
        // 5000 ms from the seek plus 1200 ms played reads as 00:00:06.
        assertEquals("00:00:06/00:00:10", time());
        assertFalse(player.isFinishing());
        // Another 5 s runs past the 10 s end, which closes the screen.
        elapse(5000);
        assertTrue(player.isFinishing());
    }

    @Test
    public void focusLossPausesAndSeekToTheEndStopsAndCloses() throws Exception {
        play(true);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audio).getLastAudioFocusRequest().listener
                .onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(5, player.getState());

        player.findViewById(R.id.child_play_pause).performClick();
        assertEquals(4, player.getState());
        seek(100);
        // Dropping the bar at 100 ends playback at once, with the same state an unplayable file
        // yields, and the close follows within 200 ms.
        assertEquals(1, player.getState());
        elapse(200);
        assertTrue(player.isFinishing());
    }

    @Test
    public void unplayableRecordingClosesTheScreen() throws Exception {
        play(false);
        assertEquals(1, player.getState());
        elapse(200);
        assertTrue(player.isFinishing());
    }
}
