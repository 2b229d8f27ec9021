/*
 * Runs the main FM radio screen. It starts and binds FmRadioService, then turns taps on the play,
 * seek, favourite, record, speaker and menu controls into calls on that service. Service events
 * reach serviceCallback, which reposts each one to mainHandler using its callback_flag; the
 * handler's switch then updates the frequency display, station name, RDS text, record buttons and
 * dialogs. Stations are ints in tenths of a MHz, so 1005 shows as 100.5 and sits at seek bar
 * progress 1005 minus the band start (760 or 875). While recording, a background thread ticks
 * recordUiHandler every 500 ms, and static fields hold the sleep and record deadlines as
 * elapsedRealtime milliseconds.
 */
package com.bravimex.fmradio;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bravimex.config.ConfigReader;
import com.bravimex.fmradio.bluetooth.FmSettings;
import com.bravimex.fmradio.proxy.ProxyStaticInterface;
import com.bravimex.fmradio.widget.PointView;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements PopupMenu.OnMenuItemClickListener so that the popup built in menuClickListener sends
 * its choices to onMenuItemClick.
 */
public class FmMainActivity extends Activity implements
        PopupMenu.OnMenuItemClickListener {

    /**
     * Written in onCreate, onResume and onMultiWindowModeChanged. It is public and static, so it
     * can be read without a reference to this activity.
     */
    public static Boolean sIsInMultiWindow = false;
    /**
     * Screen height in dp, copied from a copy of the current configuration in onCreate.
     */
    public static int screenHeightDp = 0;
    private static final String LOGTAG = "FmMainActivity";

    /*--- option menu items ---*/
    private static final int MENU_SEARCH = 3;
    /**
     * These ids are given to the popup items in menuClickListener and matched again in
     * onMenuItemClick; MENU_SEARCH above belongs to the same set.
     */
    private static final int SLEEP_TIMER = 7;
    private static final int MENU_SLEEP_CANCEL = 8;
    private static final int MENU_FAVORITE_MANAGER = 13;
    private static final int MENU_EXIT = 14;
    private static final int MENU_FREQUENCY_INPUT = 15;
    /**
     * Request code for FMStationListActivity. onActivityResult acts on this code only when the
     * result is RESULT_OK.
     */
    private static final int RESULT_STATION_LIST = 1;

    /*--- permission request codes ---*/
    private static final int RECORD_PERMISSION = 100;
    /**
     * RECORD_PERMISSION is used by enableRadio. RECORD_AUDIO is used by enableRecordTask for both
     * its audio request and its storage request. READ_WRITE_STORAGE is used by
     * startRecordActivityTask. onRequestPermissionsResult replays the action that matches the
     * code.
     */
    private static final int RECORD_AUDIO = 101;
    private static final int READ_WRITE_STORAGE = 102;

    /*--- messages handled by the main handler ---*/
    private static final int MSGID_SWITCH_ANTENNA = 4;
    /**
     * Compared with msg.what in mainHandler. serviceCallback copies msg.what from the
     * callback_flag in the service's bundle, so these values have to equal the flags the service
     * sends.
     */
    static final int MSGID_POWERUP_FINISHED = 9;
    static final int MSGID_POWERDOWN_FINISHED = 10;
    static final int FM_EXIT = 11;
    static final int MSGID_SCAN_FINISHED = 13;
    static final int MSGID_TUNE_FINISHED = 15;
    static final int MSGID_SAVERECORDING_CONFIRM = 27;
    static final int MSGID_START_POWERON = 28;
    private static final int MSGID_SHOW_STATION_NAME = 29;
    static final int MSGID_HEADSET_PLUG_OUT = 35;
    static final int MSGID_A2DP_CONNECTION_CHANGED = 36;
    static final int MSGID_STOP_REFRESH = 102;
    static final int MSGID_START_RECORD = 103;
    static final int MSGID_SCREEN_STATE_CHANGED = 104;
    static final int LISTEN_AIRPLANE_MODE = 4112;
    private static final int LISTEN_RDSSTATION_CHANGE = 1048592;
    static final int LISTEN_PS_CHANGED = 1048593;
    static final int LISTEN_RT_CHANGED = 1048832;
    static final int LISTEN_RECORDSTATE_CHANGED = 1048833;
    static final int LISTEN_RECORDING_ERROR = 1048848;
    static final int LISTEN_RECORDING_INFO = 1048850;

    /*--- messages handled by the record UI handler ---*/
    private static final int SLEEPTIMER_EXPIRED = 4097;
    /**
     * Handled by recordUiHandler. recordUpdateRunnable sends the two record codes from its
     * background thread.
     */
    private static final int SLEEPTIMER_UPDATE = 4098;
    private static final int RECORDTIMER_EXPIRED = 4099;
    private static final int RECORDTIMER_UPDATE = 4100;

    /*--- record ---*/
    private static long sleepAtPhoneTime = 0;
    /**
     * sleepAtPhoneTime above and recordStopTime are absolute SystemClock.elapsedRealtime values in
     * ms, and 0 means no deadline. Because they are static, they outlive a recreated activity in
     * the same process.
     */
    private static long recordStopTime = 0;
    /**
     * formatDuration reuses this buffer, the formatter and the argument array on every call.
     * onResume rebuilds timeFormatter over timeBuilder with the current default locale, so
     * formatDuration needs onResume to have run first.
     */
    private static StringBuilder timeBuilder = new StringBuilder();
    private static Formatter timeFormatter = null;
    private static final Object[] formatArgs = new Object[5];
    private TextView sleepCountdownView;
    private FmSettings fmHelper;
    private Context appContext = null;
    private ImageButton recordButton = null;
    private ImageButton stopRecordButton = null;
    private ImageButton playbackButton = null;
    private ImageButton favouriteButton = null;
    private ImageButton earLoudButton = null;
    private ImageButton menuButton = null;
    private PointView stationPointView = null;
    private ImageButton prevStationButton = null;
    private ImageButton playStopButton = null;
    private ImageButton nextStationButton = null;
    private SeekBar frequencySeekBar = null;
    private TextView recordMsgView = null;
    /**
     * serviceStarted means startService succeeded and a bind was attempted. serviceConnected means
     * onServiceConnected has run. serviceBound means bindService returned true and no unbind has
     * happened since. activityStopped is set in onStop and cleared in onResume.
     */
    private boolean serviceStarted = false;
    private boolean serviceConnected = false;
    private boolean serviceBound = false;
    private boolean activityStopped = false;
    private static boolean radioEnablePending = false;
    private static boolean recordPermissionPending = false;
    private static boolean audioPermissionPending = false;
    /**
     * Null until onServiceConnected casts the binder. isFmOn, isRecording, isSpeakerOn and
     * isAntennaAvailable return false while it is null.
     */
    private FmRadioService radioService = null;
    /**
     * Taken from getLastNonConfigurationInstance in onCreate. onServiceConnected starts the radio
     * only when this is null.
     */
    private SavedState savedState = null;
    /**
     * Current station in tenths of a MHz, so 999 would show as 99.9. initViews replaces it with
     * StationDb.loadLastStation, and onPause saves it back.
     */
    private int currentStation = 999;
    private TextView stationValueView = null;
    private AlertDialog noAntennaDialog = null;
    private AlertDialog airplaneDialog = null;
    private ProgressDialog searchDialog = null;
    private PopupMenu optionsMenu = null;
    /**
     * Rebuilt as a new list by loadFavouriteStations and again by showFavouriteStations from the
     * stored favourite set.
     */
    private ArrayList<Integer> favouriteStations = null;
    /**
     * The last record state this screen has seen. The LISTEN_RECORDSTATE_CHANGED case compares it
     * with the service's current state to decide which transitions to act on.
     */
    private int recordState = FmRecorder.STATE_IDLE;
    /**
     * One toast, reused by showToast, so a new message replaces the text of the one already
     * showing.
     */
    private Toast toast = null;
    private String rdsText = "";
    private LinearLayout mainView = null;
    private RelativeLayout noHeadsetView = null;
    private AudioManager audioManager = null;
    private AlertDialog sleepDialog = null;
    /**
     * Station names keyed by station. When a new favourite is inserted on a supported platform,
     * the map is refreshed from radioService.getStationNameMap.
     */
    private HashMap<Integer, String> stationNames = new HashMap<Integer, String>();
    /**
     * Background thread running recordUpdateRunnable. startRecordThread replaces it once it has
     * terminated. onStop, the play/stop button and stopRecordTask interrupt it.
     */
    private Thread recordThread = null;
    /**
     * Created with the no-argument constructor while the activity is built, so their runnables run
     * on the main thread. The first two carry only the power-on and power-off tasks. delayHandler
     * carries the record, speaker, sleep countdown and station-list retry tasks.
     */
    private Handler enableRadioHandler = new Handler();
    private Handler disableRadioHandler = new Handler();
    private Handler delayHandler = new Handler();
    /**
     * Bluetooth A2DP state taken from MSGID_A2DP_CONNECTION_CHANGED. While it is true,
     * setButtonsEnabled does not pass the power state to the speaker and menu buttons.
     */
    private boolean a2dpConnected = false;
    /**
     * Receives the service binder. The system calls it on the main thread some time after
     * bindService in startFmService, never during that call.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder service) {
            logDebug("mServiceConnection-->onServiceConnected");

            serviceConnected = true;
            // If onStop ran before the binding completed, the binding is dropped at once.
            // radioService below is still taken from the binder and used by the rest of this
            // method.
            if (activityStopped && serviceBound) {
                unbindService(serviceConnection);
                serviceBound = false;
            }
            // The binder is cast to FmRadioService.LocalBinder, and getService returns the service
            // object that later calls go to. A null result ends the activity.
            radioService = ((FmRadioService.LocalBinder) service).getService();
            if (radioService == null) {
                Log.e(LOGTAG, "onServiceConnected, mService is null");
                finish();
                return;
            }

            // onDestroy sets serviceCallback to null, so a connection that arrives after that
            // registers no listener.
            if (serviceCallback != null) {
                radioService.registerListener(serviceCallback);
            }

            // On the platform that uses R.layout.main, a service with an antenna but no station
            // while the no-headset view is still showing makes the screen switch to the main
            // layout.
            if (FmUtils.isQmobilePlatform(appContext)
                    && !radioService.isStationSet()
                    && radioService.isAntennaAvailable()
                    && noHeadsetView.getVisibility() == View.VISIBLE
                    && mainView.getVisibility() == View.GONE) {
                logDebug("--> changeToMainLayout() pk");
                showMainLayout();
            }
            // A service with no station yet receives currentStation and is powered on. A service
            // that already has a station keeps it, and the screen picks up the state through later
            // events.
            if (savedState == null) {
                if (!radioService.isStationSet()) {
                    logDebug("  -->begin init Service \n   -->mCurrentStation : "
                            + currentStation);
                    radioService.setCurrentStation(currentStation);
                    enableRadio();
                }
            } else {
                logDebug("onServiceConnected, SavedDataAndState != null");
            }

            // If the radio is already on, only the buttons are enabled. Otherwise refreshRadioUi
            // also checks the antenna and may show the no-antenna dialog.
            if (isFmOn()) {
                setButtonsEnabled(true);
            } else {
                refreshRadioUi(false);
            }

            // In airplane mode the dialog takes over. Otherwise a recording already in progress
            // gets its timer thread back, and the sleep countdown resumes if countdowns are shown.
            if (FmUtils.isAirplaneModeOn(appContext)) {
                showAirplaneDialog();
            } else {
                if (isRecording()) {
                    startRecordThread();
                }
                if (FmUtils.isCountdownShown()) {
                    startSleepCountdown();
                }
            }
        }

        // Called when the connection to the service is lost. releaseService unbinds and stops the
        // service, and radioService keeps its last reference.
        public void onServiceDisconnected(ComponentName name) {
            Log.d(LOGTAG, "Service got disconnected");
            releaseService();
        }
    };

    /**
     * Builds a new PopupMenu on each tap, so item visibility follows the current state. Search,
     * sleep timer and manual input need the radio on, and while it is on exactly one of the
     * set-sleep and cancel-sleep items is visible.
     */
    private final View.OnClickListener menuClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            optionsMenu = new PopupMenu(FmMainActivity.this, menuButton);
            Menu menu = optionsMenu.getMenu();

            final boolean isFmOn = isFmOn();
            final boolean isSleepTimerActive = isSleepTimerActive();
            MenuItem searchItem = null;
            // A flag in a device config file chooses the alternate search label, but only when the
            // default language is English. showSearchDialog makes the same check for its dialog
            // text.
            ConfigReader configReader = new ConfigReader(appContext,
                    "/etc/apps/ApeFMRadio/micromax/config_in.xml");
            boolean useMmxString = configReader.getBoolean("use_mmx_india_string", false);
            String lang = Locale.getDefault().getLanguage();

            if (useMmxString && lang.equalsIgnoreCase("en")) {
                searchItem = menu.add(
                        Menu.NONE,
                        MENU_SEARCH,
                        Menu.NONE,
                        R.string.optmenu_search_mmx_india);
            } else {
                searchItem = menu
                        .add(Menu.NONE, MENU_SEARCH, Menu.NONE,
                                R.string.optmenu_search);
            }
            if (searchItem != null)
                searchItem.setVisible(isFmOn);
            menu.add(Menu.NONE, MENU_FAVORITE_MANAGER, Menu.NONE,
                    R.string.favorite_manager);
            MenuItem menuItem = menu
                    .add(Menu.NONE, SLEEP_TIMER, Menu.NONE,
                            R.string.fm_timeout).setTitle(
                            R.string.fm_timeout);
            if (menuItem != null)
                menuItem.setVisible(!isSleepTimerActive && isFmOn);
            MenuItem cancelMenuItem = menu
                    .add(Menu.NONE, MENU_SLEEP_CANCEL, Menu.NONE,
                            R.string.menu_sleep_cancel).setTitle(
                            R.string.menu_sleep_cancel);
            if (cancelMenuItem != null)
                cancelMenuItem.setVisible(isSleepTimerActive && isFmOn);
            MenuItem manualInputItem = menu
                    .add(Menu.NONE, MENU_FREQUENCY_INPUT, Menu.NONE,
                            R.string.fm_manual_input).setTitle(
                            R.string.fm_manual_input);
            if (manualInputItem != null) {
                // Manual frequency entry appears only when the radio is on and
                // FmUtils.isManualInputPlatform allows it.
                manualInputItem.setVisible(isFmOn && FmUtils.isManualInputPlatform(appContext));
            }

            menu.add(Menu.NONE, MENU_EXIT, Menu.NONE, R.string.optmenu_exit);

            // The activity is the item listener, and the menu is kept in optionsMenu so onDestroy
            // can dismiss it.
            optionsMenu.setOnMenuItemClickListener(FmMainActivity.this);
            optionsMenu.show();
        }
    };
    /**
     * Turns every service event into a mainHandler message whose what is the bundle's
     * callback_flag and whose data is the whole bundle. The event is therefore handled on the main
     * thread whichever thread calls restoreState.
     */
    private StateRestorable serviceCallback = new StateRestorable() {

        @Override
        public void restoreState(Bundle data) {
            int what = data.getInt("callback_flag");
            // FM_EXIT first clears every queued message and callback, so no stale update runs
            // after the exit has begun.
            if (what == FM_EXIT) {
                mainHandler.removeCallbacksAndMessages(null);
            }
            logDebug("  onCallBack--->flag: " + what);
            Message message = mainHandler.obtainMessage(what);
            message.setData(data);
            // removeMessages drops any queued message of the same type that has not been handled
            // yet. For example, three quick LISTEN_RT_CHANGED events can leave only the newest
            // bundle in the queue.
            mainHandler.removeMessages(what);
            mainHandler.sendMessage(message);
        }
    };
    private final View.OnClickListener favouriteClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            final int station = currentStation;
            logDebug("mButtonFavouriteClickListener, [mCurrentStation: "
                    + station + "]");
            String text;
            // Toggles the current station. A favourite is removed from the database and from the
            // point view. Any other station is added, unless the favourite limit has been reached.
            if (StationDb.isFavourite(appContext, station)) {
                StationDb.removeFavourite(appContext, station);
                ArrayList<Integer> pointSituation = stationPointView
                        .getSituation();
                // Integer.valueOf makes List.remove drop the element equal to the station. The int
                // overload would treat 1005 as an index instead.
                pointSituation.remove(Integer.valueOf(station));
                stationPointView.setSituation(pointSituation);
                stationPointView.invalidate();
                if (frequencySeekBar != null) {
                    frequencySeekBar.invalidate();
                }
                favouriteButton.setImageResource(R.drawable.ic_favourite);
                favouriteButton.setContentDescription(getString(R.string.add_to_favorite));
                text = getString(R.string.toast_channel_deleted);
            } else {
                // Favourites are capped at 10, counted in the database. On the platform that uses
                // R.layout.main there is no cap.
                final int MAX_LIMIT_FAV = 10;
                if (!FmUtils.isQmobilePlatform(appContext)
                        && StationDb.getFavouriteStations(appContext).size() >= MAX_LIMIT_FAV) {
                    text = getString(R.string.toast_favorite_full);
                } else {
                    // A favourite needs a station row first. On supported platforms the row is
                    // stored with the name the service knows for that station; elsewhere it gets
                    // an empty name.
                    if (!StationDb.isStationStored(appContext, station)) {
                        if (FmUtils.isSupportedPlatform(appContext)) {
                            if (radioService != null) {
                                stationNames = radioService
                                        .getStationNameMap();
                            }
                            StationDb.insertStation(appContext, station,
                                    stationNames.get(station));
                            showStationName(station);
                        } else {
                            StationDb.insertStation(appContext, station, "");
                        }
                        logDebug("Station is not exist, insert first!");
                    }
                    StationDb.addFavourite(appContext, station);
                    logDebug("mButtonFavouriteClickListener, [addToFavorite: "
                            + station + "]");
                    ArrayList<Integer> pointSituation = stationPointView
                            .getSituation();
                    // If the point view returns a null list, a new list is started so that the add
                    // below still works.
                    if (pointSituation == null) {
                        Log.e(LOGTAG,
                                "mButtonFavouriteClickListener: mPointSituation is null");
                        pointSituation = new ArrayList<Integer>();
                    }
                    pointSituation.add(station);
                    stationPointView.setSituation(pointSituation);
                    stationPointView.invalidate();
                    favouriteButton.setImageResource(R.drawable.ic_favourited);
                    favouriteButton.setContentDescription(getString(R.string.contmenu_item_delete));
                    text = getString(R.string.toast_channel_added);
                }
            }
            Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT)
                    .show();
        }
    };
    // listener for FM seek bar
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

        // While dragging, only the displayed frequency changes; tuning waits for
        // onStopTrackingTouch. Progress is added to the band start, so in the 87.5 MHz band
        // progress 130 shows 100.5.
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            if (FmUtils.is76000To108000Band()) {
                stationValueView.setText(String.valueOf((760 + progress) / 10.0f));
                logDebug("  -->onProgressChanged: [stationValue"
                        + (760 + progress) + "]");
            } else {
                stationValueView.setText(String.valueOf((875 + progress) / 10.0f));
                logDebug("  -->onProgressChanged: [stationValue"
                        + (875 + progress) + "]");
            }
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        // On release, the progress becomes currentStation and the radio tunes there if it is on.
        // In the 76 MHz band, progress 245 gives station 1005. The station name lookup runs in
        // either case.
        public void onStopTrackingTouch(SeekBar seekBar) {
            logDebug("  -->onStopTrackingTouch: progress: "
                    + frequencySeekBar.getProgress());
            if (FmUtils.is76000To108000Band()) {
                currentStation = 760 + frequencySeekBar.getProgress();
                stationValueView.setText(String.valueOf(currentStation / 10.0f));
            } else {
                currentStation = 875 + frequencySeekBar.getProgress();
                stationValueView.setText(String.valueOf(currentStation / 10.0f));
            }
            if (radioService != null && isFmOn()) {
                final float frequency = FmUtils
                        .stationToFrequency(currentStation);
                tuneTo(frequency);
            }
            showStationName(currentStation);
        }
    };
    /**
     * Posted 500 ms after a play tap, 200 ms after MSGID_START_POWERON, or again by enableRadio's
     * retry. It powers the radio on and restores the play/stop listener that the tap removed.
     */
    private Runnable enableRadioTask = new Runnable() {

        public void run() {
            logDebug("mEnableRadioTask");
            enableRadio();
            playStopButton.setEnabled(true);
            playStopButton.setClickable(true);
            playStopButton.setOnClickListener(playStopClickListener);
        }
    };
    /**
     * Posted 500 ms after a stop tap. If a seek or scan is running, it only stops that and shows
     * the fm_is_seeking toast, so the radio stays on until the next tap. The play/stop listener is
     * restored in both cases.
     */
    private Runnable disableRadioTask = new Runnable() {

        public void run() {
            logDebug("mDisableRadioTask");
            boolean needDisableRadio = true;
            if (radioService != null) {
                if (radioService.isSeeking()) {
                    logDebug("mDisableRadioTask, stopScan");
                    radioService.stopScan();
                    showToast(appContext.getString(R.string.fm_is_seeking));
                    needDisableRadio = false;
                }
            }
            if (needDisableRadio) {
                disableRadio();
            }
            playStopButton.setEnabled(true);
            playStopButton.setClickable(true);
            playStopButton.setOnClickListener(playStopClickListener);
        }
    };
    /**
     * Holds startRecordActivityTask. Removing it before each post means a second quick tap
     * replaces the pending start instead of adding another one.
     */
    private Handler recordPermissionHandler = new Handler();
    /**
     * Opens FMRecordActivity once both storage permissions are held. Otherwise it requests the
     * missing ones under READ_WRITE_STORAGE, and a grant replays playbackClickListener, which
     * posts this task again.
     */
    private Runnable startRecordActivityTask = new Runnable() {
        @Override
        public void run() {
            boolean hasPermission = true;
            int readPermission = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            int writePermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            List<String> list = new ArrayList<>();
            if (readPermission != PackageManager.PERMISSION_GRANTED) {
                list.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                hasPermission = false;
            }
            if (writePermission != PackageManager.PERMISSION_GRANTED) {
                list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                hasPermission = false;
            }
            if (hasPermission == false) {
                String[] permission = list.toArray(new String[list.size()]);
                requestPermissions(permission, READ_WRITE_STORAGE);
            } else {
                Intent intent = new Intent(appContext, FMRecordActivity.class);
                startActivity(intent);
            }
        }
    };
    private View.OnClickListener playbackClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Free storage is checked first. The activity opens 100 ms later through
            // startRecordActivityTask, which replaces any start still pending.
            if (!hasSpaceForRecording()) {
                showToast(getString(R.string.toast_sdcard_insufficient_space));
                return;
            }
            Log.d(LOGTAG, "on Click postDelayed Task");
            recordPermissionHandler.removeCallbacks(startRecordActivityTask);
            recordPermissionHandler.postDelayed(startRecordActivityTask,100);

        }
    };
    /**
     * Disables the record button and removes its listener. The listener comes back through
     * setRecordButtonVisible(true), called from updateRecordUi, or from the denied branch of
     * onRequestPermissionsResult.
     */
    private View.OnClickListener recordClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            logDebug("mButtonRecordListener");
            recordButton.setClickable(false);
            recordButton.setOnClickListener(null);
            // Posted through delayHandler with no delay, so the permission checks run after this
            // click handler has returned.
            delayHandler.postDelayed(enableRecordTask, 0);
        }
    };
    /**
     * Checks RECORD_AUDIO and both storage permissions, and requests any that are missing under
     * the RECORD_AUDIO code. A full grant replays the record click. Recording starts only when all
     * three are held and the service is not already recording.
     */
    private Runnable enableRecordTask = new Runnable() {

        public void run() {
            logDebug("mEnableRecordTask");

            boolean audioPermissionGranted = true;
            int recordAudio = checkSelfPermission(Manifest.permission.RECORD_AUDIO);
            if (recordAudio != PackageManager.PERMISSION_GRANTED) {
                audioPermissionGranted = false;
                requestPermissions(
                        new String[]{Manifest.permission.RECORD_AUDIO},
                        RECORD_AUDIO);
            }
            boolean storagePermissionGranted = true;
            int readPermission = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            int writePermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            List<String> list = new ArrayList<>();
            if (readPermission != PackageManager.PERMISSION_GRANTED) {
                list.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                storagePermissionGranted = false;
            }
            if (writePermission != PackageManager.PERMISSION_GRANTED) {
                list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                storagePermissionGranted = false;
            }
            // Missing storage ends this attempt here. The grant handler then repeats the whole
            // click, which also checks audio again.
            if (storagePermissionGranted == false) {

                String[] permission = list.toArray(new String[list.size()]);
                requestPermissions(permission,
                        RECORD_AUDIO);
                return;
            }

            if (!audioPermissionGranted) {
                Log.d(LOGTAG, "checkPermission: false");
                return;
            }

            // The service's record state is cached in recordState, and startRecordingAsync is
            // skipped if it already reports recording.
            if (radioService != null) {
                recordState = radioService.getRecordState();
                logDebug("recordState , [state: " + recordState + "]");
                if (recordState != FmRecorder.STATE_RECORDING) {
                    radioService.startRecordingAsync();
                }
            }
        }
    };
    private View.OnClickListener stopRecordClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            logDebug("mButtonRecordStopListener");
            delayHandler.postDelayed(stopRecordTask, 0);
        }
    };
    private Runnable stopRecordTask = new Runnable() {
        public void run() {
            // Stop is ignored during the first second of a recording: 999 ms divides down to 0 s,
            // so nothing happens. After that, the timer thread is interrupted before the
            // asynchronous stop.
            final long recordTimeInSec = radioService.getRecordTime() / 1000;
            logDebug("mEnableRecordStopTask recordTimeInSec: "
                    + recordTimeInSec);
            if (recordTimeInSec >= 1) {
                logDebug("mEnableRecordStopTask,recordTimeInSec >= 1");
                if (recordThread != null) {
                    recordThread.interrupt();
                }
                recordState = radioService.getRecordState();
                if (recordState == FmRecorder.STATE_RECORDING) {
                    radioService.stopRecordingAsync();
                }
            }
        }
    };
    /**
     * Disables the button and removes its listener so a second tap cannot queue another change;
     * the posted task restores both after 500 ms. The opposite pending task is removed first, so
     * only the latest choice runs.
     */
    private View.OnClickListener playStopClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            logDebug("mPlayStopButtonListener");
            playStopButton.setEnabled(false);
            playStopButton.setClickable(false);
            playStopButton.setOnClickListener(null);
            if (isFmOn()) {
                enableRadioHandler.removeCallbacks(enableRadioTask);
                disableRadioHandler.removeCallbacks(disableRadioTask);
                disableRadioHandler.postDelayed(disableRadioTask, 500);
                // When powering off, the controls are disabled at once and a running record timer
                // thread is interrupted.
                setButtonsEnabled(false);

                if (isRecording()) {
                    try {
                        if (recordThread != null) {
                            recordThread.interrupt();
                        }
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // When the radio is off, the tap queues a power-on. enableRadioTask later enables
                // the button again.
                disableRadioHandler.removeCallbacks(disableRadioTask);
                enableRadioHandler.removeCallbacks(enableRadioTask);
                enableRadioHandler.postDelayed(enableRadioTask, 500);
            }
        }
    };
    /**
     * A tap on a favourite mark in the point view tunes to that station, but only while the radio
     * is on.
     */
    private PointView.OnFavouriteClickListener pointViewListener = new PointView.OnFavouriteClickListener() {

        public void onFavouriteClick(Integer station) {
            if (isFmOn()) {
                logDebug("onClickFavourite, station: " + station);
                tuneTo(FmUtils.stationToFrequency(station));
            }
        }
    };

    /**
     * The speaker toggle runs 100 ms later, and the button is inert until toggleSpeakerTask
     * attaches its listener again.
     */
    private View.OnClickListener earLoudClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            earLoudButton.setClickable(false);
            earLoudButton.setOnClickListener(null);
            delayHandler.postDelayed(toggleSpeakerTask, 100);
        }
    };
    private Runnable toggleSpeakerTask = new Runnable() {
        public void run() {
            toggleSpeaker();
            earLoudButton.setClickable(true);
            earLoudButton.setOnClickListener(earLoudClickListener);
        }
    };
    /**
     * Recomputes the time left from the service's sleep end time on each run and reposts itself
     * every 500 ms until that reaches zero. With no service it hides the countdown.
     */
    private Runnable sleepCountdownTask = new Runnable() {
        public void run() {
            if (radioService == null) {
                refreshSleepCountdown(0);
                return;
            }
            long remaining = radioService.getSleepEndTime() - SystemClock.elapsedRealtime();
            refreshSleepCountdown(remaining);
            if (remaining > 0) {
                delayHandler.postDelayed(sleepCountdownTask, 500);
            }
        }
    };
    /**
     * The previous and next buttons share this listener and are told apart by view id. Both seek
     * starting from currentStation.
     */
    private View.OnClickListener seekStationListener = new View.OnClickListener() {

        public void onClick(View v) {
            int viewId = v.getId();
            switch (viewId) {
                case R.id.button_nextstation:
                    seekNextStation(currentStation);
                    break;
                case R.id.button_prevstation:
                    seekPreviousStation(currentStation);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Handles every service event on the main thread. msg.what is one of the LISTEN_ or MSGID_
     * constants, and the bundle carries the keys read in each case.
     */
    private Handler mainHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.d(LOGTAG, "mHandler.handleMessage, what = " + msg.what
                    + ",hashcode:" + mainHandler.hashCode());
            switch (msg.what) {

                // An RDS station change moves the frequency text and seek bar, but currentStation
                // is not changed.
                case LISTEN_RDSSTATION_CHANGE: {
                    logDebug("LISTEN_RDSSTATION_CHANGE");

                    Bundle data = msg.getData();
                    final int station = data.getInt("key_rds_station");
                    setStationUi(station);
                    break;
                }

                // The airplane dialog is shown or dismissed only when isAppForeground reports that
                // this package's task is on top.
                case LISTEN_AIRPLANE_MODE: {
                    logDebug("LISTEN_AIRPLANE_MODE");
                    if (msg.getData().getBoolean("key_is_airplane")) {
                        logDebug("LISTEN_AIRPLANE_MODE, AirplaneMode ON");
                        if (isAppForeground()) {
                            showAirplaneDialog();
                        }
                    } else {
                        logDebug("LISTEN_AIRPLANE_MODE, AirplaneMode OFF");
                        if (isAppForeground()) {
                            dismissAirplaneDialog();
                        }
                    }
                    break;
                }

                // Only three transitions count. IDLE or STOPPED to RECORDING just stores the new
                // state; the record UI for a start comes from MSGID_START_RECORD. RECORDING to
                // STOPPED also swaps the buttons back. Any other pair, such as a repeated
                // RECORDING, is ignored and recordState is kept.
                case LISTEN_RECORDSTATE_CHANGED: {
                    logDebug("LISTEN_RECORDSTATE_CHANGED");
                    if (radioService == null) {
                        return;
                    }

                    int newState = radioService.getRecordState();
                    Log.d(LOGTAG, "handleMessage, record state changed: "
                            + "newState = " + newState + ", mRecordState = "
                            + recordState);
                    if (recordState == FmRecorder.STATE_IDLE
                            && newState == FmRecorder.STATE_RECORDING) {
                        recordState = newState;
                        logDebug("handleMessage, 1");
                    } else if (recordState == FmRecorder.STATE_STOPPED
                            && newState == FmRecorder.STATE_RECORDING) {
                        recordState = newState;
                        logDebug("handleMessage, 2");
                    } else if (recordState == FmRecorder.STATE_RECORDING
                            && newState == FmRecorder.STATE_STOPPED) {
                        recordState = newState;
                        updateRecordUi();
                    } else {
                        return;
                    }
                    break;
                }

                // The error code in the bundle is mapped to a toast by handleRecordError.
                case LISTEN_RECORDING_ERROR: {
                    Bundle data = msg.getData();
                    final int errorType = data.getInt("key_recording_error_type");
                    handleRecordError(errorType);
                    break;
                }

                // The saved file name from the service is shown by showSavedRecordToast.
                case LISTEN_RECORDING_INFO: {
                    Bundle data = msg.getData();
                    String savedRecordName = data.getString("key_recording_info");
                    showSavedRecordToast(savedRecordName);
                    break;
                }

                // Drops the binding if there is one and finishes the activity. The service itself
                // is not stopped here.
                case FM_EXIT: {
                    logDebug("MSGID_FM_EXIT");
                    if (serviceBound && serviceConnected) {
                        logDebug("service 1");
                        serviceConnected = false;
                        unbindService(serviceConnection);
                        serviceBound = false;
                    }
                    serviceStarted = false;
                    finish();
                    break;
                }

                // The service asks for power-on, and enableRadioTask runs 200 ms later through
                // enableRadioHandler.
                case MSGID_START_POWERON: {
                    logDebug("MSGID_START_POWERON from service");
                    enableRadioHandler.postDelayed(enableRadioTask, 200);
                    break;
                }

                // Reports how many stations were found. If the station is still the default and at
                // least one was found, a downward seek starts from it. The progress dialog then
                // closes.
                case MSGID_SCAN_FINISHED: {
                    logDebug("MSGID_SCAN_FINISHED");
                    Bundle data = msg.getData();
                    final int scanFinishedStationNum = data
                            .getInt("key_station_num");
                    String strFindStation = getString(R.string.toast_station_searched)
                            + " " + String.valueOf(scanFinishedStationNum);
                    Toast.makeText(appContext, strFindStation, Toast.LENGTH_SHORT).show();

                    if (currentStation == FmUtils.getDefaultStation(appContext)
                            && scanFinishedStationNum > 0) {
                        seekPreviousStation(currentStation);
                    }
                    dismissSearchDialog();
                    break;
                }

                // Result of showStationName's background lookup. It sets the favourite icon and
                // the scrolling station name, and a missing name shows as empty.
                case MSGID_SHOW_STATION_NAME: {
                    Bundle data = msg.getData();
                    if (data.getBoolean("is_favoritestation")) {
                        favouriteButton.setImageResource(R.drawable.ic_favourited);
                        favouriteButton.setContentDescription(getString(R.string.contmenu_item_delete));
                    } else {
                        favouriteButton.setImageResource(R.drawable.ic_favourite);
                        favouriteButton.setContentDescription(getString(R.string.add_to_favorite));
                    }
                    String name = data.getString("station_Name", "");
                    final TextView stationName = (TextView) findViewById(R.id.station_name);
                    stationName.setSelected(true);
                    stationName.setText(name);
                    stationName.setContentDescription(name);
                    break;
                }

                // While A2DP is connected, the speaker button is disabled and shows its disabled
                // image. On disconnect it is enabled again only if the radio is on, and its image
                // then follows isSpeakerOn.
                case MSGID_A2DP_CONNECTION_CHANGED: {
                    final Bundle aData = msg.getData();
                    a2dpConnected = aData.getBoolean("key_a2dp_connected");
                    logDebug("MSGID_A2DP_CONNECTION_CHANGED isA2dpConnected: "
                            + a2dpConnected);
                    if (a2dpConnected) {
                        earLoudButton
                                .setImageResource(R.drawable.btn_fm_loud_disable);
                        earLoudButton.setEnabled(false);
                    } else {
                        logDebug("MSGID_A2DP_CONNECTION_CHANGED isFmOn(): "
                                + (isFmOn()));
                        if (isFmOn()) {
                            earLoudButton.setEnabled(true);
                        }
                    }
                    if (earLoudButton.isEnabled()) {
                        if (isSpeakerOn()) {
                            earLoudButton
                                    .setImageResource(R.drawable.btn_fm_louder);
                        } else {
                            earLoudButton
                                    .setImageResource(R.drawable.btn_fm_microphone);
                        }
                    }
                    break;
                }

                // Unplugging turns the controls off. On the platform that uses R.layout.main, the
                // screen also switches between the no-headset view and the main view.
                case MSGID_HEADSET_PLUG_OUT: {
                    logDebug("MSGID_HEADSET_PLUG_OUT");
                    final Bundle hsData = msg.getData();
                    final boolean isHeadsetPlugged = hsData
                            .getBoolean("key_headset_plug");
                    if (!isHeadsetPlugged) {
                        refreshRadioUi(false);
                    }
                    if (FmUtils.isQmobilePlatform(appContext)) {
                        if (!isHeadsetPlugged) {
                            showNoHeadsetLayout();
                        } else {
                            showMainLayout();
                        }
                    }
                    break;
                }

                // PS and RT are joined with two spaces, and either one is shown alone if the other
                // is empty. For example, PS "ABC" and RT "News" give "ABC  News"; two empty values
                // clear the text.
                case LISTEN_RT_CHANGED:
                case LISTEN_PS_CHANGED: {
                    logDebug("LISTEN_PS_CHANGED || LISTEN_RT_CHANGED");
                    final Bundle rtData = msg.getData();
                    final String rtInfo = rtData.getString("key_rt_info");
                    final String psInfo = rtData.getString("key_ps_info");
                    String rdsString = "";
                    if (psInfo != null && psInfo.length() > 0) {
                        rdsString += psInfo;
                    }
                    if (rtInfo != null && rtInfo.length() > 0) {
                        if (rdsString.length() > 0) {
                            rdsString += "  ";
                        }
                        rdsString += rtInfo;
                    }
                    showRdsText(rdsString);
                    break;
                }

                // Last step of a tune or seek. The frequency the service landed on becomes
                // currentStation, and the controls that the seek methods disabled are enabled
                // again. key_is_tune is only logged.
                case MSGID_TUNE_FINISHED: {
                    final Bundle bundle = msg.getData();
                    final boolean isTuneSuccess = bundle.getBoolean("key_is_tune");
                    logDebug("MSGID_TUNE_FINISHED, isTuneSuccess: "
                            + isTuneSuccess);
                    final float station = bundle.getFloat("key_tune_to_station");
                    currentStation = FmUtils.frequencyToStation(station);
                    logDebug("MSGID_TUNE_FINISHED, mCurrentStation: "
                            + currentStation);
                    setStationUi(currentStation);
                    showStationName(currentStation);
                    refreshRadioUi(isFmOn());
                    setSeekUiEnabled(true);
                    break;
                }

                // After power-off, the controls go to their off state and seeking is disabled.
                case MSGID_POWERDOWN_FINISHED: {
                    logDebug("MSGID_POWERDOWN_FINISHED");
                    refreshRadioUi(false);
                    setSeekUiEnabled(false);
                    break;
                }

                // On the platform that uses R.layout.main, the main layout is shown after a
                // power-up result, whether or not it succeeded.
                case MSGID_POWERUP_FINISHED: {
                    logDebug("MSGID_POWERUP_FINISHED");
                    final Bundle powerUpData = msg.getData();
                    final boolean isFmOnMessage = powerUpData.getBoolean("key_is_power_up");
                    if (FmUtils.isQmobilePlatform(appContext)) {
                        showMainLayout();
                    }
                    if (isFmOnMessage) {
                        refreshRadioUi(true);
                        setSeekUiEnabled(true);
                    } else {
                        if (radioService != null) {
                            // A power-up refused during a call (call state not idle) is reported;
                            // other failures only reset the UI.
                            if (radioService.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                                showToast(getString(R.string.can_not_open_fmradio));
                            }
                        }
                        refreshRadioUi(false);
                        setSeekUiEnabled(false);
                    }
                    break;
                }

                // Recording has started. startRecordTimer arms a limit of 3600 s, one hour, and
                // starts the timer thread, and the stop button replaces the record button.
                case MSGID_START_RECORD: {
                    logDebug("MSGID_START_RECORD");
                    Log.d(LOGTAG, " Fected duration:" + 3600);
                    startRecordTimer(3600);
                    updateRecordUi();
                    break;
                }
                case MSGID_STOP_REFRESH: {
                    logDebug("MSGID_STOP_REFRESH");
                    updateRecordUi();
                    break;
                }

                // Asks for a file name. A non-blank name is saved through saveRecordingNamed,
                // discard stops the recorder, and a blank name calls neither.
                case MSGID_SAVERECORDING_CONFIRM: {
                    logDebug("MSGID_SAVERECORDING_CONFIRM");
                    Bundle bundle = msg.getData();
                    String recordName = bundle.getString("key_record_name");
                    RecordDialog recordDialog = new RecordDialog(FmMainActivity.this, recordName, new RecordDialog.RecordDialogCallback() {
                        @Override
                        public void onSave(String name) {
                            if (radioService != null && name != null && !name.trim().equals("")) {
                                radioService.saveRecordingNamed(name);
                            }
                        }

                        @Override
                        public void onDiscard() {
                            if (radioService != null) {
                                radioService.stopRecorderNow();
                            }
                        }
                    });
                    recordDialog.show();
                    break;
                }
                case MSGID_SWITCH_ANTENNA: {
                    logDebug("MSGID_SWITCH_ANTENNA");
                    break;
                }
                // When the screen turns on, the point view's border flag is reset and favourites
                // are reloaded from the database.
                case MSGID_SCREEN_STATE_CHANGED: {
                    Bundle bundle = msg.getData();
                    boolean isScreenOn = bundle.getBoolean("key_is_screen_on");
                    logDebug("MSGID_SCREEN_STATE_CHANGED isScreenOn: " + isScreenOn);
                    if (isScreenOn) {
                        if (stationPointView != null) {
                            stationPointView.setInBorder(false);
                        }
                        loadFavouriteStations();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Receives the record timer ticks from the background thread and applies them on the main
     * thread.
     */
    private Handler recordUiHandler = new Handler() {

        // update UI
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case RECORDTIMER_UPDATE: {
                    // refresh record time
                    Log.d(LOGTAG, "mUIUpdateHandlerHandler - RECORDTIMER_UPDATE");
                    if (radioService != null) {
                        long recordTime = radioService.getRecordTime();
                        // Milliseconds are truncated to whole seconds, so 3725400 ms becomes 3725
                        // s before formatDuration. Free space is checked on every tick, about
                        // twice a second.
                        final long recordTimeInSec = recordTime / 1000;
                        String durationInHHMMSS = formatDuration(recordTimeInSec);
                        recordMsgView.setText(durationInHHMMSS);
                        recordMsgView.setVisibility(View.VISIBLE);
                        recordMsgView.invalidate();
                        checkRecordSpace();
                    }

                    break;
                }
                case SLEEPTIMER_UPDATE: {
                    checkSleepTimer();
                    break;
                }
                // Sleep expiry powers the radio off and closes the screen. The return skips the
                // super call.
                case SLEEPTIMER_EXPIRED: {// time out
                    sleepAtPhoneTime = 0;
                    logDebug("SLEEPTIMER_EXPIRED, time out, turn off FM and finish");
                    disableRadio();
                    finish();
                    return;
                }
                // Sent when the timer thread sees that recording has ended. The stop call is made
                // only if the service still reports recording.
                case RECORDTIMER_EXPIRED: {
                    Log.d(LOGTAG, "mUIUpdateHandlerHandler - RECORDTIMER_EXPIRED");
                    recordMsgView.setText("");
                    if (isRecording()) {
                        radioService.stopRecordingAsync();
                    }
                    return;
                }
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    // Posts record time updates while recording is running
    private Runnable recordUpdateRunnable = new Runnable() {

        public void run() {
            boolean isRecord = isRecording();
            logDebug("doRecordProcessing [isRecord: " + isRecord + "]");
            // Loops until recording ends or the thread is interrupted. An interrupt during sleep
            // breaks out at once; otherwise the flag is checked again after each tick.
            while (isRecord && !Thread.currentThread().isInterrupted()) {
                try {
                    // run every 500ms
                    Thread.sleep(500);

                    Message msg = new Message();
                    msg.what = RECORDTIMER_UPDATE;
                    recordUiHandler.sendMessage(msg);

                    isRecord = isRecording();
                    logDebug("RECORD TIME update, [isRecord: " + isRecord + "]");
                } catch (InterruptedException e) {
                    break;
                }
                // After a tick, a recording that has ended also sends RECORDTIMER_EXPIRED.
                if (!isRecording()) {
                    Message msg = new Message();
                    msg.what = RECORDTIMER_EXPIRED;
                    recordUiHandler.sendMessage(msg);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A user who is not the primary user gets a toast and finish(). The rest of onCreate still
        // runs before the activity closes.
        if (!FmUtils.isPrimaryUser(this)) {
            Toast.makeText(this, getString(R.string.only_host_can_use),
                    Toast.LENGTH_LONG).show();
            finish();
        }
        super.onCreate(savedInstanceState);
        logDebug("=====onCreate START=====");

        final Configuration configuration = new Configuration(getResources().getConfiguration());
        screenHeightDp = configuration.screenHeightDp;
        Log.d(LOGTAG, String.format("fm config changed, screen size: w%ddp x h%ddp",
                configuration.screenWidthDp,
                configuration.screenHeightDp));

        /* Bind the mVolumeControlStream to STREAM_MUSIC */
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        appContext = getApplicationContext();
        // The platform that uses R.layout.main gets the no-headset bar colours. Elsewhere the
        // layout is one without record controls when recording is unsupported, a separate one when
        // the platform name contains 3961, or the default one.
        if (FmUtils.isQmobilePlatform(appContext)) {
            setContentView(R.layout.main);
            applyNoHeadsetTheme();
        } else {
            if (!FmUtils.isSupportRecordFunc()) {
                setContentView(R.layout.layout_activity_main_no_record);
            } else if (ProxyStaticInterface.isPlatformMtk()&&FmUtils.getPlatformName(appContext).contains("3961")) {
                setContentView(R.layout.layout_activity_main_3961);
            } else {
                setContentView(R.layout.layout_activity_main);
            }
            applyFullscreenTheme();
        }
        FmUtils.setSystemUiVisibilityFlag(this, true);
        // Null unless a previous instance handed over an object through the non-configuration
        // instance mechanism.
        savedState = (SavedState) getLastNonConfigurationInstance();
        fmHelper = new FmSettings(this);
        /* UI */
        initViews();
        // Shows the station restored in initViews, so 1005 appears as 100.5 before the service
        // reports anything.
        stationValueView.setText(String.valueOf(currentStation / 10.0f));
        sIsInMultiWindow = isInMultiWindowMode();
        logDebug("=====onCreate END=====");
    }

    /**
     * Paints the status and navigation bars in the no-headset background colour.
     * showNoHeadsetLayout calls it when it swaps views.
     */
    private void applyNoHeadsetTheme() {
        getWindow().setStatusBarColor(getResources().getColor(R.color.fm_no_headset_bg));
        getWindow().setNavigationBarColor(getResources().getColor(R.color.fm_no_headset_bg));
    }

    /**
     * Fullscreen bar colours, used by the other layouts and by showMainLayout.
     */
    private void applyFullscreenTheme() {
        getWindow().setStatusBarColor(getResources().getColor(R.color.color_statusbar_fullscreen));
        getWindow().setNavigationBarColor(getResources().getColor(R.color.color_navigation_fullscreen));
    }

    @Override
    protected void onStart() {
        super.onStart();
        logDebug("=====onStart START=====");
    }

    /**
     * Starts the service and then binds to it, so the service keeps running after unbinding.
     * startService returns null when the service cannot be found. Any exception finishes the
     * activity, and so does having neither a binding nor a service reference.
     */
    private void startFmService() {
        try {
            Intent serviceIntent = new Intent(this, FmRadioService.class);
            if (startService(serviceIntent) == null) {
                Log.d(LOGTAG, "onStart, cannot start FM service 22");
                return;
            }
            if (!serviceStarted || radioService == null) {
                serviceStarted = true;
                serviceConnected = false;
                // Binding happens only when not yet started or when no service reference is held,
                // so repeated onResume calls do not stack bindings.
                serviceBound = bindService(serviceIntent, serviceConnection,
                        Context.BIND_AUTO_CREATE);
                logDebug("  [ bindService: " + serviceBound + " ]");
            }
        } catch (Exception e) {
            Log.d(LOGTAG, "startFMService, catch exception " + e.toString());
            finish();
            return;
        }

        // FmSettings.init runs every time startFmService does, which is on every onResume.
        fmHelper.init();

        if (!serviceBound && radioService == null) {
            Log.e(LOGTAG, "onStart, cannot bind FM service");
            finish();
        }
        logDebug("=====onStart   END=====");

        // Restarts the sleep countdown display when countdowns are shown; onStop stops it.
        if (FmUtils.isCountdownShown()) {
            startSleepCountdown();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        logDebug("=====onResume START=====");
        sIsInMultiWindow = isInMultiWindowMode();
        // A new formatter on each resume picks up a changed default locale for formatDuration.
        timeFormatter = new Formatter(timeBuilder, Locale.getDefault());

        if (isAntennaAvailable()) {
            dismissNoAntennaDialog();
        }

        // On the platform that uses R.layout.main, the wired-headset state chooses between the
        // main view and the no-headset view.
        if (FmUtils.isQmobilePlatform(appContext)) {
            if (isHeadsetPlugged()) {
                showMainLayout();
            } else {
                showNoHeadsetLayout();
            }
        }
        loadFavouriteStations();
        showStationName(currentStation);
        activityStopped = false;
        if (FmUtils.isAirplaneModeOn(appContext)) {
            showAirplaneDialog();
        }
        startFmService();
        // On the first resume radioService is still null, because binding finishes later in
        // onServiceConnected. This check and the recording block therefore act only when a
        // reference from an earlier binding is held.
        if (isFmOn() && radioService != null) {
            radioService.removeAllCallbacks();
        }

        // Back in the foreground, the pending STOP_RECORD delay is cancelled and the timer thread
        // restarted. startRecordThread schedules a new delay from recordStopTime.
        if (isRecording()) {
            Log.d(LOGTAG, "isRecordTimerActive is true");
            try {
                if (radioService != null) {
                    radioService.cancelDelayedStop(FmRadioService.STOP_RECORD);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (isRecording()) {
                startRecordThread();
            }
        }

        logDebug("=====onResume   END=====");
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        sIsInMultiWindow = isInMultiWindowMode;

        // If the seek bar or the point view is missing, the activity is recreated. Otherwise both
        // are laid out again for the new window size. Open sleep and search dialogs are closed.
        if (frequencySeekBar != null && stationPointView != null) {
            frequencySeekBar.invalidate();

            frequencySeekBar.requestLayout();
            frequencySeekBar.forceLayout();

            stationPointView.invalidate();
            stationPointView.requestLayout();
            stationPointView.forceLayout();
        } else {
            recreate();
        }

        Log.d(LOGTAG, "<onMultiWindowModeChanged> sIsInMultiWindow: " + sIsInMultiWindow);

        if (sleepDialog != null && sleepDialog.isShowing()) {
            sleepDialog.dismiss();
            sleepDialog = null;
        }

        dismissSearchDialog();
    }

    /**
     * The last station is saved on a worker thread, and initViews reads it back on the next
     * create.
     */
    @Override
    protected void onPause() {
        super.onPause();
        logDebug("onPause, ");
        new Thread(new Runnable() {

            public void run() {
                StationDb.saveLastStation(appContext, currentStation);
            }
        }).start();
    }

    @Override
    protected void onStop() {
        logDebug("onStop, ");
        // Interrupts the record timer thread; onResume or onServiceConnected restarts it while
        // recording continues. activityStopped makes a late onServiceConnected drop its binding.
        if (isRecording()) {
            try {
                if (recordThread != null) {
                    recordThread.interrupt();
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        activityStopped = true;
        super.onStop();
        if (FmUtils.isCountdownShown()) {
            stopSleepCountdown();
        }
    }

    /**
     * If the radio is on, the service is asked to take focus and resume before the activity
     * returns.
     */
    @Override
    protected void onRestart() {
        logDebug("onRestart");
        if (radioService != null && radioService.isPowerOn()) {
            radioService.requestFocusAndStart();
        }
        super.onRestart();
    }

    /**
     * The order is: pending messages and the power-on task are cleared, the listener is removed,
     * the sleep timer is cancelled only when the radio is off so a playing radio can still sleep,
     * scanning stops, and the binding is dropped. The service is not stopped.
     */
    @Override
    protected void onDestroy() {
        logDebug("=====onDestroy=====");

        dismissNoAntennaDialog();

        mainHandler.removeCallbacksAndMessages(null);
        enableRadioHandler.removeCallbacks(enableRadioTask);
        if (radioService != null) {
            radioService.unregisterListener(serviceCallback);
        }
        // if FM is not on and sleep timer running, it is necessary to stop SleepRunnable in service
        if (radioService != null && !radioService.isPowerOn()) {
            cancelSleepTimer();
        }
        cancelSearch();
        if (serviceBound && serviceConnected) {
            serviceConnected = false;
            unbindService(serviceConnection);
            serviceBound = false;
        }
        // Set to null after unregistering, so a later onServiceConnected registers nothing.
        serviceCallback = null;
        super.onDestroy();
        if (optionsMenu != null) {
            optionsMenu.dismiss();
            optionsMenu = null;
        }
        logDebug("=====onDestroy END=====");
    }

    /**
     * Positive button of the no-antenna dialog. It closes the dialog if an antenna has appeared;
     * otherwise it releases the service and finishes.
     */
    public void continueAfterNoAntenna() {
        Log.d(LOGTAG, "noAntennaContinue");
        if (isAntennaAvailable()) {
            dismissNoAntennaDialog();
        } else {
            releaseService();
            finish();
        }
    }

    /**
     * Back key on the no-antenna dialog. It unbinds and stops the service but leaves the activity
     * open.
     */
    public void cancelNoAntenna() {
        Log.d(LOGTAG, "noAntennaCancel onClick Negative");
        releaseService();
    }

    /**
     * Always returns true, marking every click as handled.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {

        switch (item.getItemId()) {
            // The progress dialog is shown before the scan is requested, and MSGID_SCAN_FINISHED
            // closes it.
            case MENU_SEARCH: {
                logDebug("Press fm_search");
                showSearchDialog();
                radioService.requestScan();
                break;
            }
            case MENU_FAVORITE_MANAGER: {
                logDebug("Press fm_list");
                Intent intent = new Intent();
                intent.setClass(FmMainActivity.this, FMStationListActivity.class);
                // The chosen station comes back in onActivityResult under RESULT_STATION_LIST.
                startActivityForResult(intent, RESULT_STATION_LIST);
                break;
            }
            case SLEEP_TIMER: {
                logDebug("Press fm_timeout");
                showSleepTimerDialog();
                break;
            }
            case MENU_SLEEP_CANCEL: {
                logDebug("MENU_SLEEP_CANCEL");
                cancelSleepTimer();
                break;
            }
            case MENU_EXIT: {
                logDebug("Press fm_exit");
                radioService.exitFm();
                // Closing waits 500 ms so the service can start its exit; finish runs from a timer
                // thread, which then ends.
                final Timer exitTimer = new Timer();
                exitTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        finish();
                        exitTimer.cancel();
                    }
                }, 500);
                break;
            }
            case MENU_FREQUENCY_INPUT: {
                showManualInputDialog();
                break;
            }
            default:
                break;
        }
        return true;
    }

    /**
     * The buttons get their listeners in onShow, and these replace AlertDialog's dismiss-on-click,
     * so the dialog stays open after invalid input.
     */
    private void showManualInputDialog() {
        final View layout = LayoutInflater.from(appContext).inflate(R.layout.input_station_dialog, null);
        final EditText stationInput = (EditText) layout
                .findViewById(R.id.manual_station);
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setView(layout)
                .setTitle(
                        getString(R.string.fm_manual_input))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.btn_ok, null);
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                Button cancelButton = dialog
                        .getButton(AlertDialog.BUTTON_NEGATIVE);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View onClick) {
                        // Empty or unreadable input keeps -100, which fails the range check below
                        // and shows the error toast.
                        Float station = -100.0f;
                        if (stationInput.getText() != null
                                && (!stationInput.getText().toString()
                                .equals(""))) {
                            try {
                                station = Float.valueOf(stationInput.getText()
                                        .toString());
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                        logDebug("<inputStation> station: " + station);
                        // Accepts 87.0 to 108.0 MHz. For example, "95.5" becomes station 955,
                        // which is shown and tuned, and the dialog closes.
                        if (station <= 108.0f && station >= 87.0f) {
                            int newStation = (int) (station * 10);
                            setStationUi(newStation);
                            tuneTo(FmUtils.stationToFrequency(newStation));
                            dialog.dismiss();
                        } else {
                            Toast.makeText(appContext, getString(R.string.fm_manual_input_toast), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View onClick) {
                        dialog.dismiss();
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * Positive button of the airplane dialog. If airplane mode is now off, the radio is powered on
     * if needed. If it is still on, the service is released and the activity finishes.
     */
    public void continueAfterAirplane() {
        logDebug("airplaneContinue,");
        if (!FmUtils.isAirplaneModeOn(appContext)) {
            dismissNoAntennaDialog();
            // enable fm radio
            if (!isFmOn()) {
                enableRadio();
            }
        } else {
            releaseService();
            finish();
        }
    }

    /**
     * Back key on the airplane dialog. It releases the service without closing the activity.
     */
    public void cancelAirplane() {
        logDebug("airplaneCancel, ");
        releaseService();
    }

    /**
     * initialize views
     */

    private void initViews() {

        stationValueView = (TextView) findViewById(R.id.station_value);
        noHeadsetView = (RelativeLayout) findViewById(R.id.no_headset);
        mainView = (LinearLayout) findViewById(R.id.main_view);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        recordButton = (ImageButton) findViewById(R.id.btn_record);
        stopRecordButton = (ImageButton) findViewById(R.id.btn_stop_record);
        playbackButton = (ImageButton) findViewById(R.id.btn_playback);
        favouriteButton = (ImageButton) findViewById(R.id.btn_favourite);
        earLoudButton = (ImageButton) findViewById(R.id.button_ear_loud);
        menuButton = (ImageButton) findViewById(R.id.btn_menu);
        // Only the menu button gets its listener before the station is loaded. The others follow
        // once the station and the point view are ready.
        menuButton.setOnClickListener(menuClickListener);
        recordMsgView = (TextView) findViewById(R.id.record_msg_tv);

        stationPointView = (PointView) findViewById(R.id.point_view);
        prevStationButton = (ImageButton) findViewById(R.id.button_prevstation);
        playStopButton = (ImageButton) findViewById(R.id.button_play_stop);
        nextStationButton = (ImageButton) findViewById(R.id.button_nextstation);
        sleepCountdownView = (TextView) findViewById(R.id.sleep_countdown);
        // The saved station replaces the field default here, before the seek bar below is set to
        // it.
        currentStation = StationDb.loadLastStation(appContext);
        stationPointView.setOnClickFavouriteListener(pointViewListener);
        if (FmUtils.isQmobilePlatform(appContext)) {
            stationPointView.setVisibility(View.GONE);
        }

        recordButton.setOnClickListener(recordClickListener);
        stopRecordButton.setOnClickListener(stopRecordClickListener);
        playbackButton.setOnClickListener(playbackClickListener);
        favouriteButton.setOnClickListener(favouriteClickListener);

        frequencySeekBar = (SeekBar) findViewById(R.id.progressbar);

        // Seek bar progress counts 100 kHz steps from the band start. 0 to 320 covers 76.0 to
        // 108.0, and 0 to 205 covers 87.5 to 108.0, so station 1005 is progress 245 or 130.
        if (FmUtils.is76000To108000Band()) {
            frequencySeekBar.setMax(320);
            frequencySeekBar.setProgress(currentStation - 760);
            logDebug(" -->mCurrentStation: " + currentStation
                    + "\nmFMProgressbarProgress: " + (currentStation - 760));
        } else {
            frequencySeekBar.setMax(205);// 20.5MHz
            frequencySeekBar.setProgress(currentStation - 875);
            logDebug(" -->mCurrentStation: " + currentStation
                    + "\nmFMProgressbarProgress: " + (currentStation - 875));
        }
        frequencySeekBar.setOnSeekBarChangeListener(seekBarListener);

        prevStationButton.setOnClickListener(seekStationListener);
        nextStationButton.setOnClickListener(seekStationListener);
        playStopButton.setOnClickListener(playStopClickListener);
        if (earLoudButton != null) {
            earLoudButton.setOnClickListener(earLoudClickListener);
        }
    }

    /**
     * Unbinds and stops the service, clearing each flag so that a second call does nothing.
     * radioService itself is not cleared.
     */
    private void releaseService() {
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }

        if (serviceStarted) {
            stopService(new Intent(FmMainActivity.this, FmRadioService.class));
            serviceStarted = false;
        }

    }

    /**
     * Shows the controls, hides the no-headset view and uses the fullscreen bar colours.
     */
    private void showMainLayout() {
        noHeadsetView.setVisibility(View.GONE);
        mainView.setVisibility(View.VISIBLE);
        applyFullscreenTheme();
    }

    private void showNoHeadsetLayout() {
        mainView.setVisibility(View.GONE);
        noHeadsetView.setVisibility(View.VISIBLE);
        applyNoHeadsetTheme();
    }

    /**
     * Powers the radio on at currentStation when the service exists, is off, has an antenna and
     * airplane mode is off. If the radio is already on, nothing happens.
     */
    private void enableRadio() {
        logDebug("=====enableRadio START=====");

        // The static pending flags are cleared at the start of every attempt.
        radioEnablePending = false;
        recordPermissionPending = false;
        audioPermissionPending = false;

        if (null != radioService) {
            if (radioService.isPendingStart()) {
                Log.e(LOGTAG, "SSR In Progress, retrying");
                // Tries again in 500 ms steps until the service clears its pending start, without
                // holding up the main thread.
                enableRadioHandler.postDelayed(enableRadioTask, 500);
                return;
            }

            if (!radioService.isPowerOn()) {
                if (isAntennaAvailable() && !FmUtils.isAirplaneModeOn(appContext)) {
                    Log.d(LOGTAG, "call fmOn");

                    // Without RECORD_AUDIO, the request goes out under RECORD_PERMISSION and
                    // power-on waits. A grant calls enableRadio again from
                    // onRequestPermissionsResult.
                    boolean permissionGranted = false;
                    if (checkSelfPermission(
                            Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(
                                new String[]{Manifest.permission.RECORD_AUDIO},
                                RECORD_PERMISSION);
                    } else {
                        permissionGranted = true;
                    }

                    if (!permissionGranted) {
                        Log.d(LOGTAG, "checkPermission: false");
                        return;
                    }

                    radioService.setRecordingPermissible(true);
                    float frequency = FmUtils
                            .stationToFrequency(currentStation);
                    radioService.fmOnSync(frequency);
                }
            }
        }
        logDebug("=====enableRadio END=====");
    }

    /**
     * Powers off. The speaker state is read before any service call. Search and the sleep timer
     * are cancelled, a recording of at least one second is stopped, the speaker is turned off if
     * it was on, and then fmOffSync and the UI refresh run.
     */
    private void disableRadio() {
        logDebug("disableRadio");
        boolean speakerWasOn = isSpeakerOn();
        cancelSearch();
        cancelSleepTimer();
        if (radioService != null) {
            if (radioService.getRecordState() == FmRecorder.STATE_RECORDING
                    && radioService.getRecordTime() / 1000 >= 1) {
                logDebug("mDisableRadioTask, [fm is off ,stopRecordingAsync]");
                radioService.stopRecordingAsync();
            }
        }

        if (radioService != null) {
            if (speakerWasOn) {
                radioService.enableSpeaker(false);
            }
            radioService.fmOffSync();
            refreshRadioUi(false);
        }
    }

    /**
     * Seeks down from the given station. The seek controls and buttons stay disabled until
     * MSGID_TUNE_FINISHED reports where the seek stopped.
     */
    private void seekPreviousStation(int station) {
        Log.d(LOGTAG, "SeekPreviousStation");
        if (radioService != null) {
            final float currentStationFrequency = FmUtils
                    .stationToFrequency(station);
            logDebug("  --->currentStation: " + currentStationFrequency);
            setSeekUiEnabled(false);
            radioService.seekAsync(currentStationFrequency, false);
            refreshRadioUi(false);
        }
    }

    /**
     * Works like seekPreviousStation, but seeks upward (the second argument is true).
     */
    private void seekNextStation(int station) {
        Log.d(LOGTAG, "SeekNextStation");
        if (radioService != null) {
            final float currentStationFrequency = FmUtils
                    .stationToFrequency(station);
            logDebug("  --->currentStation: " + currentStationFrequency);
            setSeekUiEnabled(false);
            radioService.seekAsync(currentStationFrequency, true);
            refreshRadioUi(false);
        }
    }

    /**
     * While the service is seeking, the menu, the seek bar and the point view stay disabled
     * whatever isEnable says.
     */
    private void setSeekUiEnabled(boolean isEnable) {
        Log.d(LOGTAG, "enableSeekUI isEnable：" + isEnable);
        if (radioService != null && radioService.isSeeking()) {// seeking
            menuButton.setEnabled(false);
            frequencySeekBar.setEnabled(false);// not allowed to adjust
            // progressbar
            stationPointView.setEnabled(false); // not allowed to select
            // favorite station
        } else {
            menuButton.setEnabled(isEnable);
            frequencySeekBar.setEnabled(isEnable);
            stationPointView.setEnabled(isEnable);
        }
    }

    /**
     * Without an antenna, the controls are forced off and the no-antenna dialog is shown, except
     * on the platform that uses R.layout.main. With an antenna, the dialog is closed.
     */
    private void refreshRadioUi(boolean isFmOn) {
        logDebug("  -->enableRadioOnOffUI: " + isFmOn);
        if (!isAntennaAvailable()) {
            isFmOn = false;
            if (!FmUtils.isQmobilePlatform(appContext)) {
                showNoAntennaDialog();
            }
        } else {
            dismissNoAntennaDialog();
        }
        setButtonsEnabled(isFmOn);
    }

    /**
     * Applies the power state to the controls. Playback stays enabled even when the radio is off,
     * updateRecordUi sets the record buttons, and the A2DP check at the end overrides the speaker
     * button.
     */
    private void setButtonsEnabled(boolean isFmOn) {

        prevStationButton.setEnabled(isFmOn);
        nextStationButton.setEnabled(isFmOn);
        playbackButton.setEnabled(true);

        if (recordButton != null) {
            recordButton.setEnabled(isFmOn);
        }

        if (radioService != null) {
            logDebug("enableButtonUI, recordTime UI refresh, [RecordState: "
                    + radioService.getRecordState() + "]");
            updateRecordUi();
        }
        if (playStopButton != null) {
            if (isFmOn) {
                logDebug("mButtonPlayStop.setBackgroundResource play pressed");
                playStopButton.setImageResource(R.drawable.btn_fm_play_pressed);
            } else {
                logDebug("mButtonPlayStop.setBackgroundResource stop pressed");
                playStopButton.setImageResource(R.drawable.btn_fm_stop_pressed);
            }
        }
        // Both platform branches do the same thing: the speaker and menu buttons follow the power
        // state unless A2DP is connected.
        if (ProxyStaticInterface.isPlatformMtk()) {
            if (!a2dpConnected) {
                if (earLoudButton != null) {
                    setSpeakerButtonsEnabled(isFmOn);
                }
            }
        } else {
            if (!a2dpConnected) {
                if (earLoudButton != null) {
                    setSpeakerButtonsEnabled(isFmOn);
                }
            }
        }
        if (radioService != null && radioService.isA2dpConnected()) {
            earLoudButton.setImageResource(R.drawable.btn_fm_loud_disable);
            earLoudButton.setEnabled(false);
        } else {
            earLoudButton.setEnabled(isFmOn);
        }
    }

    /**
     * The menu button shares the speaker button's enabled state. When enabled, the image is
     * btn_fm_louder with the speaker on and btn_fm_microphone otherwise. A connected A2DP device
     * forces the disabled look.
     */
    private void setSpeakerButtonsEnabled(boolean enabled) {
        earLoudButton.setEnabled(enabled);
        menuButton.setEnabled(enabled);
        if (enabled) {
            if (isSpeakerOn()) {
                earLoudButton.setImageResource(R.drawable.btn_fm_louder);
            } else {
                earLoudButton.setImageResource(R.drawable.btn_fm_microphone);
            }
        } else {
            earLoudButton.setImageResource(R.drawable.btn_fm_microphone);
        }
        if (radioService != null && radioService.isA2dpConnected()) {
            earLoudButton.setImageResource(R.drawable.btn_fm_loud_disable);
            earLoudButton.setEnabled(false);
        }
    }

    /**
     * Flips speaker output through the service and swaps the image. Without a service, nothing
     * changes.
     */
    private void toggleSpeaker() {
        boolean isSpeakerOn = isSpeakerOn();
        if (radioService != null) {
            if (isSpeakerOn) {
                radioService.enableSpeaker(false);
                Log.d(LOGTAG, "Speaker phone is  turned off");
                earLoudButton.setImageResource(R.drawable.btn_fm_microphone);
            } else {
                radioService.enableSpeaker(true);
                Log.d(LOGTAG, "Speaker phone is turned on");
                earLoudButton.setImageResource(R.drawable.btn_fm_louder);
            }
        }
    }

    /**
     * favouriteStations is an empty list until the worker thread's result reaches
     * showFavouriteStations.
     */
    private void loadFavouriteStations() {
        logDebug("=====loadFavouritedStationsInfo=====");
        favouriteStations = new ArrayList<Integer>();
        // The station database is read off the main thread; the result is shown on it.
        new Thread(new Runnable() {

            public void run() {
                final Set<String> favStations = StationDb
                        .getFavouriteStations(appContext);
                logDebug("favStationSize: " + favStations.size());
                // The views and the list are only touched on the main thread.
                runOnUiThread(new Runnable() {

                    public void run() {
                        showFavouriteStations(favStations);
                    }
                });
            }
        }).start();
    }

    /**
     * Stored favourites are station strings such as "1005". They are parsed to ints and given to
     * the point view to draw.
     */
    private void showFavouriteStations(Set<String> storedStations) {
        favouriteStations = new ArrayList<Integer>();
        for (String stationStr : storedStations) {
            favouriteStations.add(Integer.valueOf(stationStr));
        }
        if (stationPointView != null) {
            stationPointView.setSituation(favouriteStations);
            logDebug("PointView invalidate");
            stationPointView.invalidate();
        }
    }

    private boolean isFmOn() {
        return radioService != null ? radioService.isPowerOn() : false;
    }

    private boolean isRecording() {
        return radioService != null ? (radioService.getRecordState() == FmRecorder.STATE_RECORDING)
                : false;
    }

    private boolean isSpeakerOn() {
        return radioService != null ? radioService.isSpeakerOn() : false;
    }

    private boolean isAntennaAvailable() {
        boolean isAntennaAvailable = (radioService != null ? radioService
                .isAntennaAvailable() : false);
        logDebug("isAntennaAvailable: " + isAntennaAvailable);
        return isAntennaAvailable;
    }

    /**
     * Only a wired headset is checked, through AudioManager.
     */
    private boolean isHeadsetPlugged() {
        return audioManager.isWiredHeadsetOn();
    }

    /**
     * An empty or missing task list counts as foreground. Otherwise the result is true only when
     * the top task's top activity belongs to this package.
     */
    private boolean isAppForeground() {
        ActivityManager am = (ActivityManager) appContext.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (tasks == null || tasks.isEmpty() ||
                tasks.get(0).topActivity.getPackageName().equals(appContext.getPackageName())) {
            return true;
        }
        return false;
    }

    /**
     * Stops recording and shows a warning when storage runs low, but only after the first second
     * of recording.
     */
    private void checkRecordSpace() {
        long recordTime = radioService.getRecordTime();
        final long recordTimeInSec = recordTime / 1000;
        if (!FmUtils.hasEnoughSpace(FmUtils.getStoragePath())
                && recordTimeInSec >= 1) {
            radioService.stopRecordingAsync();
            showToast(getString(R.string.toast_sdcard_insufficient_space));
        }
    }

    /**
     * Tune radio to the given frequency.
     *
     * @param frequency defines the frequency to be set
     */

    private void tuneTo(float frequency) {
        // Skipped with a log line when the radio is off or unbound. The result arrives as
        // MSGID_TUNE_FINISHED.
        if (radioService != null && isFmOn()) {
            logDebug("call tune -->set frequency: " + frequency);
            radioService.tuneAsync(frequency);
        } else {
            Log.e(LOGTAG, "Delayed Tune handler stopped");
        }
    }

    /**
     * Moves only the frequency text and the seek bar; currentStation is left as it is. For
     * example, 1005 shows 100.5 at progress 130 in the 87.5 MHz band.
     */
    private void setStationUi(int station) {
        stationValueView.setText(String.valueOf(station / 10.0f));
        if (FmUtils.is76000To108000Band()) {
            frequencySeekBar.setProgress(station - 760);
        } else {
            frequencySeekBar.setProgress(station - 875);
        }
    }

    /**
     * Looks the station up in the station content provider on a worker thread, then posts
     * MSGID_SHOW_STATION_NAME with the favourite flag and the text to show.
     */
    private void showStationName(final int station) {
        new Thread(new Runnable() {
            public void run() {
                final boolean isFavorite = StationDb.isFavourite(appContext,
                        station);
                String programService = "";
                String radioText = "";
                final ContentResolver resolver = appContext
                        .getContentResolver();
                Cursor cursor = null;
                try {
                    cursor = resolver.query(
                            StationDb.Stations.CONTENT_URI,
                            StationDb.PROJECTION,
                            "frequency=?",
                            new String[]{
                                    String.valueOf(station)}, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        // station_name is used when it is set, and program_service is the fallback
                        // when it is empty.
                        programService = cursor
                                .getString(cursor
                                        .getColumnIndex("station_name"));
                        if (TextUtils.isEmpty(programService)) {
                            programService = cursor
                                    .getString(cursor
                                            .getColumnIndex("program_service"));
                        }
                        radioText = cursor
                                .getString(cursor
                                        .getColumnIndex("radio_text"));
                    } else {
                        Log.d(LOGTAG,
                                "showPlayingNotification, cursor is null");
                    }
                } finally {
                    if (cursor != null)
                        cursor.close();
                }

                // Radio text follows the name after one space, or is shown alone when there is no
                // name. For example, name "ABC" and text "News" give "ABC News".
                if (!TextUtils.isEmpty(radioText)) {
                    radioText = TextUtils.isEmpty(programService) ? radioText
                            : programService + " " + radioText;
                } else {
                    radioText = programService;
                }

                final Bundle data = new Bundle(2);
                data.putBoolean("is_favoritestation", isFavorite);
                data.putString("station_Name", radioText);
                final Message msg = mainHandler
                        .obtainMessage(MSGID_SHOW_STATION_NAME);
                msg.setData(data);
                mainHandler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * When recording is supported, the record button shows unless the service reports recording.
     * An unbound service counts as state -1, so the record button shows.
     */
    private void updateRecordUi() {
        int recordState = radioService != null ? radioService.getRecordState()
                : -1;
        logDebug("updateRecordUI, recordState: " + recordState);
        if (FmUtils.isSupportRecordFunc()) {
            if (recordState == FmRecorder.STATE_RECORDING) {
                setRecordButtonVisible(false);
            } else {
                setRecordButtonVisible(true);
            }
        }
    }

    /**
     * Swaps the record and stop buttons. Only the record branch attaches the record listener again
     * and clears the timer text. The parent is redrawn over the bounds of the button that became
     * visible.
     */
    private void setRecordButtonVisible(boolean isBtnRecordVisible) {
        logDebug("setButtonRecordVisible, isBtnRecordVisible: "
                + isBtnRecordVisible);
        if (isBtnRecordVisible) { // recording is off
            recordButton.setVisibility(View.VISIBLE);
            recordButton.setClickable(true);
            recordButton.setOnClickListener(recordClickListener);
            stopRecordButton.setVisibility(View.INVISIBLE);
            if (recordMsgView != null) {
                recordMsgView.setText("");
            }
            // refresh the area of the button background after changing visibility
            RelativeLayout topPartLayout = (RelativeLayout) findViewById(R.id.top_part_layout);
            Rect recordButtonBounds = recordButton.getBackground()
                    .getBounds();
            topPartLayout.invalidate(recordButtonBounds);
        } else { // recording is on
            recordButton.setVisibility(View.INVISIBLE);
            stopRecordButton.setVisibility(View.VISIBLE);
            // refresh the area of the button background after changing visibility
            RelativeLayout topPartLayout = (RelativeLayout) findViewById(R.id.top_part_layout);
            Rect stopRecordButtonBounds = stopRecordButton.getBackground()
                    .getBounds();
            topPartLayout.invalidate(stopRecordButtonBounds);
        }
    }

    private void startSleepCountdown() {
        // Remove any pending job first so that only one task is queued.
        delayHandler.removeCallbacks(sleepCountdownTask);
        // The time left is the service's sleep end time minus elapsedRealtime, in ms.
        if (radioService != null) {
            long remaining = radioService.getSleepEndTime() - SystemClock.elapsedRealtime();
            if (remaining > 0) {
                delayHandler.postDelayed(sleepCountdownTask, 500);
            }
            // hides the view when remaining <= 0
            refreshSleepCountdown(remaining);
        }
    }

    private void stopSleepCountdown() {
        delayHandler.removeCallbacks(sleepCountdownTask);
    }

    /**
     * Hides the view when no time is left. Otherwise it shows the fm_timeout label followed by
     * FmUtils.formatDuration of the remaining ms.
     */
    private void refreshSleepCountdown(long remainingMs) {
        if (sleepCountdownView == null) {
            return;
        }
        if (remainingMs <= 0) {
            sleepCountdownView.setVisibility(View.GONE);
            return;
        }
        sleepCountdownView.setVisibility(View.VISIBLE);
        String time = FmUtils.formatDuration(this, remainingMs);
        String text = getString(R.string.fm_timeout) + " " + time;
        sleepCountdownView.setText(text);
    }

    /**
     * Maps recorder error codes to toasts. Internal and write errors share one message, and
     * unknown codes are only logged.
     */
    private void handleRecordError(int errorType) {
        Log.d(LOGTAG, "handleRecordError, errorType = " + errorType);
        String text = null;
        switch (errorType) {
            case FmRecorder.ERROR_SDCARD_NOT_PRESENT: // no sdcard
                text = getString(R.string.toast_sdcard_missing);
                break;
            case FmRecorder.ERROR_SDCARD_INSUFFICIENT_SPACE: // low sdcard space
                text = getString(R.string.toast_sdcard_insufficient_space);
                break;
            case FmRecorder.ERROR_RECORDER_INTERNAL: // internal error
                text = getString(R.string.toast_recorder_internal_error);
                break;
            case FmRecorder.ERROR_RECORDER_WRITE: // internal error
                text = getString(R.string.toast_recorder_internal_error);
                break;
            case FmRecorder.ERROR_SAVE_FAILED: // saving the file failed
                text = getString(R.string.toast_save_record_file_fail);
                break;
            default:
                Log.w(LOGTAG, "handleRecordError, invalid record error");
                break;
        }
        if (text != null && !text.isEmpty()) {
            showToast(text);
        }
    }

    /**
     * Shows the saved file name in a toast; a null or empty name shows nothing.
     */
    private void showSavedRecordToast(String name) {
        if (name != null && !name.isEmpty()) {
            final String toast = appContext.getString(R.string.save_record_file,
                    name);
            showToast(toast);
        }
    }

    /**
     * Action-bar menu from R.menu.menu_main. The radio's own options are in the popup that
     * menuClickListener builds.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Creates the progress dialog once, with a cancel button that stops the scan. A dialog that is
     * already showing is dismissed and shown again. Back and outside touches do not cancel it.
     */
    public void showSearchDialog() {
        Log.d(LOGTAG, "showSearchDialog()-->");
        if (searchDialog == null) {
            searchDialog = new ProgressDialog(this);
            searchDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

            String lang = Locale.getDefault().getLanguage();
            ConfigReader configReader = new ConfigReader(appContext,
                    "/etc/apps/ApeFMRadio/micromax/config_in.xml");
            boolean useMmxString = configReader.getBoolean("use_mmx_india_string", false);
            if (useMmxString && lang.equalsIgnoreCase("en")) {
                searchDialog.setMessage(getString(R.string.dlg_progress_text_mmx_india));
                searchDialog.setTitle(R.string.dlg_progress_title_mmx_india);
            } else {
                searchDialog.setMessage(getString(R.string.dlg_progress_text));
                searchDialog.setTitle(R.string.dlg_progress_title);
            }
            searchDialog.setCancelable(false);
            searchDialog.setCanceledOnTouchOutside(false);
            searchDialog.setButton(getString(R.string.btn_cancel),
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog,
                                            int which) {
                            cancelSearch();
                        }
                    });
        } else {
            if (searchDialog.isShowing()) {
                searchDialog.dismiss();
            }
        }
        searchDialog.show();
    }

    /**
     * Only a showing dialog is dismissed and dropped, so the next showSearchDialog builds a new
     * one.
     */
    private void dismissSearchDialog() {
        Log.d(LOGTAG, "dismissSearchDialog");
        if (searchDialog != null && searchDialog.isShowing()) {
            searchDialog.dismiss();
            searchDialog = null;
        }
    }

    /**
     * Built once and reused. Its positive button runs continueAfterAirplane, and back or outside
     * touches cannot cancel it.
     */
    public void showAirplaneDialog() {
        Log.d(LOGTAG, "showAirplaneModeDialog()-->");
        if (airplaneDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.airplane_mode_on_messg)
                    .setTitle(R.string.airplane_mode_on)
                    .setPositiveButton(R.string.sure,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    continueAfterAirplane();
                                }
                            });
            airplaneDialog = builder.create();
            airplaneDialog.setCanceledOnTouchOutside(false);
            airplaneDialog.setCancelable(false);
            // Back, on key release, releases the service. Returning false leaves the key
            // unconsumed, and because the dialog is not cancelable it stays open.
            airplaneDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                public boolean onKey(DialogInterface dialog, int keyCode,
                                     KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK
                            && event.getAction() == KeyEvent.ACTION_UP) {
                        Log.d(LOGTAG, "click back key, need to exit fm");
                        cancelAirplane();
                    }
                    return false;
                }
            });
        } else {
            if (airplaneDialog.isShowing()) {
                airplaneDialog.dismiss();
            }
        }
        airplaneDialog.show();
    }

    /**
     * Besides closing the dialog, it always refreshes the controls in the off state, which also
     * checks the antenna again.
     */
    private void dismissAirplaneDialog() {
        Log.d(LOGTAG, "dismissAirplaneModeDialog");
        if (airplaneDialog != null && airplaneDialog.isShowing()) {
            airplaneDialog.dismiss();
            airplaneDialog = null;
        }
        refreshRadioUi(false);
    }

    public void cancelSearch() {
        logDebug("cancel Search");
        if (radioService != null) {
            radioService.stopScan();
        }
    }

    /**
     * The station list returns its choice in ACTIVITY_RESULT, defaulting to currentStation. If the
     * service is not bound yet, resetStation tries once more after 100 ms.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Activity.RESULT_OK == resultCode
                && RESULT_STATION_LIST == requestCode) {
            int station = data.getIntExtra("ACTIVITY_RESULT", currentStation);
            currentStation = station;
            logDebug("onActivityForReult:" + station);
            if (radioService == null) {
                Log.d(LOGTAG, "onActivityResult, mService is null");
                delayHandler.postDelayed(new Runnable(){
                    @Override
                    public void run() {
                        resetStation(station);
                    }
                },100);
                return;
            }
            // The radio is powered on first if it is off. tuneTo then tunes only if the radio
            // already reports on.
            if (!isFmOn()) {
                logDebug("onActivityResult(), if FM is off ,open it first");
                enableRadio();
            }
            tuneTo(FmUtils.stationToFrequency(station));
            setStationUi(station);
            showStationName(station);
        }
    }

    /**
     * Retry of onActivityResult's tuning. It gives up if the service is still missing.
     */
    private void resetStation(int station) {
        Log.d(LOGTAG, "<resetStation>, station: " + station);
        if (radioService == null) {
            Log.d(LOGTAG, "<resetStation>, mService is null");
            return;
        }
        if (!isFmOn()) {
            logDebug("<resetStation>, if FM is off ,open it first");
            enableRadio();
        }
        tuneTo(FmUtils.stationToFrequency(station));
        setStationUi(station);
        showStationName(station);
    }

    /**
     * Built once, with a separate message on the platform that uses R.layout.main. It is shown
     * only while the activity is not finishing.
     */
    public void showNoAntennaDialog() {
        Log.d(LOGTAG, "showNoAntennaDialog()-->");
        if (noAntennaDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final String defaultNoAntennaMsg = getString(R.string.dlg_noantenna_text);
            final String noAntennaMsg = FmUtils.isQmobilePlatform(appContext)
                    ? getString(R.string.dlg_noantenna_text_pk) : defaultNoAntennaMsg;
            builder.setMessage(noAntennaMsg)
                    .setTitle(R.string.dlg_noantenna_title)
                    .setPositiveButton(R.string.sure,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    continueAfterNoAntenna();
                                }
                            });
            noAntennaDialog = builder.create();
            noAntennaDialog.setCanceledOnTouchOutside(false);
            noAntennaDialog.setCancelable(false);
            noAntennaDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                public boolean onKey(DialogInterface dialog, int keyCode,
                                     KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK
                            && event.getAction() == KeyEvent.ACTION_UP) {
                        Log.d(LOGTAG, "click back key, need to exit fm");
                        cancelNoAntenna();
                    }
                    return false;
                }
            });
        }
        if (!isFinishing()) {
            noAntennaDialog.show();
        }
    }

    private void dismissNoAntennaDialog() {
        Log.d(LOGTAG, "dismissNoAntennaDialog");
        if (noAntennaDialog != null && noAntennaDialog.isShowing()) {
            noAntennaDialog.dismiss();
            noAntennaDialog = null;
        }
    }

    /**
     * Sleep picker. Seek bar progress is in minutes and shows live in time_now. OK converts it to
     * seconds, so 15 becomes 900, and calls setSleepTimer. A toast confirms only choices above
     * zero.
     */
    private void showSleepTimerDialog() {
        View setView = LayoutInflater.from(this).inflate(R.layout.sleep_dialog,
                null);

        final TextView timeNow = (TextView) setView
                .findViewById(R.id.time_now);
        timeNow.setText("0");
        final SeekBar bar = (SeekBar) setView.findViewById(R.id.sleep_seekbar);
        bar.setProgress(0);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();
                timeNow.setText(progress + "");
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                progress = seekBar.getProgress();
                timeNow.setText(progress + "");
            }
        });

        sleepDialog = new AlertDialog.Builder(this,
                AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setTitle(R.string.fm_timeout)
                .setView(setView)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        int progress = bar.getProgress();
                        logDebug("showSleepDialog, progress: " + progress + "]");
                        if (progress > 0) {
                            Toast.makeText(
                                    getApplicationContext(),
                                    getResources().getQuantityString(
                                            R.plurals.time_sleep_toast,
                                            progress, progress),
                                    Toast.LENGTH_SHORT).show();
                        }
                        long sleepTime = progress * 60;// second
                        setSleepTimer(sleepTime);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                }).create();
        sleepDialog.show();
    }

    /**
     * The deadline is now plus the delay, so 900 s gives elapsedRealtime + 900000 ms.
     * applySleepTimer passes the remaining time to the service.
     */
    private void setSleepTimer(long sleepDelayInSecond) {
        sleepAtPhoneTime = SystemClock.elapsedRealtime() + sleepDelayInSecond
                * 1000;
        Log.d(LOGTAG, "Sleep in seconds: " + sleepDelayInSecond);
        applySleepTimer();
        // Restart countdown so it always reflects the newly-set sleep time.
        if (FmUtils.isCountdownShown()) {
            startSleepCountdown();
        }
    }

    /**
     * Schedules the service's STOP_SLEEP stop only when it has no sleep alarm yet and the deadline
     * is still ahead. A zero-minute choice sets the deadline to the current time, so nothing is
     * scheduled.
     */
    private void applySleepTimer() {
        if (radioService != null && !radioService.isSleepAlarmSet()) {
            long currentElapsedTime = SystemClock.elapsedRealtime();
            if (currentElapsedTime < sleepAtPhoneTime) {
                long sleepDelay = sleepAtPhoneTime - currentElapsedTime;
                radioService.delayedStop(sleepDelay, FmRadioService.STOP_SLEEP);
            }
        }
    }

    /**
     * Clears the static deadline and the service's STOP_SLEEP delay.
     */
    private void cancelSleepTimer() {
        logDebug("endSleepTimer, ");
        sleepAtPhoneTime = 0;
        if (radioService != null) {
            radioService.cancelDelayedStop(FmRadioService.STOP_SLEEP);
        }
    }

    /**
     * The duration is in seconds; 3600 from MSGID_START_RECORD is one hour after now.
     */
    private void startRecordTimer(long duration) {
        recordStopTime = SystemClock.elapsedRealtime() + (duration * 1000);
        Log.d(LOGTAG, "Stop Recording in mins : " + duration);
        startRecordThread();
    }

    /**
     * Keeps the thread object unless it has finished. It starts the thread only if it is new and
     * the radio is on, so a running thread is left alone. Before starting, the service gets a
     * STOP_RECORD delay for the time left until recordStopTime, for example 1000000 ms of a
     * 3600000 ms limit.
     */
    private void startRecordThread() {
        if (recordThread == null) {
            recordThread = new Thread(null, recordUpdateRunnable,
                    "RecordUpdateThread");
        }
        Log.d(LOGTAG, "Thread State: " + recordThread.getState());
        if (recordThread.getState() == Thread.State.TERMINATED) {
            recordThread = new Thread(null, recordUpdateRunnable,
                    "RecordUpdateThread");
        }
        if (recordThread.getState() == Thread.State.NEW) {
            if (isFmOn()) {
                if (radioService != null) {
                    long currentElapsedTime = SystemClock.elapsedRealtime();
                    if (currentElapsedTime < recordStopTime) {
                        long recordStopDelay = recordStopTime
                                - currentElapsedTime;
                        radioService.delayedStop(recordStopDelay,
                                FmRadioService.STOP_RECORD);
                    }
                }
                recordThread.start();
            }
        }
    }

    /**
     * Active only when the service has a sleep alarm and the static deadline is set; either one
     * alone is not enough.
     */
    private boolean isSleepTimerActive() {
        logDebug("isSleepTimerActive, mSleepAtPhoneTime: " + sleepAtPhoneTime
                + "]");
        boolean isSleepActive = false;
        if (radioService != null) {
            if (radioService.isSleepAlarmSet() && sleepAtPhoneTime > 0) {
                isSleepActive = true;
                Log.d(LOGTAG, "Sleeptimer is active");
            }
        }
        return isSleepActive;
    }

    /**
     * Clears sleepAtPhoneTime once its deadline has passed while the timer still counts as active.
     */
    private void checkSleepTimer() {
        if (isSleepTimerActive()) {
            long currentElapsedTime = SystemClock.elapsedRealtime();
            if (sleepAtPhoneTime >= currentElapsedTime) {
                long duration = (sleepAtPhoneTime - currentElapsedTime) / 1000;
                String durationInHHMMSS = formatDuration(duration);
            } else {
                sleepAtPhoneTime = 0;
            }
        }
    }

    /**
     * Formats a count of seconds with the localized durationformat pattern through the shared
     * static formatter.
     */
    private String formatDuration(long timeRemaining) {
        String durationformat = getString(R.string.durationformat);

        // Reset the StringBuilder.
        timeBuilder.setLength(0);

        // Each 'Object' in this array matches one of the placeholders in the
        // durationformat string.
        // With 3725 s: hours 1, total minutes 62, minutes-of-hour 2, total seconds 3725 and
        // seconds-of-minute 5. The format string picks whichever it needs.
        formatArgs[0] = timeRemaining / 3600; // Hours
        formatArgs[1] = timeRemaining / 60; // Minutes
        formatArgs[2] = timeRemaining / 60 % 60;
        formatArgs[3] = timeRemaining;
        formatArgs[4] = timeRemaining % 60;

        return timeFormatter.format(durationformat, formatArgs).toString();
    }

    private static void logDebug(String message) {
        Log.d(LOGTAG, message);
    }

    /**
     * Each request code replays the action that asked for it: RECORD_PERMISSION powers on again,
     * RECORD_AUDIO repeats the record click, and READ_WRITE_STORAGE repeats the playback click. A
     * denial shows a toast only when a denied permission returns false from
     * shouldShowRequestPermissionRationale. Empty result arrays are only logged.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        if (permissions.length > 0 && grantResults.length > 0) {

            if (requestCode == RECORD_PERMISSION) {
                boolean isAudioGranted = true;
                boolean shouldShowRationale = true;
                // Every listed permission has to be granted, and a single denial fails the whole
                // group.
                for (int i = 0; i < permissions.length; i++) {

                    boolean isCurrentGranted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                    isAudioGranted = isAudioGranted && isCurrentGranted;

                    if (!isCurrentGranted) {
                        shouldShowRationale = shouldShowRationale
                                && shouldShowRequestPermissionRationale(permissions[i]);
                    }
                }
                Log.i(LOGTAG, "<onRequestPermissionsResult> Power on fm granted"
                        + isAudioGranted);
                if (isAudioGranted) {
                    if (radioService != null) {
                        radioService.setRecordingPermissible(true);
                    }
                    enableRadio();
                } else if (!shouldShowRationale) {
                    showToast(getString(R.string.denied_required_permission));
                }

            } else if (requestCode == RECORD_AUDIO) {
                boolean isAudioGranted = true;
                boolean shouldShowRationale = true;
                for (int i = 0; i < permissions.length; i++) {
                    boolean isCurrentGranted = (grantResults[i] == PackageManager.PERMISSION_GRANTED);
                    isAudioGranted = isAudioGranted && isCurrentGranted;
                    if (!isCurrentGranted) {
                        shouldShowRationale = shouldShowRationale
                                && shouldShowRequestPermissionRationale(permissions[i]);
                    }
                }

                Log.i(LOGTAG, "<onRequestPermissionsResult> Record audio granted"
                        + isAudioGranted);

                if (isAudioGranted) {
                    recordClickListener.onClick(recordButton);
                } else {
                    if (!shouldShowRationale) {
                        showToast(getString(R.string.denied_required_permission));
                    }
                    // A denied record attempt gives the record button back the listener that
                    // recordClickListener removed.
                    recordButton.setClickable(true);
                    recordButton.setOnClickListener(recordClickListener);
                }

            } else if (requestCode == READ_WRITE_STORAGE) {
                boolean isStorageGranted = true;
                boolean shouldShowRationale = true;
                for (int i = 0; i < permissions.length; i++) {

                    boolean isCurrentGranted = (grantResults[i] == PackageManager.PERMISSION_GRANTED);
                    isStorageGranted = isStorageGranted && isCurrentGranted;
                    if (!isCurrentGranted) {
                        shouldShowRationale = shouldShowRationale
                                && shouldShowRequestPermissionRationale(permissions[i]);
                    }
                }
                Log.i(LOGTAG, "<onRequestPermissionsResult> Read/Write permission granted"
                        + isStorageGranted);

                if (isStorageGranted) {
                    playbackClickListener.onClick(playbackButton);
                } else {
                    if (!shouldShowRationale) {
                        showToast(getString(R.string.denied_required_permission));
                    }
                }
            }
        } else {
            Log.d(LOGTAG, "permission length not sufficient");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(LOGTAG, "mcc/mnc changed");
    }

    private void showToast(CharSequence text) {
        // The toast is created once with the application context; after that only its text
        // changes.
        if (toast == null) {
            toast = Toast.makeText(appContext, text, Toast.LENGTH_SHORT);
        }
        toast.setText(text);
        toast.show();
    }


    /**
     * Writes into the same station_name view that showStationName fills, so whichever update
     * arrives last is shown. The text is also kept in rdsText.
     */
    private void showRdsText(String rdsString) {
        Log.v(LOGTAG, "FmRadioActivity.showRds: RDS= " + rdsString);
        final TextView stationName = (TextView) findViewById(R.id.station_name);
        stationName.setSelected(true);
        stationName.setText(rdsString);
        stationName.setContentDescription(rdsString);
        rdsText = rdsString;
    }

    private boolean hasSpaceForRecording() {
        return FmUtils.hasEnoughSpace(FmUtils.getStoragePath());
    }

    /**
     * Has no fields; savedState is only compared with null.
     */
    private static class SavedState {

    }

}
