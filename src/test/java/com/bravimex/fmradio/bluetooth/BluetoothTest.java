/*
 * Checks how A2DP connection state reaches the radio. It covers the profile manager's reading of
 * connection broadcasts, the main screen's speaker button following that state, and the settings'
 * playlist built from stored stations. a2dp builds the broadcasts and leaves the state extra out
 * when given null, so the manager's default can be tested. Private fields are read through field.
 */
package com.bravimex.fmradio.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.view.View;

import com.bravimex.fmradio.R;
import com.bravimex.fmradio.RadioTestBase;
import com.bravimex.fmradio.StationDb;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.List;

public class BluetoothTest extends RadioTestBase {

    /**
     * A null state gives an intent with no EXTRA_STATE at all.
     */
    private static Intent a2dp(Integer state) {
        Intent intent = new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        return state == null ? intent : intent.putExtra(BluetoothProfile.EXTRA_STATE, state);
    }

    @Test
    public void a2dpBroadcastsAreReadWithTheirStateAndItsDefault() {
        BluetoothProfileManager manager = new BluetoothProfileManager(app);
        assertTrue(manager.isA2dpConnectionAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED));
        assertFalse(manager.isA2dpConnectionAction(
                BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED));
        assertTrue(manager.isA2dpConnected(a2dp(BluetoothProfile.STATE_CONNECTED)));
        // A connecting state does not yet count as connected.
        assertFalse(manager.isA2dpConnected(a2dp(BluetoothProfile.STATE_CONNECTING)));
        assertFalse(manager.isA2dpDisconnected(a2dp(BluetoothProfile.STATE_CONNECTED)));
        assertTrue(manager.isA2dpDisconnected(a2dp(BluetoothProfile.STATE_DISCONNECTED)));
        // Without the extra, the intent counts as neither connected nor disconnected.
        assertFalse(manager.isA2dpConnected(a2dp(null)));
        assertFalse(manager.isA2dpDisconnected(a2dp(null)));
    }

    @Test
    public void a2dpConnectedAtStartOrLaterDisablesTheSpeakerButtonUntilItDisconnects() {
        // Setting the adapter's profile state before launch checks that a connection already
        // present at start is noticed, not only later broadcasts.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileConnectionState(
                BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED);
        launch();
        View speaker = activity.findViewById(R.id.button_ear_loud);
        assertFalse(speaker.isEnabled());

        app.sendBroadcast(a2dp(BluetoothProfile.STATE_DISCONNECTED));
        waitFor(() -> speaker.isEnabled());
        assertTrue(speaker.isEnabled());

        app.sendBroadcast(a2dp(BluetoothProfile.STATE_CONNECTED));
        waitFor(() -> !speaker.isEnabled());
        assertFalse(speaker.isEnabled());
        // The service keeps the state the last broadcast reported.
        assertTrue(service.isA2dpConnected());
    }

    @Test
    public void playlistHoldsTheStoredStationsByFrequency() throws Exception {
        StationDb.insertStation(app, 1035, "NEWS");
        StationDb.insertStation(app, 881, "ROCK FM");
        FmSettings settings = new FmSettings(app);
        settings.init();
        // playlist and its items are private, so they are read by reflection after init fills
        // them.
        Object playlist = field(settings, "playlist");
        @SuppressWarnings("unchecked")
        List<StationInfo> items = (List<StationInfo>) field(playlist, "items");
        assertEquals(2, items.size());
        // 881 was inserted after 1035 but comes first, so the items are ordered by frequency.
        assertEquals(881, items.get(0).frequency);
        assertEquals("ROCK FM", items.get(0).name);
        assertEquals(1035, items.get(1).frequency);
        assertEquals("NEWS", items.get(1).name);
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's own runtime class, so a field declared in a
        // superclass would not be found.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
