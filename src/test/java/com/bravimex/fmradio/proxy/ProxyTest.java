/*
 * Tests the tuner proxy that hides the chip vendor: choosing the platform from system properties,
 * the MTK device calls, the Qualcomm receiver and its event callbacks, the failures on an unknown
 * platform, and the main screen seeking on Qualcomm. As the asserts show, the simulated band holds
 * stations at 88.1, 95.0 and 103.5 MHz. MTK calls take MHz floats and scan into tenths as shorts,
 * while the Qualcomm receiver reports kHz ints. The Qualcomm path is asynchronous, so events are
 * collected in a copy-on-write list and the test polls for them. Each test releases the device in
 * a finally block.
 */
package com.bravimex.fmradio.proxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.bravimex.fmradio.R;
import com.bravimex.fmradio.RadioTestBase;
import com.bravimex.fmradio.StationDb;
import com.bravimex.fmradio.example.Host;
import com.bravimex.fmradio.test.RadioController;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import qcom.fmradio.FmRxEvCallbacksAdaptor;

public class ProxyTest extends RadioTestBase {

    private static int platform(String hardware, String rilImpl) {
        // Both properties are set on every call, so a value from an earlier call cannot leak into
        // the next.
        ShadowSystemProperties.override("ro.hardware", hardware);
        ShadowSystemProperties.override("gsm.version.ril-impl", rilImpl);
        return ProxyStaticInterface.getPlatformType();
    }

    @Test
    public void platformComesFromRilImplBeforeHardware() {
        // With an empty ril-impl the hardware name decides, and an unrecognised hardware name
        // gives INVALID.
        assertEquals(ProxyConfig.PLATFORM_MTK, platform("mt6765", ""));
        assertEquals(ProxyConfig.PLATFORM_QCOM, platform("qcom", ""));
        assertEquals(ProxyConfig.PLATFORM_INVALID, platform("ranchu", ""));
        // A ril-impl that names a vendor wins over the hardware name, in both directions.
        assertEquals(ProxyConfig.PLATFORM_MTK, platform("qcom", "mtk-ril.so"));
        assertEquals(ProxyConfig.PLATFORM_QCOM, platform("mt6765", "Qualcomm RIL 1.0"));
    }

    @Test
    public void mtkTunerPowersUpTunesSeeksAndScans() {
        ProxyCompatible proxy = new ProxyCompatible(app, ProxyConfig.PLATFORM_MTK);
        assertTrue(proxy.openDevice());
        try {
            assertTrue(proxy.powerUp(95.0f));
            assertEquals(-45, proxy.readRssi());
            assertTrue(proxy.tune(103.5f));
            assertEquals("NEWS", new String(proxy.getPs()));
            // A downward seek from 95.0 finds 88.1, and an upward seek from 88.1 finds 95.0.
            assertEquals(88.1f, proxy.seek(95.0f, false), 0.001f);
            assertEquals(95.0f, proxy.seek(88.1f, true), 0.001f);
            assertArrayEquals(new short[] {881, 950, 1035}, proxy.autoScan());
        } finally {
            proxy.closeDevice();
        }
    }

    @Test
    public void qcomReceiverTunesSeeksAndListsStationsThroughItsEvents() {
        final List<String> events = new CopyOnWriteArrayList<String>();
        ProxyCompatible proxy = new ProxyCompatible(app, ProxyConfig.PLATFORM_QCOM);
        // initCompatible receives the callbacks, and the test overrides only the four events it
        // records.
        proxy.initCompatible(null, new FmRxEvCallbacksAdaptor() {
            @Override
            public void FmRxEvEnableReceiver() {
                events.add("enabled");
            }

            @Override
            public void FmRxEvRadioTuneStatus(int frequency) {
                events.add("tuned " + frequency);
            }

            @Override
            public void FmRxEvSearchComplete(int frequency) {
                events.add("seek " + frequency);
            }

            @Override
            public void FmRxEvSearchListComplete() {
                events.add("list");
            }
        });
        proxy.setFmConfig(RadioController.getFmConfig());
        assertTrue(proxy.enable());
        try {
            // Tuning to 88.1 raises a tune event of 88100.
            assertTrue(proxy.setStation(88.1f));
            assertTrue(proxy.searchStations(ProxyCompatible.FM_RX_SRCH_MODE_SEEK,
                    ProxyCompatible.FM_RX_DWELL_PERIOD_1S, ProxyCompatible.FM_RX_SEARCHDIR_UP));
            // The upward seek raises a tune event for 95000 before its search-complete event.
            waitFor(() -> events.contains("seek 95000"));
            // The seek's thread may outlive its event for a moment; until it ends, a new search
            // is refused.
            waitFor(() -> proxy.searchStationList(ProxyCompatible.FM_RX_SRCHLIST_MODE_STRONG,
                    ProxyCompatible.FM_RX_SEARCHDIR_UP,
                    ProxyCompatible.FM_RX_SRCHLIST_MAX_STATIONS, 0));
            waitFor(() -> events.contains("list"));
            // The order is part of the test: the enable event comes first, every tune comes before
            // the seek completes, and the list comes last.
            assertEquals(List.of("enabled", "tuned 88100", "tuned 95000", "seek 95000", "list"),
                    events);
            assertArrayEquals(new int[] {88100, 95000, 103500}, proxy.getStationList());
        } finally {
            proxy.disable();
        }
    }

    @Test
    public void unknownPlatformFailsEveryChipCall() {
        ProxyCompatible proxy = new ProxyCompatible(app, ProxyConfig.PLATFORM_INVALID);
        // Null callbacks are accepted here, and every later call fails.
        proxy.initCompatible(null, null);
        proxy.setFmConfig(RadioController.getFmConfig());
        assertFalse(proxy.openDevice());
        assertFalse(proxy.powerUp(95.0f));
        assertFalse(proxy.enable());
        assertFalse(proxy.setStation(95.0f));
        // A failed seek returns -1 rather than a frequency.
        assertEquals(-1f, proxy.seek(95.0f, true), 0f);
        // The station list comes back as a single zero, not as an empty array.
        assertArrayEquals(new int[1], proxy.getStationList());
        assertNull(proxy.getPSInfo());
    }

    @Test
    public void mainScreenOnQualcommSeeksThroughTheReceiverEvents() {
        // The last station is saved before launch, so the screen starts on 88.1.
        StationDb.saveLastStation(app, 881);
        Host.prepare("qcom");
        launch();
        TextView station = activity.findViewById(R.id.station_value);
        assertEquals("88.1", station.getText().toString());

        // Next seeks up to the following station, and previous seeks back down.
        activity.findViewById(R.id.button_nextstation).performClick();
        waitFor(() -> "95.0".equals(station.getText().toString()));
        assertEquals("95.0", station.getText().toString());

        activity.findViewById(R.id.button_prevstation).performClick();
        waitFor(() -> "88.1".equals(station.getText().toString()));
        assertEquals("88.1", station.getText().toString());
    }
}
