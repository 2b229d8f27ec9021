/*
 * Sets up a Robolectric run so the FM app finds what a phone would give it, then builds the app's
 * service and launcher activity and pumps the main looper while background work finishes. prepare
 * sets process-wide shadow state, so it runs before the service or activity is built.
 * provideService must come before launch, so that a bind from the activity finds the registered
 * binder.
 */
package com.bravimex.fmradio.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;

import com.android.providers.media.MediaProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.util.DataSource;

import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a run under Robolectric, done as Android does it on a phone: the chip
 * platform's system properties, the permissions a user grants, a plugged wired headset, free
 * storage, the media provider, the FM audio on the line input, a media player that knows WAV
 * files, services bound on request, and the launcher's start.
 */
public final class Host {

    /**
     * hardware is ro.hardware: "mt..." picks MTK, "qcom" Qualcomm, anything else neither.
     */
    public static void prepare(String hardware) {
        // Set before FmRadioService is built, since its onCreate picks the chip platform only
        // once.
        ShadowSystemProperties.override("ro.hardware", hardware);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE);
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
        // 1 GB free on the external storage, in 4 KB blocks.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 262144,
                262144);
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        // Every AudioRecord made from here on reads this one LineInput, so frame keeps counting
        // across reads and recordings.
        ShadowAudioRecord.setSource(new LineInput());
        ShadowMediaPlayer.setMediaInfoProvider(Host::wavInfo);
    }

    /**
     * The FM chip's audio on the line input: a 441 Hz square wave in 16-bit stereo at 44,100 Hz,
     * handed out at the pace a real input fills each read.
     */
    private static final class LineInput implements ShadowAudioRecord.AudioRecordSource {
        private static final int BYTES_PER_SECOND = 44100 * 2 * 2;
        private long frame = 0;

        @Override
        public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
            // Only whole 4-byte frames are written: with size 10, two frames are filled and the
            // last two bytes keep their old values.
            for (int i = offset; i + 4 <= offset + size; i += 4) {
                // The sign flips every 50 frames, so one period is 100 frames: 44,100 / 100 = 441
                // Hz.
                short sample = (frame++ / 50) % 2 == 0 ? (short) 8000 : (short) -8000;
                // Little-endian, with the same value on both channels: -8000 (0xE0C0) is written
                // as 0xC0 then 0xE0.
                data[i] = data[i + 2] = (byte) sample;
                data[i + 1] = data[i + 3] = (byte) (sample >> 8);
            }
            // Sleeps as long as the bytes would take to arrive live: 17,640 bytes give 100,000,000
            // ns, so sleep(100, 0).
            long nanos = size * 1000000000L / BYTES_PER_SECOND;
            try {
                Thread.sleep(nanos / 1000000, (int) (nanos % 1000000));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return size;
        }
    }

    /**
     * What the media player knows of a file: the length its WAV header gives (data size / byte
     * rate); nothing for a file that is no WAV, which the player then refuses.
     */
    private static ShadowMediaPlayer.MediaInfo wavInfo(DataSource source) {
        try {
            // The path is read from DataSource's private dataSource field; any failure here or
            // below returns null.
            Field path = DataSource.class.getDeclaredField("dataSource");
            path.setAccessible(true);
            // Canonical 44-byte header: RIFF at 0, WAVE at 8, byte rate at 28, data size at 40. A
            // shorter file makes readFully throw.
            byte[] header = new byte[44];
            try (RandomAccessFile wav = new RandomAccessFile((String) path.get(source), "r")) {
                wav.readFully(header);
            }
            ByteBuffer wav = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            if (!new String(header, 0, 4).equals("RIFF") || !new String(header, 8, 4).equals(
                    "WAVE")) {
                return null;
            }
            long dataSize = wav.getInt(40) & 0xffffffffL;
            // 1,764,000 data bytes at 176,400 bytes/s give 10,000 ms; a zero byte rate throws and
            // gives null.
            return new ShadowMediaPlayer.MediaInfo((int) (dataSize * 1000 / wav.getInt(28)), 0);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Creates the service and hands its binder to whoever binds it.
     */
    public static <T extends Service> T provideService(Class<T> serviceClass) {
        Application app = RuntimeEnvironment.getApplication();
        T service = Robolectric.buildService(serviceClass).create().get();
        // Any bindService naming this class gets this binder, so all clients share the one created
        // instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, serviceClass), new ComponentName(app, serviceClass),
                service.onBind(null));
        return service;
    }

    /**
     * setup() takes the activity through create, start, resume and visible, so the controller
     * holds a laid-out, resumed activity.
     */
    public static <T extends Activity> ActivityController<T> launch(Class<T> activityClass) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), activityClass);
        return Robolectric.buildActivity(activityClass, intent).setup();
    }

    /**
     * Runs the main looper, and what the app's worker threads post to it, until done holds or the
     * time (ms) is up.
     */
    public static void waitFor(BooleanSupplier done, long timeout) {
        long end = System.currentTimeMillis() + timeout;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Main-looper tasks, including results posted from background threads, run only when
            // the looper is idled.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
        // A last idle applies anything posted after done turned true. On timeout it returns
        // quietly, so the caller checks done itself.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
