package com.bravimex.fmradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bravimex.fmradio.example.Host;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

public class FmMainActivityTest extends RadioTestBase {
    private FmRadioService service;
    private FmMainActivity activity;

    private void launch() {
        service = Host.provideService(FmRadioService.class);
        activity = Host.launch(FmMainActivity.class).get();
        waitFor(() -> service.isPowerOn());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    @Test
    public void playStopButtonTurnsTheRadioOffAndOn() {
        launch();
        assertTrue(service.isPowerOn());
        assertEquals("99.9", text(R.id.station_value));

        click(R.id.button_play_stop);
        waitFor(() -> !service.isPowerOn());
        assertFalse(service.isPowerOn());
        assertFalse(activity.findViewById(R.id.button_nextstation).isEnabled());

        click(R.id.button_play_stop);
        waitFor(() -> service.isPowerOn());
        assertTrue(activity.findViewById(R.id.button_nextstation).isEnabled());
    }
}
