/*
 * Owns the FM chip for the app's screens. onCreate picks the Qualcomm or MTK path once from the
 * platform type and wires up the chip callbacks, a worker HandlerThread, the recorder and a
 * broadcast receiver. On Qualcomm, enable, seek results, station lists and RDS come back as
 * FmRxEvCallbacksAdaptor events; on MTK, seek and scan return directly on the worker and a polling
 * thread reads RDS. powerOn, seeking, scanning and currentStation are shared by the main thread,
 * the worker, the RDS thread and the chip callbacks, and listeners are called on whichever thread
 * produced the event. Screens register, then call fmOnSync; onDestroy powers down and closes the
 * chip before quitting the worker.
 */
package com.bravimex.fmradio;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.AudioSystem;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;

import com.bravimex.fmradio.bluetooth.BluetoothProfileManager;
import com.bravimex.fmradio.proxy.ProxyCallback;
import com.bravimex.fmradio.proxy.ProxyCompatible;
import com.bravimex.fmradio.proxy.ProxyConfig;
import com.bravimex.fmradio.proxy.ProxyStaticInterface;
import com.bravimex.fmradio.test.RadioController;
import com.bravimex.packageinterface.PackageInterface;

import static com.bravimex.fmradio.FmMainActivity.*;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import qcom.fmradio.FmRxEvCallbacksAdaptor;
import qcom.fmradio.FmRxRdsData;

/**
 * Drives the tuner through ProxyCompatible for the bound screens. Every event goes to the
 * registered listeners as a Bundle whose int "callback_flag" is one of FmMainActivity's message
 * codes. Tune, seek, scan and record requests run on a worker thread.
 */
public class FmRadioService extends Service {
    private static final String TAG = "FmRadioService";

    /*--- the app's own broadcasts, sent by FMMediaButtonIntentReceiver ---*/
    private static final String ACTION_MEDIA_BUTTON = "com.bravimex.fmradio.action.MEDIA_BUTTON";
    private static final String ACTION_AUDIO_BECOMING_NOISY =
            "com.bravimex.fmradio.action.AUDIO_BECOMING_NOISY";
    private static final String EXTRA_HEADSET_BUTTON =
            "com.bravimex.fmradio.action.HEADSET_BTN_DOUBLE";

    /*--- MTK RDS event bits of readRds ---*/
    private static final int RDS_EVENT_PROGRAMNAME = 0x0008;
    /**
     * Bit tested on readRds's result before fetching the last radio text; RDS_EVENT_PROGRAMNAME
     * does the same for the station name.
     */
    private static final int RDS_EVENT_LAST_RADIOTEXT = 0x0040;

    /*--- delayedStop types ---*/
    static final int STOP_SLEEP = 0;
    /**
     * Any type other than STOP_SLEEP is handled as the record limit by delayedStop and
     * cancelDelayedStop.
     */
    static final int STOP_RECORD = 1;

    /**
     * Hands out the service object itself, so it works only for clients in the same process.
     */
    public class LocalBinder extends Binder {
        public FmRadioService getService() {
            return FmRadioService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    /**
     * Copy-on-write, so notifyListeners can iterate on any thread while screens register or
     * unregister on the main thread; each notification reaches the snapshot taken when it starts.
     */
    private final CopyOnWriteArrayList<StateRestorable> listeners =
            new CopyOnWriteArrayList<StateRestorable>();
    /**
     * The sleep and record-limit timers are posted here, so those tasks run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private HandlerThread workerThread = null;
    /**
     * One thread, so tune, seek, scan and record requests run one after another, never in
     * parallel.
     */
    private Handler worker = null;
    private ProxyCompatible proxy = null;
    private boolean isQcom = false;
    private AudioManager audioManager = null;
    private BluetoothProfileManager bluetoothManager = null;
    private FmRecorder recorder = null;

    /**
     * volatile because the worker, the RDS thread and the chip callbacks read these without locks.
     */
    private volatile boolean powerOn = false;
    private volatile boolean seeking = false;
    private volatile boolean scanning = false;
    /**
     * MTK only: the device is opened at the first power-up and stays open across power cycles
     * until onDestroy.
     */
    private boolean deviceOpened = false;
    private boolean stationSet = false;
    private boolean speakerOn = false;
    private boolean a2dpConnected = false;
    private boolean pendingStart = false;
    private boolean recordingPermissible = false;
    private boolean audioFocused = false;
    /**
     * Station number as FmUtils.frequencyToStation gives it; tune, seek, scan and RDS all key on
     * it.
     */
    private volatile int currentStation = 0;
    private long sleepEndTime = 0;
    private Thread rdsThread = null;
    private String programService = "";
    private String radioText = "";
    /**
     * Last station name per station, guarded by its own monitor because the RDS thread writes
     * while other threads copy it.
     */
    private final HashMap<Integer, String> stationNames = new HashMap<Integer, String>();

    @Override
    public void onCreate() {
        super.onCreate();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Read once; isQcom then fixes which proxy calls every later method makes.
        int platform = ProxyStaticInterface.getPlatformType();
        isQcom = platform == ProxyConfig.PLATFORM_QCOM;
        proxy = new ProxyCompatible(this, platform);
        // proxyCallback and fmCallbacks are field initializers, so they already exist when passed
        // here.
        proxy.initCompatible(proxyCallback, fmCallbacks);
        workerThread = new HandlerThread("FmRadioServiceWorker");
        // Started before getLooper, which waits for the thread's looper; the worker Handler cannot
        // be built earlier.
        workerThread.start();
        worker = new Handler(workerThread.getLooper());
        // On a recorder failure the screens get the error, then a state change so they redraw the
        // record controls.
        recorder = new FmRecorder(new FmRecorder.OnRecorderErrorListener() {
            public void onRecorderError(int error) {
                notifyRecordError(error);
                notifyListeners(bundle(LISTEN_RECORDSTATE_CHANGED));
            }
        });
        bluetoothManager = new BluetoothProfileManager(this);
        // Headphones connected before the service starts send no broadcast.
        a2dpConnected = BluetoothAdapter.getDefaultAdapter().getProfileConnectionState(
                BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED;

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(ACTION_MEDIA_BUTTON);
        filter.addAction(ACTION_AUDIO_BECOMING_NOISY);
        filter.addAction(bluetoothManager.getA2dpActionName());
        // Not exported: besides the system, only this app can deliver to it, which covers its own
        // MEDIA_BUTTON and AUDIO_BECOMING_NOISY actions.
        registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Unregistered first, so no later media-button broadcast can power the chip on again
        // during teardown.
        unregisterReceiver(receiver);
        // Drops any pending sleep or record-limit task.
        handler.removeCallbacksAndMessages(null);
        // Recording stops while the chip still plays, before powerDown mutes it.
        recorder.stopRecording();
        if (powerOn) {
            powerDown();
        }
        if (deviceOpened) {
            // closeDevice comes only after powerDown, and only if the MTK device was opened.
            proxy.closeDevice();
            deviceOpened = false;
        }
        proxy.unInitCompatible();
        // quit drops requests still queued on the worker; one already running finishes on its own.
        workerThread.quit();
        super.onDestroy();
    }

    public void registerListener(StateRestorable listener) {
        // Registering a screen twice still gives it each event once.
        listeners.addIfAbsent(listener);
    }

    public void unregisterListener(StateRestorable listener) {
        listeners.remove(listener);
    }

    /*--- power ---*/

    /**
     * Powers up at the frequency unless a call is active, the antenna (the wired headset) is
     * missing or audio focus is refused; MSGID_POWERUP_FINISHED tells the result.
     */
    public boolean fmOnSync(float frequency) {
        boolean on = powerOn;
        // The checks run in order and stop at the first failure, so audio focus is requested only
        // when no call is active and the headset is in. When the radio is already on, the chip is
        // not touched and the result is true.
        if (!on && getCallState() == TelephonyManager.CALL_STATE_IDLE && isAntennaAvailable()
                && requestAudioFocus()) {
            on = powerUp(frequency);
        }
        // Listeners hear the result either way: during a ringing call, key_is_power_up is false.
        Bundle data = bundle(MSGID_POWERUP_FINISHED);
        data.putBoolean("key_is_power_up", on);
        notifyListeners(data);
        return on;
    }

    public boolean fmOffSync() {
        // Recording stops first (saving, or asking for a name) so the file is finished before the
        // chip powers down.
        if (recorder.getState() == FmRecorder.STATE_RECORDING) {
            stopRecording();
        }
        if (powerOn) {
            powerDown();
        }
        // Sent even when the radio was already off; the call always returns true.
        notifyListeners(bundle(MSGID_POWERDOWN_FINISHED));
        return true;
    }

    /**
     * synchronized with powerDown, so a power-up and a power-down never interleave on the chip.
     */
    private synchronized boolean powerUp(float frequency) {
        // The station is recorded before the chip is touched, so it is kept even when power-up
        // fails.
        setCurrentFrequency(frequency);
        // Qualcomm needs its configuration before enable, then a separate setStation; MTK opens
        // the device if needed and powers up at the frequency in one call.
        if (isQcom) {
            proxy.setFmConfig(RadioController.getFmConfig());
            powerOn = proxy.enable() && proxy.setStation(frequency);
        } else {
            if (!deviceOpened) {
                deviceOpened = proxy.openDevice();
            }
            powerOn = deviceOpened && proxy.powerUp(frequency);
        }
        Log.d(TAG, "powerUp " + frequency + ": " + powerOn);
        // Power-up failed, so the focus that fmOnSync took is given back.
        if (!powerOn) {
            abandonAudioFocus();
            return false;
        }
        // Unmuting and marking the FM output available happen only after the chip reports power.
        proxy.setMute(false);
        PackageInterface.setDeviceConnectionState(PackageInterface.DEVICE_OUT_FM,
                PackageInterface.DEVICE_STATE_AVAILABLE, "");
        // Qualcomm gets RDS event groups for station name and radio text; MTK turns RDS on and
        // starts the polling thread.
        if (FmUtils.isFmRdsEnabled(this)) {
            if (isQcom) {
                proxy.registerRdsGroupProcessing(ProxyCompatible.FM_RX_RDS_GRP_PS_EBL
                        | ProxyCompatible.FM_RX_RDS_GRP_RT_EBL);
            } else {
                proxy.setRds(true);
                startRdsThread();
            }
        }
        return true;
    }

    private synchronized void powerDown() {
        // Cleared first, so the RDS polling loop and queued worker tasks already see the radio as
        // off.
        powerOn = false;
        // Does nothing unless a seek or scan is running.
        stopScan();
        if (speakerOn) {
            enableSpeaker(false);
        }
        // Muted, and the FM output marked unavailable, before the chip is switched off.
        proxy.setMute(true);
        PackageInterface.setDeviceConnectionState(PackageInterface.DEVICE_OUT_FM,
                PackageInterface.DEVICE_STATE_UNAVAILABLE, "");
        if (isQcom) {
            proxy.disable();
        } else {
            proxy.powerDown();
        }
        // Focus is released on every power-down, whatever turned the radio off.
        abandonAudioFocus();
        Log.d(TAG, "powerDown");
    }

    public boolean isPowerOn() {
        return powerOn;
    }

    public boolean isStationSet() {
        return stationSet;
    }

    public void setCurrentStation(int station) {
        currentStation = station;
        // Becomes true at the first station and is never cleared.
        stationSet = true;
    }

    /**
     * True while a Qualcomm radio reset is pending its re-enable.
     */
    public boolean isPendingStart() {
        return pendingStart;
    }

    public void requestFocusAndStart() {
        // Focus is requested only while the radio is on, and the chip is unmuted only if it is
        // held or granted; otherwise nothing changes.
        if (powerOn && requestAudioFocus()) {
            proxy.setMute(false);
        }
    }

    public int getCallState() {
        return ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getCallState();
    }

    public void setRecordingPermissible(boolean permissible) {
        recordingPermissible = permissible;
    }

    public boolean isAntennaAvailable() {
        // Read live each time, so a plug change counts at the next power-up check.
        return audioManager.isWiredHeadsetOn();
    }

    /**
     * Drops the tune, seek and scan requests that wait for the worker.
     */
    public void removeAllCallbacks() {
        // A task already running, such as a blocking MTK scan, is not stopped by this.
        worker.removeCallbacksAndMessages(null);
    }

    /**
     * Powers off, stops the service and tells the screens to close.
     */
    public void exitFm() {
        // The timers are cancelled first, so neither fires after the exit.
        cancelDelayedStop(STOP_SLEEP);
        cancelDelayedStop(STOP_RECORD);
        fmOffSync();
        notifyListeners(bundle(FM_EXIT));
        // stopSelf ends the service only once no screen is still bound to it.
        stopSelf();
    }

    /*--- tune, seek, scan ---*/

    public void tuneAsync(final float frequency) {
        worker.post(new Runnable() {
            public void run() {
                // When the radio is off, the chip is not called and listeners get a failed tune at
                // the requested frequency.
                boolean tuned = powerOn && tune(frequency);
                notifyTuneFinished(tuned, frequency);
            }
        });
    }

    private boolean tune(float frequency) {
        setCurrentFrequency(frequency);
        // currentStation takes the new station whether or not the chip call succeeds.
        return isQcom ? proxy.setStation(frequency) : proxy.tune(frequency);
    }

    /**
     * Seeks from the frequency to the next station up or down. MTK seeks here; Qualcomm reports
     * the station through FmRxEvSearchComplete.
     */
    public void seekAsync(final float frequency, final boolean up) {
        worker.post(new Runnable() {
            public void run() {
                if (!powerOn) {
                    notifyTuneFinished(false, frequency);
                    return;
                }
                // Stays true until seekFinished, which MTK reaches right here and Qualcomm through
                // FmRxEvSearchComplete or FmRxEvSearchCancelled.
                seeking = true;
                if (isQcom) {
                    // Qualcomm seeks from the current tuning, so the radio is tuned to the start
                    // frequency first; a failed tune or search start ends the seek at once at that
                    // frequency.
                    if (!tune(frequency) || !proxy.searchStations(
                            ProxyCompatible.FM_RX_SRCH_MODE_SEEK,
                            ProxyCompatible.FM_RX_DWELL_PERIOD_1S,
                            up ? ProxyCompatible.FM_RX_SEARCHDIR_UP
                                    : ProxyCompatible.FM_RX_SEARCHDIR_DOWN)) {
                        seekFinished(false, frequency);
                    }
                } else {
                    // MTK blocks the worker until the seek ends; a result of 0 or below means no
                    // station.
                    float found = proxy.seek(frequency, up);
                    boolean tuned = found > 0 && tune(found);
                    // Example: seeking up from 98.1 and finding 99.5 reports 99.5 as tuned;
                    // finding nothing reports 98.1 as failed.
                    seekFinished(tuned, tuned ? found : frequency);
                }
            }
        });
    }

    private void seekFinished(boolean tuned, float frequency) {
        seeking = false;
        if (tuned) {
            // On failure the current station is left as it was.
            setCurrentFrequency(frequency);
        }
        notifyTuneFinished(tuned, frequency);
    }

    public boolean isSeeking() {
        return seeking;
    }

    /**
     * Scans the band and stores the stations found; MSGID_SCAN_FINISHED tells their count.
     */
    public void requestScan() {
        worker.post(new Runnable() {
            public void run() {
                if (!powerOn) {
                    scanFinished(new int[0]);
                    return;
                }
                // seeking lets stopScan cancel the scan; scanning keeps the Qualcomm seek events
                // from ending it as a seek.
                seeking = true;
                scanning = true;
                if (isQcom) {
                    if (!proxy.searchStationList(ProxyCompatible.FM_RX_SRCHLIST_MODE_STRONG,
                            ProxyCompatible.FM_RX_SEARCHDIR_UP,
                            ProxyCompatible.FM_RX_SRCHLIST_MAX_STATIONS, 0)) {
                        scanFinished(new int[0]);
                    }
                } else {
                    // MTK scans synchronously, and a null list counts as no stations. Each entry
                    // is divided by 10 before conversion, so 981 becomes 98.1.
                    short[] found = proxy.autoScan();
                    int[] stations = new int[found == null ? 0 : found.length];
                    for (int i = 0; i < stations.length; i++) {
                        stations[i] = FmUtils.frequencyToStation(found[i] / 10f);
                    }
                    scanFinished(stations);
                }
            }
        });
    }

    private void scanFinished(int[] stations) {
        int count = 0;
        for (int station : stations) {
            // Invalid stations are neither counted nor stored; a station already in the database
            // keeps its entry and name.
            if (FmUtils.isValidStation(station)) {
                count++;
                if (!StationDb.isStationStored(this, station)) {
                    StationDb.insertStation(this, station, "");
                }
            }
        }
        // The scan moved the chip, so it is tuned back to the current station.
        if (powerOn) {
            tune(FmUtils.stationToFrequency(currentStation));
        }
        // The flags are cleared before listeners hear the count, so a screen reacting to it sees
        // no scan running.
        seeking = false;
        scanning = false;
        Bundle data = bundle(MSGID_SCAN_FINISHED);
        data.putInt("key_station_num", count);
        notifyListeners(data);
    }

    public void stopScan() {
        // Without a seek or scan in progress the chip is not called; otherwise the result arrives
        // later through the usual seek or scan finish.
        if (!seeking) {
            return;
        }
        if (isQcom) {
            proxy.cancelSearch();
        } else {
            proxy.stopScan();
        }
    }

    private void notifyTuneFinished(boolean tuned, float frequency) {
        Bundle data = bundle(MSGID_TUNE_FINISHED);
        data.putBoolean("key_is_tune", tuned);
        data.putFloat("key_tune_to_station", frequency);
        notifyListeners(data);
    }

    /**
     * A new station starts with no RDS text.
     */
    private void setCurrentFrequency(float frequency) {
        int station = FmUtils.frequencyToStation(frequency);
        // On the same station the RDS text is kept, so re-tuning to 98.1 while on 98.1 keeps its
        // name.
        if (station != currentStation) {
            programService = "";
            radioText = "";
        }
        setCurrentStation(station);
    }

    /*--- RDS ---*/

    public HashMap<Integer, String> getStationNameMap() {
        synchronized (stationNames) {
            // Returns a copy made under the lock, so callers can iterate it while RDS updates
            // arrive.
            return new HashMap<Integer, String>(stationNames);
        }
    }

    private void onRdsChanged(int what, String ps, String rt) {
        // Read once, so the name map, the database and the bundle all use the same station even if
        // a tune changes it meanwhile.
        int station = currentStation;
        programService = ps;
        radioText = rt;
        synchronized (stationNames) {
            stationNames.put(station, ps);
        }
        // Callers pass the unchanged other text, so each bundle carries both the station name and
        // the radio text.
        StationDb.updateRds(this, station, ps, rt);
        Bundle data = bundle(what);
        data.putString("key_ps_info", ps);
        data.putString("key_rt_info", rt);
        notifyListeners(data);
    }

    /**
     * MTK reports RDS by polling readRds while the radio is on.
     */
    private void startRdsThread() {
        // Only one polling thread runs at a time; a live one from before is left running.
        if (rdsThread != null && rdsThread.isAlive()) {
            return;
        }
        rdsThread = new Thread(new Runnable() {
            public void run() {
                // Polls every 200 ms and ends within one poll after powerDown clears powerOn, or
                // when interrupted.
                while (powerOn) {
                    int events = proxy.readRds();
                    if ((events & RDS_EVENT_PROGRAMNAME) != 0) {
                        onRdsChanged(LISTEN_PS_CHANGED, rdsText(proxy.getPs()), radioText);
                    }
                    if ((events & RDS_EVENT_LAST_RADIOTEXT) != 0) {
                        onRdsChanged(LISTEN_RT_CHANGED, programService,
                                rdsText(proxy.getLrText()));
                    }
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "FmRdsThread");
        rdsThread.start();
    }

    private static String rdsText(byte[] bytes) {
        // null becomes empty; trim strips padding spaces and control characters at both ends.
        return bytes == null ? "" : new String(bytes).trim();
    }

    /*--- speaker, A2DP ---*/

    public void enableSpeaker(boolean on) {
        // Forces media audio to the speaker or back to default routing; speakerOn only tracks the
        // last request.
        PackageInterface.setForceUse(AudioSystem.FOR_MEDIA,
                on ? PackageInterface.FORCE_SPEAKER : PackageInterface.FORCE_NONE);
        speakerOn = on;
    }

    public boolean isSpeakerOn() {
        return speakerOn;
    }

    public boolean isA2dpConnected() {
        return a2dpConnected;
    }

    /*--- sleep and record-limit timers ---*/

    private final Runnable sleepTask = new Runnable() {
        public void run() {
            // Cleared first, so isSleepAlarmSet is false while the radio shuts down. Unlike
            // exitFm, this does not stop the service.
            sleepEndTime = 0;
            fmOffSync();
            notifyListeners(bundle(FM_EXIT));
        }
    };

    private final Runnable recordLimitTask = new Runnable() {
        public void run() {
            // The stop is posted to the worker, so it queues behind any record request already
            // waiting there.
            stopRecordingAsync();
        }
    };

    /**
     * Type 0 powers off after the delay (the sleep timer), type 1 stops the recording.
     */
    public void delayedStop(long delay, int type) {
        // Cancels any earlier timer of the same type, so at most one is pending. Example: a delay
        // of 1,800,000 at elapsedRealtime 5,000 gives sleepEndTime 1,805,000.
        cancelDelayedStop(type);
        if (type == STOP_SLEEP) {
            sleepEndTime = SystemClock.elapsedRealtime() + delay;
            handler.postDelayed(sleepTask, delay);
        } else {
            handler.postDelayed(recordLimitTask, delay);
        }
    }

    public void cancelDelayedStop(int type) {
        if (type == STOP_SLEEP) {
            sleepEndTime = 0;
            handler.removeCallbacks(sleepTask);
        } else {
            handler.removeCallbacks(recordLimitTask);
        }
    }

    public boolean isSleepAlarmSet() {
        return sleepEndTime != 0;
    }

    /**
     * elapsedRealtime ms of the sleep power-off, 0 when no timer is set.
     */
    public long getSleepEndTime() {
        return sleepEndTime;
    }

    /*--- recording ---*/

    public void startRecordingAsync() {
        worker.post(new Runnable() {
            public void run() {
                // If the radio is off or recording is not permitted, the result is
                // ERROR_RECORDER_INTERNAL and the recorder is not touched; -1 from startRecording
                // means started.
                int error = !powerOn || !recordingPermissible
                        ? FmRecorder.ERROR_RECORDER_INTERNAL : recorder.startRecording();
                if (error != -1) {
                    notifyRecordError(error);
                    // The screen's record button takes taps again only after a refresh.
                    notifyListeners(bundle(MSGID_STOP_REFRESH));
                    return;
                }
                // On success, listeners get the state change first, then MSGID_START_RECORD.
                notifyListeners(bundle(LISTEN_RECORDSTATE_CHANGED));
                notifyListeners(bundle(MSGID_START_RECORD));
            }
        });
    }

    /**
     * Stops recording, then saves under the default name, or asks the screen for a name when the
     * configuration wants the save dialog.
     */
    public void stopRecordingAsync() {
        worker.post(new Runnable() {
            public void run() {
                stopRecording();
            }
        });
    }

    private void stopRecording() {
        // The record-limit timer is dropped so it cannot fire a second stop.
        handler.removeCallbacks(recordLimitTask);
        recorder.stopRecording();
        notifyListeners(bundle(LISTEN_RECORDSTATE_CHANGED));
        notifyListeners(bundle(MSGID_STOP_REFRESH));
        // With the dialog on, the recording stays unsaved until saveRecordingNamed is called with
        // the chosen name.
        if (FmUtils.getDefaultRecordDialog(this)) {
            Bundle data = bundle(MSGID_SAVERECORDING_CONFIRM);
            data.putString("key_record_name", recorder.getDefaultName());
            notifyListeners(data);
        } else {
            saveRecording(recorder.getDefaultName());
        }
    }

    public void saveRecordingNamed(final String name) {
        worker.post(new Runnable() {
            public void run() {
                saveRecording(name);
            }
        });
    }

    private void saveRecording(String name) {
        // -1 means saved; only then do listeners get the name as recording info.
        int error = recorder.saveRecording(this, name);
        if (error != -1) {
            notifyRecordError(error);
            return;
        }
        Bundle data = bundle(LISTEN_RECORDING_INFO);
        data.putString("key_recording_info", name);
        notifyListeners(data);
    }

    /**
     * Discards the stopped recording.
     */
    public void stopRecorderNow() {
        // Runs on the caller's thread, not on the worker.
        recorder.stopRecording();
        recorder.discardRecording();
    }

    public int getRecordState() {
        return recorder.getState();
    }

    public long getRecordTime() {
        return recorder.getRecordTime();
    }

    private void notifyRecordError(int error) {
        Bundle data = bundle(LISTEN_RECORDING_ERROR);
        data.putInt("key_recording_error_type", error);
        notifyListeners(data);
    }

    /*--- audio focus ---*/

    private final AudioManager.OnAudioFocusChangeListener focusListener =
            new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            Log.d(TAG, "onAudioFocusChange " + focusChange);
            // Permanent loss powers the radio off; powerDown also abandons the focus.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                audioFocused = false;
                fmOffSync();
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                // A transient loss only mutes, and the chip stays powered; a later gain unmutes it
                // if the radio is still on.
                proxy.setMute(true);
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN && powerOn) {
                proxy.setMute(false);
            }
        }
    };

    private boolean requestAudioFocus() {
        // Asks only when focus is not held; once granted, the cached true is returned until focus
        // is abandoned or lost.
        if (!audioFocused) {
            audioFocused = audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
        return audioFocused;
    }

    private void abandonAudioFocus() {
        audioManager.abandonAudioFocus(focusListener);
        audioFocused = false;
    }

    /*--- broadcasts ---*/

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "onReceive " + action);
            if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                // The headset is the antenna, so unplugging powers off. The same message goes out
                // for plug and unplug, and key_headset_plug tells which.
                boolean plugged = intent.getIntExtra("state", 0) == 1;
                if (!plugged && powerOn) {
                    fmOffSync();
                }
                Bundle data = bundle(MSGID_HEADSET_PLUG_OUT);
                data.putBoolean("key_headset_plug", plugged);
                notifyListeners(data);
            } else if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(action)) {
                // Reads the current setting rather than an extra of the broadcast; turning
                // airplane mode on powers off.
                boolean airplane = FmUtils.isAirplaneModeOn(context);
                if (airplane && powerOn) {
                    fmOffSync();
                }
                Bundle data = bundle(LISTEN_AIRPLANE_MODE);
                data.putBoolean("key_is_airplane", airplane);
                notifyListeners(data);
            } else if (Intent.ACTION_SCREEN_ON.equals(action)
                    || Intent.ACTION_SCREEN_OFF.equals(action)) {
                Bundle data = bundle(MSGID_SCREEN_STATE_CHANGED);
                data.putBoolean("key_is_screen_on", Intent.ACTION_SCREEN_ON.equals(action));
                notifyListeners(data);
            } else if (ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
                if (powerOn) {
                    fmOffSync();
                }
            } else if (ACTION_MEDIA_BUTTON.equals(action)) {
                onMediaButton(intent);
            } else if (bluetoothManager.isA2dpConnectionAction(action)) {
                // When A2DP connects while the speaker is forced on, the speaker route is
                // released.
                a2dpConnected = bluetoothManager.isA2dpConnected(intent);
                if (a2dpConnected && speakerOn) {
                    enableSpeaker(false);
                }
                Bundle data = bundle(MSGID_A2DP_CONNECTION_CHANGED);
                data.putBoolean("key_a2dp_connected", a2dpConnected);
                notifyListeners(data);
            }
        }
    };

    /**
     * A single hook press or play/pause turns the radio on or off, a double press seeks up.
     */
    private void onMediaButton(Intent intent) {
        String press = intent.getStringExtra(EXTRA_HEADSET_BUTTON);
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // Only while on; when off, a double press does nothing.
        if ("double".equals(press)) {
            if (powerOn) {
                seekAsync(FmUtils.stationToFrequency(currentStation), true);
            }
            return;
        }
        boolean turnOn;
        if ("signal".equals(press)) {
            turnOn = !powerOn;
        } else if (event != null) {
            // Any key code other than PLAY means off: PAUSE while on powers down, and PLAY while
            // on does nothing.
            turnOn = event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY;
        } else {
            // With neither a known press nor a key event, the intent is ignored.
            return;
        }
        if (!turnOn && powerOn) {
            fmOffSync();
        } else if (turnOn && !powerOn) {
            // A bound screen powers on through its own checks; without one the service does.
            if (listeners.isEmpty()) {
                fmOnSync(FmUtils.stationToFrequency(currentStation));
            } else {
                notifyListeners(bundle(MSGID_START_POWERON));
            }
        }
    }

    /*--- chip events ---*/

    private final ProxyCallback proxyCallback = new ProxyCallback() {
        public void callback(Bundle b) {
            // Proxy commands are only logged.
            Log.d(TAG, "proxy callback " + b.getInt(ProxyCallback.S_P_CMD_WHAT));
        }
    };

    private final FmRxEvCallbacksAdaptor fmCallbacks = new FmRxEvCallbacksAdaptor() {
        @Override
        public void FmRxEvEnableReceiver() {
            pendingStart = false;
        }

        @Override
        public void FmRxEvRadioReset() {
            pendingStart = true;
        }

        @Override
        public void FmRxEvRadioTuneStatus(int frequency) {
            // Divided by 1000, so 98100 becomes 98.1; RDS text is cleared if the station changed.
            setCurrentFrequency(frequency / 1000f);
        }

        @Override
        public void FmRxEvSearchComplete(int frequency) {
            // During a scan the list arrives through FmRxEvSearchListComplete, so single-station
            // events are ignored.
            if (!scanning) {
                seekFinished(true, frequency / 1000f);
            }
        }

        @Override
        public void FmRxEvSearchCancelled() {
            if (!scanning) {
                // A cancelled seek reports failure at the station it was on.
                seekFinished(false, FmUtils.stationToFrequency(currentStation));
            }
        }

        @Override
        public void FmRxEvSearchListComplete() {
            // null counts as no stations; each entry is divided by 1000, as in the tune status.
            int[] found = proxy.getStationList();
            int[] stations = new int[found == null ? 0 : found.length];
            for (int i = 0; i < stations.length; i++) {
                stations[i] = FmUtils.frequencyToStation(found[i] / 1000f);
            }
            scanFinished(stations);
        }

        @Override
        public void FmRxEvRdsPsInfo() {
            FmRxRdsData data = proxy.getPSInfo();
            if (data != null) {
                onRdsChanged(LISTEN_PS_CHANGED, data.getPrgmServices(), radioText);
            }
        }

        @Override
        public void FmRxEvRdsRtInfo() {
            FmRxRdsData data = proxy.getRTInfo();
            if (data != null) {
                onRdsChanged(LISTEN_RT_CHANGED, programService, data.getRadioText());
            }
        }
    };

    private static Bundle bundle(int flag) {
        Bundle data = new Bundle();
        data.putInt("callback_flag", flag);
        return data;
    }

    private void notifyListeners(Bundle data) {
        // Listeners are called synchronously on the notifying thread (main, worker, RDS or chip
        // callback), so any UI work in restoreState has to be moved to the main thread by the
        // listener.
        for (StateRestorable listener : listeners) {
            listener.restoreState(data);
        }
    }
}
