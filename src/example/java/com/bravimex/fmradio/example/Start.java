/*
 * Runs as a plain program: main executes the one test through JUnit, prints any failure traces and
 * exits 0 on success, 1 otherwise. The test prepares the host as an MTK phone and creates
 * FmRadioService before launching FmMainActivity, so the activity's bind finds it. It then waits
 * for a station name, renders the screen and prints the frequency, the station name and each
 * button's enabled state.
 */
package com.bravimex.fmradio.example;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.bravimex.fmradio.FmMainActivity;
import com.bravimex.fmradio.FmRadioService;
import com.bravimex.fmradio.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as the launcher does, on an MTK phone with a headset plugged in, then writes the
 * main screen to target/main-screen.png and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Host.prepare("mt6765");
        Host.provideService(FmRadioService.class);
        FmMainActivity activity = Host.launch(FmMainActivity.class).get();
        // Returns after 5 s even if no name appeared; the test then goes on with an empty name
        // rather than failing.
        Host.waitFor(() -> text(activity, R.id.station_name).length() > 0, 5000);

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888);
        // Real pixels are drawn only because the class runs in NATIVE graphics mode; the xhdpi
        // qualifier gives 2 pixels per dp.
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory; if target does not exist,
        // FileOutputStream throws and the test fails.
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("Frequency:    " + text(activity, R.id.station_value) + " MHz");
        System.out.println("Station name: " + text(activity, R.id.station_name));
        int[] buttons = { R.id.button_prevstation, R.id.button_play_stop, R.id.button_nextstation,
                R.id.btn_record, R.id.btn_playback, R.id.btn_favourite, R.id.button_ear_loud,
                R.id.btn_menu };
        for (int id : buttons) {
            View button = activity.findViewById(id);
            // %-13s pads the entry name plus colon to 13 columns: "btn_menu:" is 9 characters plus
            // 4 spaces, and "button_play_stop:" is longer and is not cut.
            System.out.println(String.format("%-13s %s", activity.getResources()
                    .getResourceEntryName(id) + ":", button.isEnabled() ? "enabled" : "disabled"));
        }
        System.out.println("Screen:       " + png.getAbsolutePath());
    }

    private static String text(FmMainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
