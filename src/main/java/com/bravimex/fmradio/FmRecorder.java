/*
 * Captures 16-bit stereo PCM on a worker thread and streams it into a temporary file, leaving the
 * first 44 bytes empty until capture ends, when the WAV header is written there. Calls go in
 * order: startRecording opens the file and AudioRecord and starts the thread. stopRecording clears
 * the volatile state so the thread leaves its loop, then joins it. Only then does saveRecording
 * rename the file, or discardRecording delete it. The worker touches only the state, its own file
 * handle and the listener; the other fields are guarded by the synchronized methods.
 */
package com.bravimex.fmradio;

import android.content.ContentValues;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;

import com.bravimex.fmradio.proxy.ProxyStaticInterface;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Records the tuner's audio as 16-bit stereo WAV into a temporary file of the record folder. A
 * stopped recording is either saved under a name, which also registers it in MediaStore, or
 * discarded.
 */
public class FmRecorder {
    private static final String TAG = "FmRecorder";

    public static final int STATE_IDLE = -1;
    public static final int STATE_STOPPED = 5;
    public static final int STATE_RECORDING = 6;

    /**
     * Error codes 0 to 4 are returned or passed to onRecorderError; startRecording and
     * saveRecording return -1 on success.
     */
    public static final int ERROR_SDCARD_NOT_PRESENT = 0;
    public static final int ERROR_SDCARD_INSUFFICIENT_SPACE = 1;
    public static final int ERROR_RECORDER_INTERNAL = 2;
    public static final int ERROR_RECORDER_WRITE = 3;
    public static final int ERROR_SAVE_FAILED = 4;

    private static final String RECORD_FOLDER = "FM Recording";
    private static final String EXTENSION = ".wav";
    private static final int SAMPLE_RATE = 44100;
    /**
     * A canonical PCM WAV header is a 12-byte RIFF chunk, a 24-byte fmt chunk and an 8-byte data
     * chunk header: 12 + 24 + 8 = 44.
     */
    private static final int HEADER_SIZE = 44;

    public interface OnRecorderErrorListener {
        void onRecorderError(int error);
    }

    private final OnRecorderErrorListener errorListener;
    private volatile int state = STATE_IDLE;
    private AudioRecord audioRecord = null;
    private Thread recordThread = null;
    private File tempFile = null;
    private String defaultName = null;
    private long startTime = 0;
    private long recordTime = 0;

    public FmRecorder(OnRecorderErrorListener listener) {
        errorListener = listener;
    }

    public static String getRecordFolderName() {
        return RECORD_FOLDER;
    }

    public static boolean fileExists(Context context, String name) {
        File folder = getRecordFolder();
        return folder != null && new File(folder, name + EXTENSION).exists();
    }

    private static File getRecordFolder() {
        String storage = FmUtils.getStoragePath();
        return storage == null ? null : new File(storage, RECORD_FOLDER);
    }

    /**
     * Returns -1 when recording started, else the error type.
     */
    public synchronized int startRecording() {
        File folder = getRecordFolder();
        if (folder == null || !(folder.isDirectory() || folder.mkdirs())) {
            return ERROR_SDCARD_NOT_PRESENT;
        }
        if (!FmUtils.hasEnoughSpace(folder.getPath())) {
            return ERROR_SDCARD_INSUFFICIENT_SPACE;
        }
        // Deletes the temp file of an earlier recording that was neither saved nor discarded, so a
        // new recording never leaves an older temp file behind.
        discardRecording();
        // Whole 4-byte frames, as AudioRecord requires.
        int bufferSize = (AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT) + 3) & ~3;
        // bufferSize is rounded up to a multiple of 4: a minimum of 3530 gives (3530 + 3) & ~3 =
        // 3532.
        final RandomAccessFile out;
        try {
            defaultName = "FM_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
                    .format(new Date());
            tempFile = File.createTempFile(".fm", ".tmp", folder);
            out = new RandomAccessFile(tempFile, "rw");
            // Reserves the header bytes so audio starts at offset 44; writeWavHeader overwrites
            // them later with sizes known only at the end.
            out.setLength(HEADER_SIZE);
            out.seek(HEADER_SIZE);
            audioRecord = new AudioRecord(ProxyStaticInterface.getRecorderAudioSource(),
                    SAMPLE_RATE, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize);
            audioRecord.startRecording();
        } catch (IOException | RuntimeException e) {
            // On failure the new AudioRecord is released and the new temp file deleted, and state
            // is left as it was.
            Log.e(TAG, "startRecording: " + e);
            releaseAudioRecord();
            discardRecording();
            return ERROR_RECORDER_INTERNAL;
        }
        // The thread uses these locals rather than the fields, because releaseAudioRecord nulls
        // audioRecord once stopRecording has joined.
        final AudioRecord record = audioRecord;
        final byte[] buffer = new byte[bufferSize];
        recordThread = new Thread(new Runnable() {
            public void run() {
                try {
                    while (state == STATE_RECORDING) {
                        int size = record.read(buffer, 0, buffer.length);
                        if (size > 0) {
                            out.write(buffer, 0, size);
                        }
                    }
                    // Runs only after the loop ends, so the header sizes cover every byte written;
                    // stopRecording joins this thread before anything is saved.
                    writeWavHeader(out);
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, "recording: " + e);
                    state = STATE_STOPPED;
                    errorListener.onRecorderError(ERROR_RECORDER_WRITE);
                }
            }
        }, "FmRecordThread");
        startTime = SystemClock.elapsedRealtime();
        recordTime = 0;
        // State must be RECORDING before start, or the loop condition fails at once and the file
        // gets only a header.
        state = STATE_RECORDING;
        recordThread.start();
        return -1;
    }

    public synchronized void stopRecording() {
        if (recordThread == null) {
            return;
        }
        if (state == STATE_RECORDING) {
            // The length is fixed at the stop call, so getRecordTime stops growing there and
            // saveRecording stores this value as the duration.
            recordTime = SystemClock.elapsedRealtime() - startTime;
            state = STATE_STOPPED;
        }
        try {
            // Waits for the thread to write the header and close the file; if interrupted, it
            // restores the flag and goes on to release.
            recordThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        recordThread = null;
        releaseAudioRecord();
    }

    /**
     * Moves the stopped recording to name.wav and adds it to MediaStore. Returns -1 when saved,
     * else ERROR_SAVE_FAILED.
     */
    public synchronized int saveRecording(Context context, String name) {
        File target = new File(getRecordFolder(), name + EXTENSION);
        // On any of these failures nothing changes and the temp file stays, so a retry under
        // another name or a discard is still possible.
        if (tempFile == null || target.exists() || !tempFile.renameTo(target)) {
            return ERROR_SAVE_FAILED;
        }
        // Cleared so a later discardRecording or startRecording cannot delete the saved file.
        tempFile = null;
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, target.getPath());
        values.put(MediaStore.Audio.Media.TITLE, name);
        values.put(MediaStore.Audio.Media.DURATION, recordTime);
        values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/wav");
        // The rename has already happened, so failing here leaves name.wav on disk without a
        // MediaStore row.
        if (context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                values) == null) {
            return ERROR_SAVE_FAILED;
        }
        return -1;
    }

    public synchronized void discardRecording() {
        if (tempFile != null) {
            tempFile.delete();
            tempFile = null;
        }
    }

    public int getState() {
        return state;
    }

    public String getDefaultName() {
        return defaultName;
    }

    /**
     * Milliseconds recorded: running while recording, the final length once stopped.
     */
    public long getRecordTime() {
        return state == STATE_RECORDING ? SystemClock.elapsedRealtime() - startTime : recordTime;
    }

    private void releaseAudioRecord() {
        if (audioRecord != null) {
            if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                audioRecord.stop();
            }
            audioRecord.release();
            audioRecord = null;
        }
    }

    private static void writeWavHeader(RandomAccessFile out) throws IOException {
        // Example: one second of audio is 44100 × 4 = 176400 bytes, so the file is 176444 bytes
        // and the RIFF size field is 36 + 176400 = 176436.
        int dataSize = (int) out.length() - HEADER_SIZE;
        out.seek(0);
        out.writeBytes("RIFF");
        // RandomAccessFile writes big-endian, so reverseBytes puts each field in the little-endian
        // order WAV uses.
        out.writeInt(Integer.reverseBytes(36 + dataSize));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        // Fields in order: format 1 for PCM, 2 channels, 44100 Hz, byte rate 44100 × 4 = 176400,
        // block align 4, 16 bits per sample.
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 2));
        out.writeInt(Integer.reverseBytes(SAMPLE_RATE));
        out.writeInt(Integer.reverseBytes(SAMPLE_RATE * 4));
        out.writeShort(Short.reverseBytes((short) 4));
        out.writeShort(Short.reverseBytes((short) 16));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(dataSize));
    }
}
