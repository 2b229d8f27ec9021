/*
 * Turns the band limits in kHz into FmConfig objects and logs them; an instance keeps only its
 * context.
 */
package com.bravimex.fmradio.test;

import android.content.Context;
import android.util.Log;

import com.bravimex.fmradio.FmUtils;

import qcom.fmradio.FmConfig;

/**
 * Radio side of the engineering test screen. Its static getFmConfig gives the band configuration
 * that TestService, and the radio service, hand to the chip proxy before powering up.
 */
public class RadioController {
    /**
     * 87500 kHz is 87.5 MHz; at 100 kHz spacing the band up to 108000 has (108000 - 87500) / 100 +
     * 1 = 206 channel positions.
     */
    private static final int LOWER_LIMIT = 87500;
    /**
     * The wide band from 76000 spans (108000 - 76000) / 100 + 1 = 321 positions.
     */
    private static final int LOWER_LIMIT_WIDE_BAND = 76000;
    private static final int UPPER_LIMIT = 108000;
    private static final int CHANNEL_SPACING = 100;

    private final Context context;

    public RadioController(Context context) {
        this.context = context;
    }

    /**
     * Called from TestActivity.onStart; it prepares the band configuration of the test screen and
     * logs it. The radio itself is powered through TestService.
     */
    public void start() {
        // The config is built only for this log line and then dropped.
        FmConfig config = getFmConfig();
        log("start, band " + config.getLowerLimit() + ".." + config.getUpperLimit() + " kHz, step "
                + config.getChannelSpacing() + " kHz");
    }

    /**
     * A new config for the app's band, all in kHz: 76000 (wide band) or 87500 up to 108000, 100
     * kHz spacing. Never null.
     */
    public static FmConfig getFmConfig() {
        // Every call returns a new object, so a caller that changes its copy does not affect any
        // other caller.
        FmConfig config = new FmConfig();
        config.setLowerLimit(FmUtils.is76000To108000Band() ? LOWER_LIMIT_WIDE_BAND : LOWER_LIMIT);
        config.setUpperLimit(UPPER_LIMIT);
        config.setChannelSpacing(CHANNEL_SPACING);
        return config;
    }

    private static void log(String s) {
        Log.d("FM.Test.Controller", s);
    }
}
