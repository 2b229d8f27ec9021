package com.bravimex.fmradio.proxy;

import android.os.SystemProperties;
import android.util.Log;

public class ProxyStaticInterface {
    private static final boolean DEBUG = true;
    private static final String TAG = "AFM_ProxySInterface";

    /**
     * Returns 1 for Qualcomm, 2 for MTK, -1 when neither matches. ro.hardware is consulted only if
     * ril-impl matched neither. Any hardware name containing "mt" counts as MTK unless it also
     * contains "qcom". Properties are re-read on each call.
     */
    public static int getPlatformType() {
        String ril_impl = SystemProperties.get("gsm.version.ril-impl");
        String ro_hw = SystemProperties.get("ro.hardware");
        log("<getPlatformType> SystemProperties.get:gsm.version.ril-impl=" + ril_impl);
        log("<getPlatformType> SystemProperties.get:ro.hardware=" + ro_hw);
        int type = -1;
        if (ril_impl != null) {
            if (ril_impl.toLowerCase().contains("qualcomm")) {
                type = 1;
            } else if (ril_impl.toLowerCase().contains("mtk")) {
                type = 2;
            }
        }
        if (type == -1 && ro_hw != null) {
            if (ro_hw.toLowerCase().contains("qcom")) {
                type = 1;
            } else if (ro_hw.toLowerCase().contains("mt")) {
                type = 2;
            }
        }
        return type;
    }

    public static boolean isPlatformMtk() {
        return (getPlatformType() == 2);
    }

    public static boolean isPlatformQcom() {
        return (getPlatformType() == 1);
    }

    /**
     * Returns 0 when the platform type is -1.
     */
    public static int getRecorderAudioSource() {
        if (isPlatformMtk()) {
            return 1998;
        } else if (isPlatformQcom()) {
            return 1998;
        }
        return 0;
    }

    public static int getPlayAudioSource() {
        return 1998;
    }

    private static void log(String info) {
        if (DEBUG) {
            Log.d(TAG, info);
        }
    }
}
