/*
 * Drives the main screen end to end through its buttons, popup menu, dialogs, broadcasts and
 * media-button receiver. Each test then checks the radio service's state, the displayed station or
 * the stored data. Clicks and dialogs run on the main looper, which the helpers idle explicitly.
 * Tuning, seeking and power changes finish on worker threads, so most checks first poll through
 * waitFor. Some tests set private timing state or read where markers were drawn by reflection.
 */
package com.bravimex.fmradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bravimex.fmradio.example.Host;
import com.bravimex.fmradio.receiver.FMMediaButtonIntentReceiver;
import com.bravimex.fmradio.widget.PointView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class FmMainActivityTest extends RadioTestBase {
    /**
     * These are ids of popup menu items. They are used both to find an item in the latest popup
     * and to pass that item to onMenuItemClick.
     */
    private static final int MENU_SEARCH = 3;
    private static final int SLEEP_TIMER = 7;
    private static final int MENU_SLEEP_CANCEL = 8;
    private static final int MENU_EXIT = 14;
    private static final int MENU_FREQUENCY_INPUT = 15;

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling for 600 ms of looper time, not just draining the queue, also runs work the click
        // posted with a delay of up to that long.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the menu item's dialog, types the entry into the view and presses OK. */
    private AlertDialog enter(MenuItem item, int viewId, String entry) {
        activity.onMenuItemClick(item);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View view = dialog.findViewById(viewId);
        // A seek bar dialog takes the entry as a progress number, so a non-numeric entry there
        // throws NumberFormatException. Any other view must be an EditText.
        if (view instanceof SeekBar) {
            ((SeekBar) view).setProgress(Integer.parseInt(entry));
        } else {
            ((EditText) view).setText(entry);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The dialog is returned so the caller can check whether OK closed it or whether it stayed
        // open after a refused entry.
        return dialog;
    }

    private MenuItem menuItem(int id) {
        // Each call opens a fresh popup, so the returned item has the visibility the menu gives it
        // at that moment.
        click(R.id.btn_menu);
        return ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(id);
    }

    private void waitForStation(String value) {
        // Also waiting for seeking to end stops a station passed over mid-seek from ending the
        // wait. If the wait timed out, the assert reports the value shown.
        waitFor(() -> value.equals(text(R.id.station_value)) && !service.isSeeking());
        assertEquals(value, text(R.id.station_value));
    }

    @Test
    public void playStopButtonTurnsTheRadioOffAndOn() {
        launch();
        assertTrue(service.isPowerOn());
        assertEquals("99.9", text(R.id.station_value));

        click(R.id.button_play_stop);
        waitFor(() -> !service.isPowerOn());
        assertFalse(service.isPowerOn());
        // While the radio is off the seek buttons are disabled, and they come back with power.
        assertFalse(activity.findViewById(R.id.button_nextstation).isEnabled());

        click(R.id.button_play_stop);
        waitFor(() -> service.isPowerOn());
        assertTrue(activity.findViewById(R.id.button_nextstation).isEnabled());
    }

    @Test
    public void playWaitsForAPendingRestartWithoutHoldingUpTheScreen() throws Exception {
        launch();
        click(R.id.button_play_stop);
        waitFor(() -> !service.isPowerOn());
        // pendingStart is private, so it is set by reflection to make the service behave as if a
        // restart were still pending.
        Field pending = FmRadioService.class.getDeclaredField("pendingStart");
        pending.setAccessible(true);
        pending.set(service, true);
        // The chip comes back from its reset a second later.
        new Thread(() -> {
            try {
                Thread.sleep(1000);
                pending.set(service, false);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();
        // The click must return within 500 ms of wall time even though the flag stays set for a
        // full second. So the screen cannot be blocking on the flag, and the radio is still off
        // right after the click.
        long start = System.currentTimeMillis();
        click(R.id.button_play_stop);
        assertTrue(System.currentTimeMillis() - start < 500);
        assertFalse(service.isPowerOn());
        Host.waitFor(() -> !service.isPendingStart(), 3000);
        // Once the flag clears, a second of looper time lets any start posted with a delay run,
        // and then power comes on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> service.isPowerOn());
        assertTrue(service.isPowerOn());
    }

    @Test
    public void withoutHeadsetTheNoAntennaDialogShowsAndTheRadioStaysOff() {
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(false);
        launch();
        // The missing headset keeps the radio off, so the wait inside launch() cannot succeed and
        // runs to its limit.
        assertFalse(service.isPowerOn());
        assertEquals(app.getString(R.string.dlg_noantenna_text),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void powerUpIsRefusedDuringACall() {
        // The off-hook call state is set before launch, so the very first power-up attempt is
        // refused.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        launch();
        assertFalse(service.isPowerOn());
        assertEquals(app.getString(R.string.can_not_open_fmradio),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void releasingTheFrequencyBarTunesAndShowsTheStationsRds() {
        launch();
        SeekBar bar = activity.findViewById(R.id.progressbar);
        // Progress counts 0.1 MHz steps from 87.5, so 1035 - 875 = 160 selects 103.5. Tuning
        // happens only when the touch ends, so the listener's stop callback is invoked by hand.
        bar.setProgress(1035 - 875);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        // The shown name joins the station's name and its radio text from the station list. Only
        // the name, NEWS, is stored in the service's map under 1035.
        waitFor(() -> text(R.id.station_name).equals("NEWS  Headlines"));
        assertEquals("103.5", text(R.id.station_value));
        assertEquals("NEWS  Headlines", text(R.id.station_name));
        assertEquals("NEWS", service.getStationNameMap().get(1035));
    }

    @Test
    public void manualInputTunesAndRefusesAnEntryOutsideTheBand() throws Exception {
        assertFalse(launchAndFindManualInput().isVisible());
        writeConfig("", "fm_manual_input_func", "true");
        MenuItem item = launchAndFindManualInput();
        assertTrue(item.isVisible());

        // Each of these entries is refused with the same toast and leaves the dialog open: empty
        // text, a lone point, 108.5 just above the band and 86.9 just below its 87.5 lower edge.
        for (String entry : new String[] { "", ".", "108.5", "86.9" }) {
            AlertDialog dialog = enter(item, R.id.manual_station, entry);
            // The entry is the assert message, so a failure names the entry that was accepted.
            assertEquals(entry, app.getString(R.string.fm_manual_input_toast),
                    ShadowToast.getTextOfLatestToast());
            assertTrue(dialog.isShowing());
            // The dialog is dismissed by hand so that the next entry opens a new one.
            dialog.dismiss();
        }
        // A valid entry closes the dialog and tunes, so the dialog is no longer showing.
        assertFalse(enter(item, R.id.manual_station, "95.0").isShowing());
        waitForStation("95.0");
    }

    private MenuItem launchAndFindManualInput() {
        launch();
        return menuItem(MENU_FREQUENCY_INPUT);
    }

    @Test
    public void nextAndPreviousSeekToTheStationsOnAir() {
        launch();
        // From 99.9 the next station up is 103.5. Another step wraps past the top of the band to
        // 88.1, and a step down from there wraps back to 103.5.
        click(R.id.button_nextstation);
        waitForStation("103.5");
        click(R.id.button_nextstation);
        waitForStation("88.1");
        click(R.id.button_prevstation);
        waitForStation("103.5");
        // The menu button is enabled again once seeking has ended.
        assertTrue(activity.findViewById(R.id.btn_menu).isEnabled());
    }

    @Test
    public void searchStoresTheStationsFoundAndToastsTheirCount() {
        launch();
        activity.onMenuItemClick(menuItem(MENU_SEARCH));
        // Right after the menu click, the latest dialog is the search's progress dialog, which
        // closes itself when the search ends.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        waitFor(() -> !progress.isShowing());
        // Three stations are on air, so the toast's count reads 3.
        assertEquals(app.getString(R.string.toast_station_searched) + " 3",
                ShadowToast.getTextOfLatestToast());
        for (int station : new int[] { 881, 950, 1035 }) {
            assertTrue(StationDb.isStationStored(app, station));
        }
        // Found while on the default station, so the screen seeks down to 95.0.
        waitForStation("95.0");
    }

    @Test
    public void cancelStopsTheSearch() {
        launch();
        activity.onMenuItemClick(menuItem(MENU_SEARCH));
        AlertDialog progress = (AlertDialog) ShadowDialog.getLatestDialog();
        // Waiting until seeking starts makes the cancel reach a running search rather than one not
        // yet begun.
        waitFor(() -> service.isSeeking());
        // The progress dialog's positive button is its cancel action.
        progress.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        waitFor(() -> !service.isSeeking());
        // After the cancel, the highest station on air, 1035, is expected not to be stored.
        assertFalse(StationDb.isStationStored(app, 1035));
    }

    @Test
    public void sleepTimerCountsDownAndPowersOffAndClosesAtTheEnd() throws Exception {
        writeConfig("", "fm_show_countdown", "true");
        launch();
        // The sleep dialog's seek bar is set to 2 and confirmed. With fm_show_countdown on, the
        // countdown view appears.
        enter(menuItem(SLEEP_TIMER), R.id.sleep_seekbar, "2");
        assertTrue(service.isSleepAlarmSet());
        assertEquals(View.VISIBLE,
                activity.findViewById(R.id.sleep_countdown).getVisibility());
        // While a timer is set, the menu offers cancel in place of the timer entry. After
        // cancelling, it offers the timer entry again.
        assertTrue(menuItem(MENU_SLEEP_CANCEL).isVisible());

        activity.onMenuItemClick(menuItem(MENU_SLEEP_CANCEL));
        assertFalse(service.isSleepAlarmSet());
        assertTrue(menuItem(SLEEP_TIMER).isVisible());

        enter(menuItem(SLEEP_TIMER), R.id.sleep_seekbar, "1");
        // A setting of 1 must expire within 61 seconds of looper time, powering the radio off and
        // finishing the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertFalse(service.isPowerOn());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void speakerButtonTogglesTheSpeaker() {
        launch();
        click(R.id.button_ear_loud);
        assertTrue(service.isSpeakerOn());
        click(R.id.button_ear_loud);
        assertFalse(service.isSpeakerOn());
    }

    @Test
    public void unpluggingTheHeadsetTurnsTheRadioAndItsButtonsOff() {
        launch();
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(false);
        // The audio manager is switched first, so anything that reads the headset state when the
        // broadcast arrives sees it unplugged. A state of 0 in the plug intent means unplugged.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        waitFor(() -> !service.isPowerOn());
        assertFalse(service.isPowerOn());
        assertFalse(activity.findViewById(R.id.button_nextstation).isEnabled());
    }

    @Test
    public void airplaneModePowersOffAndShowsItsDialog() {
        launch();
        // The intent is sent without a state extra, so the global setting must already hold the
        // new value when the broadcast arrives.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        waitFor(() -> !service.isPowerOn());
        assertFalse(service.isPowerOn());
        assertEquals(app.getString(R.string.airplane_mode_on_messg),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void headsetHookPressTogglesTheRadioAndNoisyAudioStopsIt() throws Exception {
        launch();
        // The receiver is created and called directly, the way the system would deliver a media
        // button.
        FMMediaButtonIntentReceiver receiver = new FMMediaButtonIntentReceiver();
        Intent hook = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        receiver.onReceive(app, hook);
        waitFor(() -> !service.isPowerOn());
        assertFalse(service.isPowerOn());

        receiver.onReceive(app, hook);
        // Looper time is advanced before the wait, so a power-on that the press posted with a
        // delay can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        waitFor(() -> service.isPowerOn());
        assertTrue(service.isPowerOn());

        // An audio-becoming-noisy intent turns the playing radio off.
        receiver.onReceive(app, new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        waitFor(() -> !service.isPowerOn());
        assertFalse(service.isPowerOn());
    }

    @Test
    public void doubleHookPressSeeksToTheNextStation() throws Exception {
        // This flag enables the double-press action checked here.
        writeConfig("", "use_double_click_db_default", "true");
        launch();
        // No earlier press within the 500 ms window.
        Field clicks = FMMediaButtonIntentReceiver.class
                .getDeclaredField("mClickTimes");
        clicks.setAccessible(true);
        // mClickTimes is static, so presses from earlier tests in the same process would otherwise
        // count. A fresh zeroed pair clears them, and a second of looper time passes before the
        // first press.
        clicks.set(null, new long[2]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        FMMediaButtonIntentReceiver receiver = new FMMediaButtonIntentReceiver();
        Intent hook = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        receiver.onReceive(app, hook);
        // Two presses back to back form a double press, which seeks up from 99.9 to 103.5.
        receiver.onReceive(app, hook);
        waitForStation("103.5");
        // The single press's delayed report (800 ms) must not follow the double press.
        Host.waitFor(() -> false, 1000);
        // The wait before this line has a condition that never holds, so it always runs the full
        // second. That gives the first press's delayed work time to run before power is checked.
        assertTrue(service.isPowerOn());
    }

    @Test
    public void exitPowersOffSwitchesTheSpeakerOffAndClosesTheScreen() {
        launch();
        // The speaker is turned on first so the test can see exit switch it off again.
        click(R.id.button_ear_loud);
        assertTrue(service.isSpeakerOn());
        activity.onMenuItemClick(menuItem(MENU_EXIT));
        waitFor(() -> activity.isFinishing());
        assertFalse(service.isPowerOn());
        assertFalse(service.isSpeakerOn());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void heartTogglesTheFavouriteAndItsMarker() {
        launch();
        click(R.id.btn_favourite);
        // The favourite is the station on screen, 999 by default, and its marker joins the point
        // view's set at once.
        assertTrue(StationDb.isFavourite(app, 999));
        assertEquals(app.getString(R.string.toast_channel_added),
                ShadowToast.getTextOfLatestToast());
        PointView points = activity.findViewById(R.id.point_view);
        assertTrue(points.getSituation().contains(999));

        click(R.id.btn_favourite);
        assertFalse(StationDb.isFavourite(app, 999));
        assertFalse(points.getSituation().contains(999));
    }

    @Test
    public void tappingAFavouriteMarkerTunesToIt() throws Exception {
        // A stored favourite at 88.1 is set up before launch so that the screen draws its marker.
        StationDb.insertStation(app, 881, "");
        StationDb.addFavourite(app, 881);
        launch();
        Canvas canvas = new Canvas(
                Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // Drawing the bar and then the point view on a 1 by 1 bitmap records where each marker
        // lands. With one favourite, the last marker is the one for 88.1.
        activity.findViewById(R.id.progressbar).draw(canvas);
        PointView points = activity.findViewById(R.id.point_view);
        points.draw(canvas);
        tapLastMarker(points);
        waitForStation("88.1");
    }

    /** Taps the marker drawn last, where it was drawn. */
    private static void tapLastMarker(PointView points) throws Exception {
        // hotspots is a private list of the marker areas recorded while drawing, so it is read by
        // reflection.
        Field field = points.getClass().getDeclaredField("hotspots");
        field.setAccessible(true);
        List<?> hotspots = (List<?>) field.get(points);
        // The last area belongs to the last marker drawn, and the tap lands at its centre.
        Object hotspot = hotspots.get(hotspots.size() - 1);
        float x = coordinate(hotspot, "left", "right");
        float y = coordinate(hotspot, "top", "bottom");
        // A down and an up at the same point make the tap. Both events use time 0 and no meta
        // state.
        points.dispatchTouchEvent(MotionEvent.obtain(0, 0,
                MotionEvent.ACTION_DOWN, x, y, 0));
        points.dispatchTouchEvent(MotionEvent.obtain(0, 0,
                MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void aMarkerTunesWhereItIsDrawnAfterAResize() throws Exception {
        // A touch before the favourites are set is ignored.
        assertFalse(new PointView(app).dispatchTouchEvent(MotionEvent.obtain(0, 0,
                MotionEvent.ACTION_DOWN, 0, 0, 0)));
        StationDb.insertStation(app, 1035, "");
        StationDb.addFavourite(app, 1035);
        launch();
        Canvas canvas = new Canvas(
                Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        View bar = activity.findViewById(R.id.progressbar);
        PointView points = activity.findViewById(R.id.point_view);
        bar.draw(canvas);
        points.draw(canvas);
        View frame = (View) points.getParent();
        // The frame's width is halved with exact measure specs and a new layout, which moves the
        // markers. Both views are drawn again so the areas are recorded at the new positions
        // before the tap.
        int width = frame.getWidth() / 2;
        frame.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(frame.getHeight(), View.MeasureSpec.EXACTLY));
        frame.layout(frame.getLeft(), frame.getTop(), frame.getLeft() + width, frame.getBottom());
        bar.draw(canvas);
        points.draw(canvas);
        tapLastMarker(points);
        waitForStation("103.5");
    }

    @Test
    public void wideBandLabelsStandOverTheirTicks() throws Exception {
        writeConfig("", "band_76000_108000", "true");
        launch();
        // Tick and label x positions are collected in drawing order from an anonymous canvas that
        // records instead of painting.
        final List<Float> ticks = new ArrayList<Float>();
        final List<Float> labels = new ArrayList<Float>();
        activity.findViewById(R.id.progressbar).draw(new Canvas(
                Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)) {
            // The ticks and the labels each start with a save; x is the shift since then.
            float x;

            @Override
            public int save() {
                x = 0;
                return super.save();
            }

            @Override
            public void translate(float dx, float dy) {
                x += dx;
                super.translate(dx, dy);
            }

            @Override
            public void drawLine(float x1, float y1, float x2, float y2, Paint paint) {
                // Ticks are not painted. Each one records its start x plus the shift since the
                // last save.
                ticks.add(x + x1);
            }

            @Override
            public void drawText(String text, float x1, float y, Paint paint) {
                // Labels likewise record only their shifted x and draw nothing.
                labels.add(x + x1);
            }
        });
        // "108" stands to its tick as "76.0" does to the first.
        assertEquals(ticks.get(0) - labels.get(0),
                ticks.get(ticks.size() - 1) - labels.get(labels.size() - 1), 0.01f);
    }

    private static float coordinate(Object hotspot, String from, String to) throws Exception {
        Field low = hotspot.getClass().getDeclaredField(from);
        Field high = hotspot.getClass().getDeclaredField(to);
        low.setAccessible(true);
        high.setAccessible(true);
        // The centre is the mean of two int edges. For example, left 10 and right 31 give 20.5,
        // kept as a float so odd widths are not rounded.
        return (low.getInt(hotspot) + high.getInt(hotspot)) / 2f;
    }

    @Test
    public void theEleventhFavouriteIsRefused() {
        // Ten favourites, 88.0 to 88.9, fill the list, so adding 999 is refused with the full
        // toast.
        for (int station = 880; station < 890; station++) {
            StationDb.insertStation(app, station, "");
            StationDb.addFavourite(app, station);
        }
        launch();
        click(R.id.btn_favourite);
        assertFalse(StationDb.isFavourite(app, 999));
        assertEquals(app.getString(R.string.toast_favorite_full),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theLastStationSurvivesARestart() {
        launch();
        click(R.id.button_nextstation);
        waitForStation("103.5");
        // The activity is taken through pause, stop and destroy, which must store the station
        // being shown. The wait gives that store time to complete.
        controller.pause().stop().destroy();
        waitFor(() -> StationDb.loadLastStation(app) == 1035);
        // A new main screen is launched with the same service still provided, and it must open on
        // the stored 103.5.
        activity = Host.launch(FmMainActivity.class).get();
        assertEquals("103.5", text(R.id.station_value));
    }
}
