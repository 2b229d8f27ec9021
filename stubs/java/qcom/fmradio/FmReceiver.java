/* A stand-in for Qualcomm's FM library, not the real thing: its FM receiver. */
package qcom.fmradio;

import android.content.Context;

/**
 * Drives the simulated tuner (stubs/native/tuner.c) through private natives in
 * libqcomfm_jni_1_0, which the caller loads (ProxyQcom does). The stations on air come from the
 * system property "fm.stations", read on enable (format in stubs/native/tuner.h). Frequencies are
 * in kHz.
 *
 * Threads: enable, disable, reset and setStation fire their events on the calling thread before
 * they return. searchStations and searchStationList return at once and fire their events on a
 * background thread; one search runs at a time, and starting another meanwhile returns false.
 *
 * Searches: a search ends with exactly one final event, its complete event when it has a result,
 * FmRxEvSearchCancelled when it has none. So a seek cancelled before it moves fires
 * FmRxEvSearchCancelled and leaves the tuner where it was, while a cancelled station-list search
 * still fires FmRxEvSearchListComplete, and getStationList returns the stations found until then.
 * A seek with nothing on air completes on the frequency it started from.
 *
 * RDS: each tune (setStation or a seek) fires FmRxEvRadioTuneStatus; 400 ms later, on a thread of
 * its own and while still tuned there, FmRxEvRdsPsInfo and FmRxEvRdsRtInfo follow for the PS and
 * RT the station carries, when registerRdsGroupProcessing enabled that group (PS: 0x0002 or
 * 0x0010, RT: 0x0001).
 */
public class FmReceiver {
    private static final int SEARCH_MODE_SEEK = 0;
    private static final int SEARCH_DIR_UP = 1;
    private static final int RDS_GRP_RT = 0x0001;
    private static final int RDS_GRP_PS = 0x0002 | 0x0010;
    /** dBm; the SINR is how far the RSSI is above it. */
    private static final int NOISE_FLOOR = -105;
    /** RDS needs a few groups to decode: its events follow a tune after this many ms. */
    private static final int RDS_DELAY_MS = 400;

    private final FmRxEvCallbacksAdaptor callback;
    private volatile boolean enabled = false;
    private volatile int rdsGroups = 0;
    private volatile int[] stationList = new int[0];
    private Thread search = null;

    // Settings that are only stored
    private int powerMode;
    private int sinrSamples;
    private int sinrThreshold;
    private int onChannelThreshold;
    private int offChannelThreshold;
    private int searchAlgoType;
    private int sinrFirstStage;
    private int rmssiFirstStage;
    private int cfoMeanTh;
    private int afJumpRmssiTh;
    private int afJumpRmssiSamples;
    private int gdChRmssiTh;
    private int psRepeatCount;
    private int hiLoInj;
    private boolean stereoMode;
    private boolean analogMode;
    private boolean internalAntenna;
    private boolean notchFilter;
    private boolean afJump;

    public FmReceiver(String devicePath, FmRxEvCallbacksAdaptor callback)
            throws InstantiationException {
        // devicePath is ignored and nothing is opened, so this never throws, unlike the library's
        // receiver, which opens that radio device; a null callback is swapped for an empty
        // adaptor.
        this.callback = callback != null ? callback : new FmRxEvCallbacksAdaptor();
    }

    /** Loads the stations on air, applies the band and powers up at its lower limit. */
    public boolean enable(FmConfig config, Context context) {
        if (config == null || !nativeEnable(config.getLowerLimit(), config.getUpperLimit(),
                config.getChannelSpacing())) {
            return false;
        }
        enabled = true;
        callback.FmRxEvEnableReceiver();
        return true;
    }

    public boolean disable(Context context) {
        nativeDisable();
        enabled = false;
        callback.FmRxEvDisableReceiver();
        return true;
    }

    public boolean reset() {
        callback.FmRxEvRadioReset();
        return disable(null);
    }

    public boolean configure(FmConfig config) {
        return config != null && nativeConfigure(config.getLowerLimit(), config.getUpperLimit(),
                config.getChannelSpacing());
    }

    public boolean setStation(int frequency) {
        if (!nativeTune(frequency)) {
            return false;
        }
        tuned(frequency);
        return true;
    }

    private void tuned(final int frequency) {
        callback.FmRxEvRadioTuneStatus(frequency);
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(RDS_DELAY_MS);
                } catch (InterruptedException e) {
                    return;
                }
                if (!enabled || nativeGetFrequency() != frequency) {
                    return;
                }
                if ((rdsGroups & RDS_GRP_PS) != 0 && nativeGetPs() != null) {
                    callback.FmRxEvRdsPsInfo();
                }
                if ((rdsGroups & RDS_GRP_RT) != 0 && nativeGetRt() != null) {
                    callback.FmRxEvRdsRtInfo();
                }
            }
        }, "FmReceiver RDS").start();
    }

    public boolean registerRdsGroupProcessing(int groups) {
        rdsGroups = groups;
        return true;
    }

    public FmRxRdsData getPSInfo() {
        return new FmRxRdsData(nativeGetPs(), null);
    }

    public FmRxRdsData getRTInfo() {
        return new FmRxRdsData(null, nativeGetRt());
    }

    public FmRxRdsData getRTPlusInfo() {
        // Always empty here, like getERTInfo and getAFInfo below, where the library's receiver
        // returns the RT+, eRT and alternative-frequency data the chip decoded.
        return new FmRxRdsData(null, null);
    }

    public FmRxRdsData getERTInfo() {
        return new FmRxRdsData(null, null);
    }

    public int[] getAFInfo() {
        return new int[0];
    }

    /** Seeks up (direction 1) or down from the current frequency; only the seek mode (0). */
    public boolean searchStations(int mode, int dwellPeriod, int direction) {
        if (mode != SEARCH_MODE_SEEK) {
            return false;
        }
        final boolean up = direction == SEARCH_DIR_UP;
        return startSearch(() -> {
            int from = nativeGetFrequency();
            if (nativeStopped()) {
                callback.FmRxEvSearchCancelled();
                return;
            }
            int found = nativeSeek(from, up);
            if (found < 0) {
                callback.FmRxEvSearchComplete(from);
                return;
            }
            tuned(found);
            callback.FmRxEvSearchComplete(found);
        });
    }

    /**
     * Scans the whole band for at most maxStations stations, ascending; the mode, direction and
     * pty do not change the result.
     */
    public boolean searchStationList(int mode, int direction, int maxStations, int pty) {
        if (maxStations <= 0) {
            return false;
        }
        return startSearch(() -> {
            stationList = nativeScan(maxStations);
            callback.FmRxEvSearchListComplete();
        });
    }

    /** The stations of the last station-list search. */
    public int[] getStationList() {
        return stationList.clone();
    }

    public boolean cancelSearch() {
        nativeStop();
        return true;
    }

    private synchronized boolean startSearch(Runnable body) {
        if (!enabled || (search != null && search.isAlive())) {
            return false;
        }
        // Cleared here, not on the search thread, so a cancel right after this call counts.
        nativeClearStop();
        search = new Thread(body, "FmReceiver search");
        search.start();
        return true;
    }

    public int getRssi() {
        return nativeGetRssi();
    }

    public int getSINR() {
        return getRssi() - NOISE_FLOOR;
    }

    public int getIoverc() {
        // Always 0 here, as are getIntDet and getMpxDcc, where the library's receiver reads these
        // values from the chip.
        return 0;
    }

    public int getIntDet() {
        return 0;
    }

    public int getMpxDcc() {
        return 0;
    }

    /**
     * The library's receiver applies these settings to the chip; here no stored setting changes
     * what seeks, scans or RDS events do.
     */
    public boolean setPowerMode(int mode) {
        powerMode = mode;
        return true;
    }

    public int getPowerMode() {
        return powerMode;
    }

    public boolean setSINRsamples(int samples) {
        sinrSamples = samples;
        return true;
    }

    public int getSINRsamples() {
        return sinrSamples;
    }

    public boolean setSINRThreshold(int threshold) {
        sinrThreshold = threshold;
        return true;
    }

    public int getSINRThreshold() {
        return sinrThreshold;
    }

    public boolean setOnChannelThreshold(int threshold) {
        onChannelThreshold = threshold;
        return true;
    }

    public boolean setOffChannelThreshold(int threshold) {
        offChannelThreshold = threshold;
        return true;
    }

    public boolean setSearchAlgoType(int type) {
        searchAlgoType = type;
        return true;
    }

    public int getSearchAlgoType() {
        return searchAlgoType;
    }

    public boolean setSinrFirstStage(int sinr) {
        sinrFirstStage = sinr;
        return true;
    }

    public int getSinrFirstStage() {
        return sinrFirstStage;
    }

    public boolean setRmssiFirstStage(int rmssi) {
        rmssiFirstStage = rmssi;
        return true;
    }

    public int getRmssiFirstStage() {
        return rmssiFirstStage;
    }

    public boolean setCFOMeanTh(int threshold) {
        cfoMeanTh = threshold;
        return true;
    }

    public int getCFOMeanTh() {
        return cfoMeanTh;
    }

    public boolean setAFJumpRmssiTh(int threshold) {
        afJumpRmssiTh = threshold;
        return true;
    }

    public int getAFJumpRmssiTh() {
        return afJumpRmssiTh;
    }

    public boolean setAFJumpRmssiSamples(int samples) {
        afJumpRmssiSamples = samples;
        return true;
    }

    public int getAFJumpRmssiSamples() {
        return afJumpRmssiSamples;
    }

    public boolean setGdChRmssiTh(int threshold) {
        gdChRmssiTh = threshold;
        return true;
    }

    public int getGdChRmssiTh() {
        return gdChRmssiTh;
    }

    public boolean setPSRxRepeatCount(int count) {
        psRepeatCount = count;
        return true;
    }

    public boolean setStereoMode(boolean stereo) {
        stereoMode = stereo;
        return true;
    }

    public boolean setAnalogMode(boolean analog) {
        analogMode = analog;
        return true;
    }

    public boolean setInternalAntenna(boolean internal) {
        internalAntenna = internal;
        return true;
    }

    public boolean getInternalAntenna() {
        return internalAntenna;
    }

    public void setNotchFilter(boolean notch) {
        notchFilter = notch;
    }

    public void setHiLoInj(int injection) {
        hiLoInj = injection;
    }

    public boolean enableAFjump(boolean enable) {
        afJump = enable;
        return true;
    }

    public boolean setRawRdsGrpMask() {
        return true;
    }

    private static native boolean nativeEnable(int lower, int upper, int spacing);

    private static native void nativeDisable();

    private static native boolean nativeConfigure(int lower, int upper, int spacing);

    private static native boolean nativeTune(int frequency);

    private static native int nativeGetFrequency();

    /** The station found and tuned to, or -1 when nothing is on air. */
    private static native int nativeSeek(int from, boolean up);

    private static native int[] nativeScan(int maxStations);

    private static native void nativeStop();

    private static native void nativeClearStop();

    private static native boolean nativeStopped();

    /** null when the station carries none. */
    private static native String nativeGetPs();

    private static native String nativeGetRt();

    private static native int nativeGetRssi();
}
