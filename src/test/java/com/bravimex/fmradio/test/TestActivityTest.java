package com.bravimex.fmradio.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bravimex.fmradio.R;
import com.bravimex.fmradio.RadioTestBase;
import com.bravimex.fmradio.proxy.ProxyCompatible;
import com.bravimex.fmradio.proxy.ProxyConfig;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;

public class TestActivityTest extends RadioTestBase {

    @Test
    public void openTunes1035CloseAndExitPowerDownSpeakerToggles() throws Exception {
        TestService service = provideService(TestService.class);
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        ProxyCompatible chip = new ProxyCompatible(app, ProxyConfig.PLATFORM_MTK);
        Field speaker = TestService.class.getDeclaredField("speakerPhoneOn");
        speaker.setAccessible(true);
        activity.findViewById(R.id.btn_open).performClick();
        assertEquals(-45, chip.readRssi());
        assertEquals("NEWS", new String(chip.getPs()));

        activity.findViewById(R.id.btn_speaker).performClick();
        assertTrue(speaker.getBoolean(service));
        activity.findViewById(R.id.btn_speaker).performClick();
        assertFalse(speaker.getBoolean(service));

        activity.findViewById(R.id.btn_close).performClick();
        assertEquals(-105, chip.readRssi());
        assertTrue(chip.powerUp(95.0f));

        activity.findViewById(R.id.btn_speaker).performClick();
        activity.findViewById(R.id.btn_exit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertFalse(speaker.getBoolean(service));
        assertEquals(-105, chip.readRssi());
        assertFalse(chip.powerUp(95.0f));
    }
}
