/*
 * Checks how the device configuration file changes the radio's defaults and its main screen. Each
 * test writes a file through writeConfig, which also clears the cached configuration. It then
 * either queries FmUtils directly or launches the main screen and reads its views. The helpers
 * read view visibility and open the popup menu to see whether the manual input entry is offered.
 */
package com.bravimex.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bravimex.fmradio.FmMainActivity;
import com.bravimex.fmradio.FmRadioService;
import com.bravimex.fmradio.FmUtils;
import com.bravimex.fmradio.R;
import com.bravimex.fmradio.RadioTestBase;
import com.bravimex.fmradio.example.Host;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSystemProperties;

public class ConfigTest extends RadioTestBase {
    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private boolean manualInputOffered() {
        // Opening the popup menu posts work to the main looper, so the looper is idled before the
        // latest popup is read.
        activity.findViewById(R.id.btn_menu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Items are matched by their displayed title rather than by id, so the entry is found
            // wherever it sits in the menu.
            if (activity.getString(R.string.fm_manual_input).equals(item.getTitle().toString())) {
                return item.isVisible();
            }
        }
        // A menu without the entry fails the test rather than counting as not offered.
        throw new AssertionError("no manual input item");
    }

    @Test
    public void defaultStationComesFromTheFlagThenTheBrand() throws Exception {
        // With no file the default is 999, shown as 99.9. A brand gives 880, and the flag wins
        // over the brand and gives 875.
        assertEquals(999, FmUtils.getDefaultStation(app));
        writeConfig("walton");
        assertEquals(880, FmUtils.getDefaultStation(app));
        writeConfig("walton", "use_mmx_ru_default_station", "true");
        assertEquals(875, FmUtils.getDefaultStation(app));
    }

    @Test
    public void theWideBandTakesStationsIn10KhzUnitsWith50KhzSteps() throws Exception {
        writeConfig("", "band_76000_108000", "true");
        // The wide band and 50 kHz steps must both be set before the first conversion. 75.9 lies
        // just below the 76.0 lower edge and must be rejected.
        ShadowSystemProperties.override("ro.mtk_fm_50khz_support", "true");
        assertTrue(FmUtils.isValidStation(FmUtils.frequencyToStation(76.0f)));
        assertTrue(FmUtils.isValidStation(FmUtils.frequencyToStation(108.0f)));
        assertFalse(FmUtils.isValidStation(FmUtils.frequencyToStation(75.9f)));
    }

    @Test
    public void withoutConfigTheMainScreenRunsOnTheDefaults() {
        launch();
        assertEquals("99.9", ((TextView) activity.findViewById(R.id.station_value)).getText());
        // The bar spans the default band in 0.1 MHz steps, so 87.5 to 108.0 gives 1080 - 875 =
        // 205.
        assertEquals(205, ((SeekBar) activity.findViewById(R.id.progressbar)).getMax());
        assertEquals(View.VISIBLE, visibility(R.id.btn_record));
        assertEquals(View.VISIBLE, visibility(R.id.point_view));
        assertFalse(manualInputOffered());
    }

    @Test
    public void brandAndFlagsChangeTheMainScreen() throws Exception {
        writeConfig("walton", "band_76000_108000", "true", "fm_record_func_config", "false",
                "fm_manual_input_func", "true");
        launch();
        assertEquals("88.0", ((TextView) activity.findViewById(R.id.station_value)).getText());
        SeekBar bar = activity.findViewById(R.id.progressbar);
        // The wide band 76.0 to 108.0 gives 1080 - 760 = 320 steps, and the brand's default 88.0
        // sits at progress 120.
        assertEquals(320, bar.getMax());
        assertEquals(880 - 760, bar.getProgress());
        assertEquals(View.GONE, visibility(R.id.btn_record));
        assertTrue(manualInputOffered());
    }

    @Test
    public void qmobileShowsTheNoHeadsetViewWhileUnplugged() throws Exception {
        writeConfig("Qmobile");
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(false);
        // launch() is not used here because it waits for the radio to power on, which cannot
        // happen without a headset. The service and the screen are started directly instead.
        service = provideService(FmRadioService.class);
        activity = Host.launch(FmMainActivity.class).get();
        assertEquals(View.VISIBLE, visibility(R.id.no_headset));
        assertEquals(View.GONE, visibility(R.id.main_view));
        assertEquals(View.GONE, visibility(R.id.point_view));
    }
}
