/*
 * Detects the chipset family from system properties and picks audio source constants based on that
 * result. getPlatformType repeats the detection on every call. isPlatformMtk and isPlatformQcom
 * compare its result, and getRecorderAudioSource calls them in turn.
 */
package com.bravimex.fmradio.proxy;

import android.os.SystemProperties;
import android.util.Log;

import com.bravimex.packageinterface.PackageInterface;

public class ProxyStaticInterface {
    private static final boolean DEBUG = true;
    private static final String TAG = "AFM_ProxySInterface";

    /**
     * Checks gsm.version.ril-impl first and reads ro.hardware only if that gave no match. Matching
     * is a case-insensitive substring test with qcom tried before mt, so a hardware value such as
     * "MT6765" gives PLATFORM_MTK. When neither property matches, the result is PLATFORM_INVALID.
     */
    public static int getPlatformType() {
        String ril_impl = SystemProperties.get("gsm.version.ril-impl");
        String ro_hw = SystemProperties.get("ro.hardware");
        log("<getPlatformType> SystemProperties.get:gsm.version.ril-impl=" + ril_impl);
        log("<getPlatformType> SystemProperties.get:ro.hardware=" + ro_hw);
        int type = ProxyConfig.PLATFORM_INVALID;
        if (ril_impl != null) {
            if (ril_impl.toLowerCase().contains("qualcomm")) {
                type = ProxyConfig.PLATFORM_QCOM;
            } else if (ril_impl.toLowerCase().contains("mtk")) {
                type = ProxyConfig.PLATFORM_MTK;
            }
        }
        if (type == ProxyConfig.PLATFORM_INVALID && ro_hw != null) {
            if (ro_hw.toLowerCase().contains("qcom")) {
                type = ProxyConfig.PLATFORM_QCOM;
            } else if (ro_hw.toLowerCase().contains("mt")) {
                type = ProxyConfig.PLATFORM_MTK;
            }
        }
        return type;
    }

    public static boolean isPlatformMtk() {
        return (getPlatformType() == ProxyConfig.PLATFORM_MTK);
    }

    public static boolean isPlatformQcom() {
        return (getPlatformType() == ProxyConfig.PLATFORM_QCOM);
    }

    /**
     * Returns FM_TUNER on either platform and 0 otherwise; on a non-MTK device the properties are
     * read twice.
     */
    public static int getRecorderAudioSource() {
        if (isPlatformMtk()) {
            return PackageInterface.FM_TUNER;
        } else if (isPlatformQcom()) {
            return PackageInterface.FM_TUNER;
        }
        return 0;
    }

    public static int getPlayAudioSource() {
        return PackageInterface.FM_TUNER;
    }

    private static void log(String info) {
        if (DEBUG) {
            Log.d(TAG, info);
        }
    }
}
