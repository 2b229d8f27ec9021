/*
 * Smoke test that every activity can be created and every layout inflated. The main screen and
 * TestService are started first, so screens that rely on them can come up. Each screen gets a
 * currenturl extra so the player has a path. Every R.layout field is read by reflection and
 * inflated, and its name labels any failure.
 */
package com.bravimex.fmradio;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.bravimex.fmradio.soundPlay.RecordPlayActivity;
import com.bravimex.fmradio.test.TestActivity;
import com.bravimex.fmradio.test.TestService;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;

public class ScreensTest extends RadioTestBase {

    @Test
    public void everyScreenAndLayoutOpens() throws Exception {
        launch();
        provideService(TestService.class);
        Class<?>[] screens = { FMStationListActivity.class, FMRecordActivity.class,
                RecordPlayActivity.class, TestActivity.class };
        for (Class<?> screen : screens) {
            Intent intent = new Intent(app, screen).putExtra("currenturl", "/none.wav");
            assertNotNull(Robolectric.buildActivity(screen.asSubclass(Activity.class), intent)
                    .setup().get().getWindow().getDecorView());
        }
        LayoutInflater inflater = LayoutInflater.from(activity);
        for (Field layout : R.layout.class.getFields()) {
            assertNotNull(layout.getName(),
                    inflater.inflate(layout.getInt(null), new FrameLayout(activity), true));
        }
    }
}
