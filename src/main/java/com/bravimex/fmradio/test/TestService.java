/*
 * Runs an FM receiver as a bound service and routes its audio in one of two ways: a direct audio
 * patch from the FM tuner input port to a wired earphone or the speaker, or, when no such patch
 * fits the current routing, a software loop in which RenderThread reads 44.1 kHz stereo PCM from
 * an AudioRecord and writes it to an AudioTrack. onCreate opens the device through
 * ProxyCompatible, builds the record/track pair, starts the render thread idle and registers a
 * patch-list listener, and onDestroy undoes these steps. The loop plays only while rendering and
 * audioFocused are both true, and restartRender wakes it through renderLock. The service's own
 * monitor guards mAudioPatch and the replacement of the record/track pair.
 */
package com.bravimex.fmradio.test;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDevicePort;
import android.media.AudioDevicePortConfig;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioMixPort;
import android.media.AudioPatch;
import android.media.AudioPort;
import android.media.AudioPortConfig;
import android.media.AudioRecord;
import android.media.AudioSystem;
import android.media.AudioTrack;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.bravimex.fmradio.proxy.ProxyCallback;
import com.bravimex.fmradio.proxy.ProxyCompatible;
import com.bravimex.fmradio.proxy.ProxyStaticInterface;
import com.bravimex.packageinterface.AudioPortListener;
import com.bravimex.packageinterface.PackageInterface;

import java.util.ArrayList;

import qcom.fmradio.FmRxEvCallbacksAdaptor;

public class TestService extends Service {
    /**
     * Minimum record buffer size for 44.1 kHz stereo 16-bit PCM. The same size is used for the
     * AudioRecord, the AudioTrack and each read in the render loop. Rounded up to whole 4-byte
     * frames, which both constructors require.
     */
    private static final int bufferSize = (AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT) + 3) & ~3;

    private Context context = null;
    private AudioManager audioManager = null;

    private final IBinder binder = new LocalBinder();

    /**
     * Returned by onBind; getService has package access, so only callers in this package can use
     * it to reach the service instance.
     */
    public class LocalBinder extends Binder {
        TestService getService() {
            return TestService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        context = this;
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The proxy must exist and be initialized with both callback objects before openFmDevice,
        // which calls proxy.openDevice.
        proxy = new ProxyCompatible(context, ProxyStaticInterface.getPlatformType());
        proxy.initCompatible(proxyCallback, fmCallbacks);

        // A failed open leaves deviceOpened false, and powerUpRadio tries again later.
        openFmDevice();

        // initAudio runs before the thread starts because the loop calls methods on audioRecord
        // and audioTrack without null checks. With rendering and audioFocused both still false,
        // the new thread finds nothing to stop and parks on renderLock.
        initAudio();
        startRenderThread();

        // Register AudioPortUpdateListener
        registerAudioPortListener();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Teardown goes in this order: mute, drop focus so shouldRender turns false, stop the render
     * thread, free the patch, power down and close the device, and remove the port listener last.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        proxy.setMute(true);

        abandonAudioFocus();
        // Interrupting the thread ends its loop. Its finally block then stops any recording and
        // playback and releases the record/track pair.
        stopRenderThread();
        // release() reaches releaseAudioPatch again through powerDownRadio; that second call only
        // clears the cached ports because mAudioPatch is already null by then.
        releaseAudioPatch();

        release();
        // unregister AudioPortUpdateListener
        unregisterAudioPortListener();
    }

    private ProxyCompatible proxy = null;

    /**
     * Tracks whether proxy.openDevice last succeeded, so an open device is not opened again and a
     * closed one is not closed again.
     */
    private boolean deviceOpened = false;

    /**
     * Calls openDevice only while the flag is false, so a failed open is retried on the next call
     * and a successful one is not repeated; the flag is returned.
     */
    private boolean openFmDevice() {
        if (!deviceOpened) {
            deviceOpened = proxy.openDevice();
        }
        return deviceOpened;
    }

    /**
     * Returns false both when no device was open and when closeDevice failed, so callers cannot
     * tell these two cases apart from the result.
     */
    private boolean closeFmDevice() {
        if (deviceOpened) {
            boolean closed = proxy.closeDevice();

            // if success close device deviceOpened = false, on the contrary deviceOpened =
            // true
            deviceOpened = !closed;

            // success return value == true, on the contrary return value == false
            return closed;
        }

        return false;
    }

    /**
     * Order matters here: createAudioPatchIfNeeded picks a hardware patch or software rendering,
     * requestAudioFocus sets the second flag shouldRender needs, and the device must be open
     * before setFmConfig and powerUp. Mute is held while setFmDeviceConnected changes routing and
     * lifted afterwards. The result is powerUp's alone; a refused focus request or a missing patch
     * does not make it false.
     */
    public boolean powerUpRadio() {
        logDebug("powerUp");

        createAudioPatchIfNeeded();
        requestAudioFocus();
        if (!deviceOpened) {
            openFmDevice();
        }

        proxy.setFmConfig(RadioController.getFmConfig());
        // powerUp always gets the fixed argument 103.5f here; only its result is passed back to
        // the caller.
        boolean on = proxy.powerUp(103.5f);

        proxy.setMute(true);
        // If the earlier createAudioPatchIfNeeded left a patch, the call inside this one skips;
        // otherwise it lists patches again and may run restartRender a second time.
        setFmDeviceConnected(true);
        proxy.setMute(false);

        return on;
    }

    /**
     * Always returns true, whatever proxy.powerDown reports. Muting comes first, then the patch is
     * released and the render flag cleared, and only then is the device powered down.
     */
    public boolean powerDownRadio() {
        logDebug("powerDown");

        proxy.setMute(true);
        setFmDeviceConnected(false);
        proxy.powerDown();

        return true;
    }

    /**
     * Puts forced media routing back to FORCE_NONE if the speaker flag is set, then powers down
     * and closes the device. The flag can also be true because createSpeakerAudioPatch set it, and
     * FORCE_NONE is still sent in that case.
     */
    public void release() {
        if (speakerPhoneOn) {
            applySpeakerPhone(false);
        }

        powerDownRadio();
        closeFmDevice();
    }

    /**
     * Passes the frequency straight to the proxy with no range check in this class; the result is
     * the proxy's.
     */
    public boolean tuneTo(float freq) {

        return proxy.tune(freq);
    }

    /**
     * Every case only breaks, so a focus loss never clears audioFocused; shouldRender stays true
     * until abandonAudioFocus runs.
     */
    private final AudioManager.OnAudioFocusChangeListener focusListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    logDebug("onAudioFocusChange " + focusChange);
                    switch (focusChange) {
                        case AudioManager.AUDIOFOCUS_GAIN:
                            break;
                        case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                        case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                        case AudioManager.AUDIOFOCUS_LOSS:
                            break;
                    }
                }
            };

    /* Audio Focus and Speaker Phone */
    private volatile boolean audioFocused = false;

    /**
     * Asks for permanent music-stream focus only when it is not already held. A refusal returns
     * false and leaves the flag false, so the next call asks again.
     */
    public boolean requestAudioFocus() {
        if (audioFocused) {
            return true;
        }

        audioFocused = (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.requestAudioFocus(
                focusListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN));
        return audioFocused;
    }

    /**
     * Clears the flag whatever abandonAudioFocus returns, which makes shouldRender false; the
     * render loop then stops track and recording on its next pass and parks.
     */
    public void abandonAudioFocus() {
        audioManager.abandonAudioFocus(focusListener);
        audioFocused = false;
    }

    private int forceUse;

    /**
     * Also set directly by the patch builders, which change it without calling setForceUse, so it
     * follows the chosen patch as well as the last applySpeakerPhone call.
     */
    private boolean speakerPhoneOn = false;

    /**
     * Maps on to FORCE_SPEAKER and off to FORCE_NONE for media use and records the flag, which
     * release() reads to decide whether to undo a forced speaker.
     */
    private void applySpeakerPhone(boolean on) {
        forceUse = on ? AudioSystem.FORCE_SPEAKER : AudioSystem.FORCE_NONE;
        PackageInterface.setForceUse(AudioSystem.FOR_MEDIA, forceUse);

        speakerPhoneOn = on;
    }

    public void setSpeakerPhoneOn(boolean on) {
        Log.d("FM.Test.Service", "setSpeakerPhoneOn " + on);
        applySpeakerPhone(on);
    }

    /**
     * Flips speakerPhoneOn, which the patch builders may also have changed, so the result depends
     * on the last patch built as well as the last toggle.
     */
    public void toggleSpeakerPhone() {
        setSpeakerPhoneOn(!speakerPhoneOn);
    }

    private static void logDebug(String str) {
        Log.d("FM.Test.Service", str);
    }

    /**
     * Passed to initCompatible; every bundle it receives is ignored.
     */
    ProxyCallback proxyCallback = new ProxyCallback() {
        @Override
        public void callback(Bundle bundle) {
        }
    };

    /**
     * Each override calls the adaptor's own method and then logs; none of them changes service
     * state, so FM events do not affect routing or rendering.
     */
    FmRxEvCallbacksAdaptor fmCallbacks = new FmRxEvCallbacksAdaptor() {

        @Override
        public void FmRxEvEnableReceiver() {
            super.FmRxEvEnableReceiver();
            logDebug("mFmCallbacks--FmRxEvEnableReceiver");
        }

        @Override
        public void FmRxEvDisableReceiver() {
            super.FmRxEvDisableReceiver();
            logDebug("mFmCallbacks--FmRxEvDisableReceiver");
        }

        @Override
        public void FmRxEvRadioReset() {
            super.FmRxEvRadioReset();
            logDebug("mFmCallbacks--FmRxEvRadioReset");
        }

        @Override
        public void FmRxEvRadioTuneStatus(int frequency) {
            super.FmRxEvRadioTuneStatus(frequency);

            logDebug("mFmCallbacks--FmRxEvRadioTuneStatus");
        }

        @Override
        public void FmRxEvRdsLockStatus(boolean locked) {
            super.FmRxEvRdsLockStatus(locked);
            logDebug("mFmCallbacks--FmRxEvRdsLockStatus");
        }

        @Override
        public void FmRxEvStereoStatus(boolean stereo) {
            super.FmRxEvStereoStatus(stereo);
            logDebug("mFmCallbacks--FmRxEvStereoStatus");
        }

        @Override
        public void FmRxEvServiceAvailable(boolean avail) {
            super.FmRxEvServiceAvailable(avail);

            logDebug("mFmCallbacks--FmRxEvServiceAvailable");
        }

        @Override
        public void FmRxEvSearchInProgress() {
            super.FmRxEvSearchInProgress();

            logDebug("mFmCallbacks--FmRxEvSearchInProgress");
        }

        @Override
        public void FmRxEvSearchCancelled() {
            super.FmRxEvSearchCancelled();
            logDebug("mFmCallbacks--FmRxEvSearchCancelled");
        }

        @Override
        public void FmRxEvSearchComplete(int validStation) {
            super.FmRxEvSearchComplete(validStation);
            logDebug("mFmCallbacks--FmRxEvSearchComplete");
        }

        @Override
        public void FmRxEvSearchListComplete() {
            super.FmRxEvSearchListComplete();
            logDebug("mFmCallbacks--FmRxEvSearchListComplete");
        }

        @Override
        public void FmRxEvRdsGroupData() {
            super.FmRxEvRdsGroupData();
            logDebug("mFmCallbacks--FmRxEvRdsGroupData");
        }

        @Override
        public void FmRxEvRdsPsInfo() {
            super.FmRxEvRdsPsInfo();

            logDebug("mFmCallbacks--FmRxEvRdsPsInfo");
        }

        @Override
        public void FmRxEvRdsRtInfo() {
            super.FmRxEvRdsRtInfo();

            logDebug("mFmCallbacks--FmRxEvRdsRtInfo");
        }

        @Override
        public void FmRxEvRdsAfInfo() {
            super.FmRxEvRdsAfInfo();
            logDebug("mFmCallbacks--FmRxEvRdsAfInfo");
        }

        @Override
        public void FmRxEvRTPlus() {
            super.FmRxEvRTPlus();
            logDebug("mFmCallbacks--FmRxEvRTPlus");
        }

        @Override
        public void FmRxEvERTInfo() {
            super.FmRxEvERTInfo();
            logDebug("mFmCallbacks--FmRxEvERTInfo");
        }
    };

    /**
     * Volatile because initAudio swaps these objects on caller threads while the render thread
     * reads them.
     */
    private volatile AudioRecord audioRecord = null;
    private volatile AudioTrack audioTrack = null;

    /**
     * Set only by restartRender and cleared only by stopRender; together with audioFocused it
     * decides whether the loop plays or parks.
     */
    private volatile boolean rendering = false;

    // Lock for render thread block
    private Object renderLock = new Object();

    /**
     * Releases the previous record/track pair and builds a new one each call, and neither object
     * is started here. The render loop starts them when shouldRender() is true.
     */
    private synchronized void initAudio() {
        // Only audioRecord is checked, which covers audioTrack too because both are assigned
        // together below and neither field is ever set back to null.
        if (null != audioRecord) {
            audioRecord.release();
            audioTrack.release();
        }
        // init AudioRecord
        audioRecord = new AudioRecord(
                ProxyStaticInterface.getRecorderAudioSource(), 44100,
                AudioFormat.CHANNEL_CONFIGURATION_STEREO,
                AudioFormat.ENCODING_PCM_16BIT,
                bufferSize);

        // init AudioTrack
        audioTrack = new AudioTrack(
                AudioManager.STREAM_MUSIC,
                44100,
                AudioFormat.CHANNEL_CONFIGURATION_STEREO,
                AudioFormat.ENCODING_PCM_16BIT,
                bufferSize,
                AudioTrack.MODE_STREAM);
    }

    /**
     * Does nothing once a patch is held. Otherwise it lists current patches: exactly one
     * single-sink mixer-to-device patch going to a wired earphone, or to the speaker, leads to
     * stopping the software path and building the matching tuner patch; any other routing, such as
     * no mixer patch or two of them, falls back to restartRender. For example, [mix→headset] gives
     * an earphone patch, while [mix→headset, mix→speaker] matches neither and restarts rendering.
     */
    private synchronized void createAudioPatchIfNeeded() {
        if (null == mAudioPatch) {
            ArrayList<AudioPatch> patches = new ArrayList<AudioPatch>();
            PackageInterface.listAudioPatches(audioManager, patches);

            if (isMixerToEarphonePatch(patches)) {
                // The track is stopped here directly, and stopRender lets the loop stop recording
                // too, since the direct patch will carry the audio.
                stopTrack();
                stopRender();
                createEarphoneAudioPatch();
            } else if (isMixerToSpeakerPatch(patches)) {
                stopTrack();
                stopRender();
                createSpeakerAudioPatch();
            } else {
                restartRender();
            }
        }
    }

    /**
     * Stops whatever is running, rebuilds the pair, and only then sets rendering and notifies. The
     * loop re-checks shouldRender inside renderLock before waiting, so a notify that comes before
     * the wait is not lost: the loop sees rendering true and skips the wait. If focus is not held,
     * the loop wakes, still finds shouldRender false and parks again.
     */
    private synchronized void restartRender() {
        // stop record and track
        if (null != audioRecord && AudioRecord.RECORDSTATE_RECORDING == audioRecord.getRecordingState()) {
            audioRecord.stop();
        }
        if (null != audioTrack) {
            stopTrack();
        }
        // re-init audio
        initAudio();

        rendering = true;
        synchronized (renderLock) {
            renderLock.notify();
        }
    }

    /**
     * Only clears the flag; the render thread stops track and recording itself when it next checks
     * shouldRender, which can be after a blocking read returns.
     */
    private synchronized void stopRender() {
        Log.d("FM.Test.Service", "stopRender");

        rendering = false;
    }

    private Thread renderThread = null;

    /**
     * Keeps at most one thread; stopRenderThread clears the reference so a later call starts a
     * fresh thread.
     */
    private synchronized void startRenderThread() {
        if (null == renderThread) {
            renderThread = new RenderThread();
            renderThread.start();
        }
    }

    /**
     * stopRender comes first so the loop takes its idle branch; the interrupt then either ends
     * renderLock.wait with InterruptedException or makes the Thread.interrupted check end the
     * loop.
     */
    private synchronized void stopRenderThread() {
        stopRender();
        renderThread.interrupt();
        renderThread = null;
    }

    class RenderThread extends Thread {
        /**
         * Counts reads discarded since rendering last started; reset to 0 each time the loop goes
         * idle.
         */
        private int retryCount = 0;

        /**
         * True for the first three reads: with retryCount at 0, 1 and 2 those reads are dropped,
         * and the fourth read is written.
         */
        private boolean belowRetryLimit() {
            return retryCount < 3;
        }

        @Override
        public void run() {
            // One buffer reused for every read; each read asks for at most bufferSize bytes.
            byte[] buffer = new byte[bufferSize];
            int readSize = 0;

            try {
                while (!Thread.interrupted()) {

                    if (shouldRender()) {
                        // Under the service's lock, so initAudio can't release the pair between
                        // a check and the start that follows it.
                        synchronized (TestService.this) {
                            if (AudioRecord.RECORDSTATE_STOPPED == audioRecord.getRecordingState()) {
                                if (AudioRecord.RECORDSTATE_STOPPED == audioRecord.getRecordingState()) {
                                    audioRecord.startRecording();
                                }
                            }

                            if (AudioTrack.STATE_INITIALIZED == audioTrack.getState()
                                    && AudioTrack.PLAYSTATE_STOPPED == audioTrack.getPlayState()) {
                                audioTrack.play();
                            }
                        }

                        // Blocking read done outside the service lock; it returns the byte count
                        // or a negative error code.
                        readSize = audioRecord.read(buffer, 0, bufferSize);

                        // skip the first reads after rendering (re)starts
                        if (belowRetryLimit()) {
                            retryCount++;
                            continue;
                        }

                        if (readSize <= 0) {
                            Log.e("FM.Test.Service",
                                    "RenderThread read data from AudioRecord error size: " + readSize);
                            continue;
                        }

                        // Copies exactly readSize bytes so a short read does not write stale bytes
                        // left from an earlier pass.
                        byte[] validData = new byte[readSize];
                        System.arraycopy(buffer, 0, validData, 0, readSize);
                        // render
                        if (shouldRender()) {
                            audioTrack.write(validData, 0, validData.length);
                        }

                    } else {// shouldRender() == false
                        // Resetting here makes the next start skip its first three reads again.
                        retryCount = 0;
                        // Playback and recording are stopped before parking so neither runs while
                        // the loop is idle.
                        if (AudioTrack.PLAYSTATE_PLAYING == audioTrack.getPlayState()) {
                            stopTrack();
                        }
                        if (AudioRecord.RECORDSTATE_RECORDING == audioRecord.getRecordingState()) {
                            audioRecord.stop();
                        }

                        // wait for lock
                        synchronized (renderLock) {
                            // Parks until restartRender notifies, unless it already has since the
                            // check above. The loop then re-checks shouldRender() before doing
                            // anything.
                            if (!shouldRender()) {
                                renderLock.wait();
                            }
                        }
                    }
                }

            } catch (InterruptedException e) {
                // Reached when the interrupt from stopRenderThread lands while the thread is in
                // renderLock.wait.
                Log.d("FM.Test.Service", "RenderThread.run, thread is interrupted, need exit thread");
            } finally {
                // Runs however the loop ends, stopping and then releasing whichever record/track
                // pair the fields hold at that moment.
                if (AudioRecord.RECORDSTATE_RECORDING == audioRecord.getRecordingState()) {
                    audioRecord.stop();
                }

                if (AudioTrack.PLAYSTATE_PLAYING == audioTrack.getPlayState()) {
                    stopTrack();
                }
                audioRecord.release();
                audioTrack.release();
            }
        }

    }

    /**
     * Starts playback only from the stopped state, so a track already playing or paused is left
     * alone.
     */
    private void playTrack() {
        if (AudioTrack.PLAYSTATE_STOPPED == audioTrack.getPlayState()) {
            ArrayList<AudioPatch> patches = new ArrayList<AudioPatch>();
            PackageInterface.listAudioPatches(audioManager, patches);

            audioTrack.play();
        }
    }

    /**
     * Stops only a playing track; paused or stopped tracks are left as they are.
     */
    private void stopTrack() {
        if (AudioTrack.PLAYSTATE_PLAYING == audioTrack.getPlayState()) {
            audioTrack.stop();
        }
    }

    /**
     * Read from the render thread without any lock, which is why both flags are volatile.
     */
    private boolean shouldRender() {
        return rendering && audioFocused;
    }

    /**
     * Looks only at patches with at most one sink, and only at the first source and sink of each.
     * It counts mixer-to-device patches and, among them, those ending at a wired headphone or
     * headset, and is true only when both counts are exactly 1. Example: [mix→headset] gives 1 and
     * 1, true; [mix→headset, mix→speaker] gives 2 and 1, false; a tuner-to-headset patch is not
     * counted because its source is a device port.
     */
    private boolean isMixerToEarphonePatch(ArrayList<AudioPatch> patches) {
        int earphoneCount = 0;
        int mixerToDeviceCount = 0;

        for (AudioPatch patch : patches) {
            AudioPortConfig[] sourceConfigs = patch.sources();
            AudioPortConfig[] sinkConfigs = patch.sinks();
            Log.d("FM.Test.Service", "isPatchMixerToEarphone, sinks num: " + sinkConfigs.length);

            if (sinkConfigs.length > 1) {
                continue;
            }

            AudioPortConfig srcConfig = sourceConfigs[0];
            AudioPortConfig sinkConfig = sinkConfigs[0];

            AudioPort srcPort = srcConfig.port();
            AudioPort sinkPort = sinkConfig.port();

            Log.d("FM.Test.Service", "isPatchMixerToEarphone " + srcPort
                    + " ====> " + sinkPort);
            if (srcPort instanceof AudioMixPort && sinkPort instanceof AudioDevicePort) {
                mixerToDeviceCount++;

                AudioDevicePort sinkDevicePort = (AudioDevicePort) sinkPort;
                int type = sinkDevicePort.type();
                if (type == AudioSystem.DEVICE_OUT_WIRED_HEADPHONE ||
                        type == AudioSystem.DEVICE_OUT_WIRED_HEADSET) {
                    earphoneCount++;
                }
            }
        }

        return earphoneCount == 1 && mixerToDeviceCount == earphoneCount;
    }

    /**
     * Same counting as isMixerToEarphonePatch with the speaker as target: true only for exactly
     * one single-sink mixer-to-device patch, going to the speaker. A mixer patch to both speaker
     * and headset has two sinks and is skipped, so it never matches here.
     */
    private boolean isMixerToSpeakerPatch(ArrayList<AudioPatch> patches) {
        int speakerCount = 0;
        int mixerToDeviceCount = 0;

        for (AudioPatch patch : patches) {
            AudioPortConfig[] sourceConfigs = patch.sources();
            AudioPortConfig[] sinkConfigs = patch.sinks();
            Log.d("FM.Test.Service", "isPatchMixerToSpeaker, sinks num: " + sinkConfigs.length);

            if (sinkConfigs.length > 1) {
                continue;
            }

            AudioPortConfig srcConfig = sourceConfigs[0];
            AudioPortConfig sinkConfig = sinkConfigs[0];

            AudioPort srcPort = srcConfig.port();
            AudioPort sinkPort = sinkConfig.port();

            Log.d("FM.Test.Service", "isPatchMixerToSpeaker " + srcPort
                    + " ====> " + sinkPort);
            if (srcPort instanceof AudioMixPort
                    && sinkPort instanceof AudioDevicePort) {
                mixerToDeviceCount++;

                AudioDevicePort sinkDevicePort = (AudioDevicePort) sinkPort;
                int type = sinkDevicePort.type();
                if (type == AudioSystem.DEVICE_OUT_SPEAKER) {
                    speakerCount++;
                }
            }
        }

        return speakerCount == 1 && mixerToDeviceCount == speakerCount;
    }

    /**
     * The tuner patch this service created; non-null sends onAudioPatchListUpdate into its first
     * branch. It is written only inside synchronized methods.
     */
    private AudioPatch mAudioPatch = null;

    /**
     * Returns at once if a patch is held. It clears speakerPhoneOn without a setForceUse call,
     * scans all ports and keeps the last FM tuner input and the last wired headphone or headset
     * output it sees. Only when both are found does it ask for a patch from the tuner's active
     * config to the earphone's; otherwise mAudioPatch stays null and no direct route exists.
     */
    private synchronized void createEarphoneAudioPatch() {
        Log.d("FM.Test.Service", "createAudioPatchByEarphone");
        // Now create a new audio patch
        if (null != mAudioPatch) {
            Log.d("FM.Test.Service", "createAudioPatch, mAudioPatch is not null, return");
            return;
        }

        if (speakerPhoneOn) {
            speakerPhoneOn = false;
        }

        fmDevicePort = null;
        earphoneDevicePort = null;

        ArrayList<AudioPort> audioPorts = new ArrayList<AudioPort>();
        PackageInterface.listAudioPorts(audioManager, audioPorts);
        for (AudioPort port : audioPorts) {
            if (port instanceof AudioDevicePort) {
                AudioDevicePort dp = (AudioDevicePort) port;
                int devType = dp.type();
                PackageInterface.getOutputDeviceName(devType);
                if (devType == AudioSystem.DEVICE_IN_FM_TUNER) {
                    fmDevicePort = dp;
                } else if (devType == AudioSystem.DEVICE_OUT_WIRED_HEADPHONE ||
                        devType == AudioSystem.DEVICE_OUT_WIRED_HEADSET) {
                    earphoneDevicePort = dp;
                }
            }
        }

        if (fmDevicePort != null && earphoneDevicePort != null) {
            AudioDevicePortConfig fmDeviceConfig = (AudioDevicePortConfig) fmDevicePort
                    .activeConfig();
            AudioDevicePortConfig earphoneDeviceConfig = (AudioDevicePortConfig) earphoneDevicePort
                    .activeConfig();

            // One-slot holder filled by the call; mAudioPatch takes whatever the slot holds
            // afterwards, which stays null if the call stores nothing.
            AudioPatch[] audioPatchHolder = new AudioPatch[] {
                    null
            };
            PackageInterface.createAudioPatch(audioManager, audioPatchHolder,
                    new AudioPortConfig[] {
                        fmDeviceConfig
                    },
                    new AudioPortConfig[] {
                        earphoneDeviceConfig
                    });

            mAudioPatch = audioPatchHolder[0];
        }
    }

    /**
     * Mirrors createEarphoneAudioPatch for the speaker: it sets speakerPhoneOn without calling
     * setForceUse, and the speaker port it finds is stored in the earphoneDevicePort field.
     */
    private synchronized void createSpeakerAudioPatch() {
        Log.d("FM.Test.Service", "createAudioPatchBySpeaker");
        // Now create a new audio patch
        if (null != mAudioPatch) {
            Log.d("FM.Test.Service", "createAudioPatch, mAudioPatch is not null, return");
            return;
        }
        if (!speakerPhoneOn) {
            speakerPhoneOn = true;
        }

        fmDevicePort = null;
        earphoneDevicePort = null;

        ArrayList<AudioPort> audioPorts = new ArrayList<AudioPort>();
        PackageInterface.listAudioPorts(audioManager, audioPorts);
        for (AudioPort port : audioPorts) {
            if (port instanceof AudioDevicePort) {
                AudioDevicePort dp = (AudioDevicePort) port;
                int devType = dp.type();
                PackageInterface.getOutputDeviceName(devType);
                if (devType == AudioSystem.DEVICE_IN_FM_TUNER) {
                    fmDevicePort = dp;
                } else if (devType == AudioSystem.DEVICE_OUT_SPEAKER) {
                    earphoneDevicePort = dp;
                }
            }
        }

        if (fmDevicePort != null && earphoneDevicePort != null) {
            AudioDevicePortConfig fmDeviceConfig = (AudioDevicePortConfig) fmDevicePort
                    .activeConfig();
            AudioDevicePortConfig speakerDeviceConfig = (AudioDevicePortConfig) earphoneDevicePort
                    .activeConfig();

            AudioPatch[] audioPatchHolder = new AudioPatch[] {
                    null
            };
            PackageInterface.createAudioPatch(audioManager, audioPatchHolder,
                    new AudioPortConfig[] {
                        fmDeviceConfig
                    },
                    new AudioPortConfig[] {
                        speakerDeviceConfig
                    });

            mAudioPatch = audioPatchHolder[0];
        }
    }

    /**
     * Builds one patch from the tuner to two sinks, speaker then earphone, and only when all three
     * ports are found. The local speaker and earphone ports shadow the fields, so the
     * earphoneDevicePort field keeps its earlier value here while fmDevicePort is overwritten.
     */
    private synchronized void createSpeakerAndEarphonePatch() {
        Log.d("FM.Test.Service", "createAudioPatchBySpeakerAndEarphone");
        // Now create a new audio patch
        if (null != mAudioPatch) {
            Log.d("FM.Test.Service", "createAudioPatchBySpeakerAndEarphone, mAudioPatch is not null, return");
            return;
        }

        fmDevicePort = null;

        ArrayList<AudioPort> audioPorts = new ArrayList<AudioPort>();
        PackageInterface.listAudioPorts(audioManager, audioPorts);
        AudioDevicePort speakerDevicePort = null;
        AudioDevicePort earphoneDevicePort = null;
        for (AudioPort port : audioPorts) {
            if (port instanceof AudioDevicePort) {
                AudioDevicePort dp = (AudioDevicePort) port;
                int devType = dp.type();
                PackageInterface.getOutputDeviceName(devType);
                if (devType == AudioSystem.DEVICE_IN_FM_TUNER) {
                    fmDevicePort = dp;
                } else if (devType == AudioSystem.DEVICE_OUT_SPEAKER) {
                    speakerDevicePort = dp;
                } else if (devType == AudioSystem.DEVICE_OUT_WIRED_HEADPHONE ||
                        devType == AudioSystem.DEVICE_OUT_WIRED_HEADSET) {
                    earphoneDevicePort = dp;
                }
            }
        }

        if (fmDevicePort != null && speakerDevicePort != null && earphoneDevicePort != null) {
            AudioDevicePortConfig fmDeviceConfig = (AudioDevicePortConfig) fmDevicePort
                    .activeConfig();
            AudioDevicePortConfig speakerDeviceConfig = (AudioDevicePortConfig) speakerDevicePort
                    .activeConfig();
            AudioDevicePortConfig earphoneDeviceConfig = (AudioDevicePortConfig) earphoneDevicePort
                    .activeConfig();

            AudioPatch[] audioPatchHolder = new AudioPatch[] {
                    null
            };
            PackageInterface.createAudioPatch(audioManager, audioPatchHolder,
                    new AudioPortConfig[] {
                            fmDeviceConfig
                    },
                    new AudioPortConfig[] {
                            speakerDeviceConfig,
                            earphoneDeviceConfig
                    });

            mAudioPatch = audioPatchHolder[0];
        }
    }

    /**
     * Connecting plays the track, then may swap software playback for a tuner patch, and then
     * marks the FM output device available with an empty address. Disconnecting frees the patch,
     * clears the render flag and marks it unavailable; recording and playback stop when the loop
     * next checks.
     */
    private void setFmDeviceConnected(boolean connected) {
        if (connected) {
            playTrack();

            createAudioPatchIfNeeded();

            PackageInterface.setDeviceConnectionState(AudioSystem.DEVICE_OUT_FM,
                    AudioSystem.DEVICE_STATE_AVAILABLE, "");
        } else {
            releaseAudioPatch();
            stopRender();

            PackageInterface.setDeviceConnectionState(AudioSystem.DEVICE_OUT_FM,
                    AudioSystem.DEVICE_STATE_UNAVAILABLE, "");
        }
    }

    /**
     * Also clears the cached ports when no patch is held, so both fields are null after every
     * call.
     */
    private synchronized void releaseAudioPatch() {
        if (null != mAudioPatch) {
            Log.d("FM.Test.Service", "releaseAudioPatch");

            PackageInterface.releaseAudioPatch(audioManager, mAudioPatch);
            mAudioPatch = null;
        }

        fmDevicePort = null;
        earphoneDevicePort = null;
    }

    /**
     * Ports cached by the patch builders; after createSpeakerAudioPatch, earphoneDevicePort holds
     * the speaker port.
     */
    AudioDevicePort fmDevicePort = null;
    AudioDevicePort earphoneDevicePort = null;

    /**
     * Non-null exactly while the update listener is registered.
     */
    private AudioPortListener audioPortListener = null;

    /**
     * onServiceDied takes the same disconnect path as powerDownRadio. onAudioPatchListUpdate
     * ignores the array it is given and queries the patch list again.
     */
    private AudioPortListener.OnOutAudioPortUpdateListener portUpdateListener =
            new AudioPortListener.OnOutAudioPortUpdateListener() {

        @Override
        public void onServiceDied() {
            setFmDeviceConnected(false);
        }

        @Override
        public void onAudioPortListUpdate(AudioPort[] portList) {
        }

        // With a patch held, branches are tried in order: no mixer-to-device patch at all restarts
        // software rendering; a single earphone or speaker mixer patch stops rendering and
        // rebuilds the tuner patch only if the output type changed; a two-sink
        // speaker-plus-earphone mixer patch widens a one-sink tuner patch; anything else drops the
        // patch and renders in software. Without a patch, only a running render loop is switched
        // to a new tuner patch.
        @Override
        public void onAudioPatchListUpdate(AudioPatch[] patchList) {
            if (mAudioPatch != null) {
                ArrayList<AudioPatch> patches = new ArrayList<AudioPatch>();
                PackageInterface.listAudioPatches(audioManager, patches);

                // mAudioPatch is kept on this branch while software rendering restarts.
                if (isMixerToDeviceAbsent(patches)) {
                    Log.d("FM.Test.Service", "onAudioPatchListUpdate reinit for BT or WFD connected");
                    initAudio();
                    restartRender();
                } else if (isMixerToEarphonePatch(patches)) {
                    stopRender();
                    // Example: the held patch ends at the speaker and the mixer now goes to a
                    // headset; the types differ, so the patch is rebuilt toward the earphone.
                    if (isOutputDeviceChanged(patches)) {
                        Log.d("FM.Test.Service", "DEBUG outputDeviceChanged: re-create audio patch");
                        releaseAudioPatch();
                        createEarphoneAudioPatch();
                    }
                } else if (isMixerToSpeakerPatch(patches)) {
                    stopRender();
                    if (isOutputDeviceChanged(patches)) {
                        Log.d("FM.Test.Service", "DEBUG outputDeviceChanged: re-create audio patch");
                        releaseAudioPatch();
                        createSpeakerAudioPatch();
                    }
                } else if (isSpeakerAndEarphonePatch(patches)) {
                    stopRender();
                    if (mAudioPatch.sinks().length == 1) {
                        Log.d("FM.Test.Service", "DEBUG create fm->speaker+earphone patch to avoid noise");
                        releaseAudioPatch();
                        createSpeakerAndEarphonePatch();
                    }
                } else {
                    releaseAudioPatch();
                    restartRender();
                }
            } else if (rendering) { // mAudioPatch == null && (rendering)
                ArrayList<AudioPatch> patches = new ArrayList<AudioPatch>();
                PackageInterface.listAudioPatches(audioManager, patches);

                if (isMixerToEarphonePatch(patches)) {
                    stopTrack();
                    stopRender();
                    createEarphoneAudioPatch();
                } else if (isMixerToSpeakerPatch(patches)) {
                    stopTrack();
                    stopRender();
                    createSpeakerAudioPatch();
                }
            }
        }
    };

    /**
     * Registers at most once; the field blocks a second registration until
     * unregisterAudioPortListener clears it.
     */
    private void registerAudioPortListener() {
        if (null == audioPortListener) {
            audioPortListener = new AudioPortListener();
            audioPortListener.registerOutAudioPortUpdateListener(audioManager, portUpdateListener);
        }
    }

    private void unregisterAudioPortListener() {
        if (null != audioPortListener) {
            audioPortListener.unregisterOutAudioPortUpdateListener(audioManager, portUpdateListener);
            audioPortListener = null;
        }
    }

    /**
     * Considers only patches with exactly two sinks whose first source is a mix port, and counts
     * speaker and wired sinks across all of them. True when at least one of each is seen, even
     * from different patches: [mix→{speaker, headset}] is true, and so is [mix→{speaker, speaker},
     * mix→{headset, other device}].
     */
    private boolean isSpeakerAndEarphonePatch(ArrayList<AudioPatch> patches) {
        int speakerCount = 0;
        int earphoneCount = 0;

        for (AudioPatch patch : patches) {
            AudioPortConfig[] sourceConfigs = patch.sources();
            AudioPortConfig[] sinkConfigs = patch.sinks();
            Log.d("FM.Test.Service", "isPatchContainSpeakerAndEarphone, sinks num: " + sinkConfigs.length);

            if (sinkConfigs.length != 2) {
                continue;
            }

            AudioPortConfig srcConfig = sourceConfigs[0];

            AudioPort srcPort = srcConfig.port();
            if (srcPort instanceof AudioMixPort == false) {
                continue;
            }

            Log.d("FM.Test.Service", "isPatchContainSpeakerAndEarphone " + srcPort
                    + " ====> " + sinkConfigs[0].port() + " + " + sinkConfigs[1].port());

            for (AudioPortConfig sinkConfig : sinkConfigs) {
                AudioPort sinkPort = sinkConfig.port();
                if (sinkPort instanceof AudioDevicePort) {
                    AudioDevicePort sinkDevicePort = (AudioDevicePort) sinkPort;
                    int type = sinkDevicePort.type();
                    if (type == AudioSystem.DEVICE_OUT_SPEAKER) {
                        speakerCount++;
                    } else if (type == AudioSystem.DEVICE_OUT_WIRED_HEADPHONE ||
                            type == AudioSystem.DEVICE_OUT_WIRED_HEADSET) {
                        earphoneCount++;
                    }
                }
            }

        }

        return speakerCount != 0 && earphoneCount != 0;
    }

    /**
     * True when no patch has a mix port as first source and a device port as first sink; an empty
     * list gives true. Tuner patches have a device source and so do not count as present.
     */
    private boolean isMixerToDeviceAbsent(ArrayList<AudioPatch> patches) {
        for (AudioPatch patch : patches) {
            AudioPortConfig[] sourceConfigs = patch.sources();
            AudioPortConfig[] sinkConfigs = patch.sinks();

            AudioPortConfig srcConfig = sourceConfigs[0];
            AudioPortConfig sinkConfig = sinkConfigs[0];

            AudioPort srcPort = srcConfig.port();
            AudioPort sinkPort = sinkConfig.port();

            if (srcPort instanceof AudioMixPort && sinkPort instanceof AudioDevicePort) {
                // mixer to device is present
                return false;
            }
        }
        // mixer to device is absent
        return true;
    }

    /**
     * Copies the held patch's sinks under the service lock, then compares the type of its first
     * sink with the first sink of every mixer-to-device patch in the list; any mismatch gives
     * true. Example: the held sink is the speaker and the list has mix→headset, so true. Wired
     * headphone and headset are different types, so moving between them counts as a change. The
     * tuner patch fails the mix-port test and is never compared.
     */
    private boolean isOutputDeviceChanged(ArrayList<AudioPatch> patches) {
        AudioPortConfig[] oldSinkConfigs;
        synchronized (this) {
            if (null == mAudioPatch) {
                Log.d("FM.Test.Service", "isOutputDeviceChanged, mAudioPatch is null, return");
                return false;
            }
            oldSinkConfigs = mAudioPatch.sinks();
        }
        AudioPortConfig origSinkConfig = oldSinkConfigs[0];
        AudioPort outputDevicePort = origSinkConfig.port();
        Log.d("FM.Test.Service", "DEBUG " + outputDevicePort);

        for (AudioPatch patch : patches) {
            AudioPortConfig[] sourceConfigs = patch.sources();
            AudioPortConfig[] sinkConfigs = patch.sinks();
            AudioPortConfig sourceConfig = sourceConfigs[0];
            AudioPortConfig sinkConfig = sinkConfigs[0];

            AudioPort srcPort = sourceConfig.port();
            AudioPort sinkPort = sinkConfig.port();

            Log.d("FM.Test.Service", "DEBUG " + srcPort + " sink: " + sinkPort + " origPort: " + outputDevicePort);
            if (srcPort instanceof AudioMixPort
                    && sinkPort instanceof AudioDevicePort
                    && outputDevicePort instanceof AudioDevicePort
                    && ((AudioDevicePort) sinkPort).type() != ((AudioDevicePort) outputDevicePort)
                            .type()) {
                return true;
            }
        }
        return false;
    }
}
