/*
 * Robolectric tests of TestActivity's buttons and of TestService's radio and audio life cycle.
 * Effects on the chip are read through a separate ProxyCompatible, whose RSSI, PS and powerUp
 * answers show what the service did. The audio tests read the service's private AudioRecord,
 * AudioTrack, render thread and lock by reflection. The last test holds AudioTrack's internal lock
 * to stop the render loop at a chosen point.
 */
package com.bravimex.fmradio.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Looper;

import com.bravimex.fmradio.R;
import com.bravimex.fmradio.RadioTestBase;
import com.bravimex.fmradio.example.Host;
import com.bravimex.fmradio.proxy.ProxyCompatible;
import com.bravimex.fmradio.proxy.ProxyConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;

public class TestActivityTest extends RadioTestBase {

    @Test
    public void openTunes1035CloseAndExitPowerDownSpeakerToggles() throws Exception {
        TestService service = provideService(TestService.class);
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        ProxyCompatible chip = new ProxyCompatible(app, ProxyConfig.PLATFORM_MTK);
        Field speaker = TestService.class.getDeclaredField("speakerPhoneOn");
        speaker.setAccessible(true);
        activity.findViewById(R.id.btn_open).performClick();
        assertEquals(-45, chip.readRssi());
        assertEquals("NEWS", new String(chip.getPs()));

        activity.findViewById(R.id.btn_speaker).performClick();
        assertTrue(speaker.getBoolean(service));
        activity.findViewById(R.id.btn_speaker).performClick();
        assertFalse(speaker.getBoolean(service));

        activity.findViewById(R.id.btn_close).performClick();
        assertEquals(-105, chip.readRssi());
        // This outside powerUp is accepted after close, while the same call from this proxy is
        // refused after exit at the end of the test.
        assertTrue(chip.powerUp(95.0f));

        activity.findViewById(R.id.btn_speaker).performClick();
        activity.findViewById(R.id.btn_exit).performClick();
        // Runs what exit posted to the main looper, so the finish and its effects are done before
        // the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertFalse(speaker.getBoolean(service));
        assertEquals(-105, chip.readRssi());
        assertFalse(chip.powerUp(95.0f));
    }

    @Test
    public void aTapBeforeTheServiceConnectsDoesNothing() {
        provideService(TestService.class);
        // Only create and start run, not the resume that setup adds, and the test expects the open
        // tap then to reach no service, so the chip stays at -105.
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).create().start()
                .get();
        activity.findViewById(R.id.btn_open).performClick();
        assertEquals(-105, new ProxyCompatible(app, ProxyConfig.PLATFORM_MTK).readRssi());
    }

    @Test
    public void eachRenderRestartAndTheServiceEndReleaseTheAudioPair() throws Exception {
        ServiceController<TestService> controller = Robolectric.buildService(TestService.class)
                .create();
        TestService service = controller.get();
        AudioRecord record = (AudioRecord) field(service, "audioRecord");
        AudioTrack track = (AudioTrack) field(service, "audioTrack");
        service.powerUpRadio();
        assertEquals(AudioRecord.STATE_UNINITIALIZED, record.getState());
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());

        // Read again after the power up, which may have stored a new pair; this is the pair the
        // service's end must release.
        AudioRecord last = (AudioRecord) field(service, "audioRecord");
        AudioTrack lastTrack = (AudioTrack) field(service, "audioTrack");
        Thread render = (Thread) field(service, "renderThread");
        controller.destroy();
        // Lets the render thread end after destroy before the checks; join gives up after 5 s, and
        // the asserts then fail if the pair is still live.
        render.join(5000);
        assertEquals(AudioRecord.STATE_UNINITIALIZED, last.getState());
        assertEquals(AudioTrack.STATE_UNINITIALIZED, lastTrack.getState());
    }

    /** A restart that lands after the loop found nothing to render, but before it parks. */
    @Test
    public void aRestartWhileTheRenderLoopGoesToSleepStillStartsRendering() throws Exception {
        TestService service = provideService(TestService.class);
        Thread render = (Thread) field(service, "renderThread");
        Object renderLock = field(service, "renderLock");
        Field playStateLock = AudioTrack.class.getDeclaredField("mPlayStateLock");
        playStateLock.setAccessible(true);
        Host.waitFor(() -> render.getState() == Thread.State.WAITING, 5000);
        // Holding the track's lock stops the woken loop on its way from the check to its wait.
        synchronized (playStateLock.get(field(service, "audioTrack"))) {
            synchronized (renderLock) {
                // Wakes the parked loop with no restart pending; notify needs renderLock held, and
                // the loop can only run on once this block lets go of it.
                renderLock.notify();
            }
            // BLOCKED on the track's lock held above: the loop has checked, found nothing, and is
            // stuck before it can wait again.
            Host.waitFor(() -> render.getState() == Thread.State.BLOCKED, 5000);
            // The restart lands inside that window; if the loop went back to waiting without
            // noticing it, recording would never start and the assert below would fail.
            service.powerUpRadio();
        }
        AudioRecord record = (AudioRecord) field(service, "audioRecord");
        waitFor(() -> record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING);
        assertEquals(AudioRecord.RECORDSTATE_RECORDING, record.getRecordingState());
    }

    /**
     * Reads a private TestService field by name; a wrong name throws NoSuchFieldException and
     * fails the test.
     */
    private static Object field(TestService service, String name) throws Exception {
        Field field = TestService.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(service);
    }
}
