/*
 * Static helpers for the FM radio code. They convert between frequencies and station numbers and
 * check station ranges, find the storage path and free space, query device and user state, and
 * read defaults and feature switches from an XML config file. A station number is an integer whose
 * unit depends on the is50KhzSupported system property: 10 kHz when it is true, 100 kHz otherwise.
 * Conversion and validation therefore stay consistent only through that shared property. All
 * config reads go through initConfig, which lazily builds one shared ConfigReader that every later
 * call reuses.
 */
package com.bravimex.fmradio;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemProperties;
import android.os.UserManager;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import com.bravimex.config.ConfigReader;
import com.bravimex.fmradio.proxy.ProxyStaticInterface;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class FmUtils {
    private static final String TAG = "FmUtils";

    /**
     * Starts null and is created on first use by initConfig. Every config getter below calls
     * initConfig first, because reading this field before then would fail.
     */
    private static ConfigReader config = null;
    private static StorageManager storageManager;

    /**
     * Checks inclusive bounds in the unit that frequencyToStation produces. Without the wide-band
     * option the range is 87.5 to 108 MHz: 8750 to 10800 with 50 kHz steps, or 875 to 1080
     * otherwise. So 874 is rejected and 1080 is accepted.
     */
    public static boolean isValidStation(int station) {
        if (is76000To108000Band()) {
            Log.e(TAG,"isBand76000To108000 isValidStation station:"+station);
                // With the wide-band option on, stations are in 100 kHz units (760 to 1080), or in
                // 10 kHz units (7600 to 10800) with 50 kHz steps.
                int unit = FmUtils.is50KhzSupported() ? 10 : 100;
                if (station < 76000 / unit || station > 108000 / unit) {
                    return false;
                } else {
                    return true;
                }
        }
        if (FmUtils.is50KhzSupported()) {
            if (station < 87500 / 10 || station > 108000 / 10) {
                return false;
            } else {
                return true;
            }
        } else {
            if (station < 87500 / 100 || station > 108000 / 100) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Multiplies the MHz value by 100 for 10 kHz units or by 10 for 100 kHz units, and the cast
     * truncates toward zero. For example, 87.5 gives 8750 or 875.
     */
    public static int frequencyToStation(float frequency) {
        if (FmUtils.is50KhzSupported()) {
            return (int) (frequency * 100);
        } else {
            return (int) (frequency * 10);
        }
    }

    /**
     * Inverse of frequencyToStation: 1080 becomes 108.0 MHz without 50 kHz steps, and 10800
     * becomes 108.0 MHz with them.
     */
    public static float stationToFrequency(int station) {
        if (FmUtils.is50KhzSupported()) {
            return ((float) station) / 100;
        } else {
            return ((float) station) / 10;
        }
    }

    public static String getStoragePath() {
        // On the vendor branch the default path comes from a vendor storage class looked up by
        // reflection. Any failure there yields null, so callers must handle a null path.
        if (ProxyStaticInterface.isPlatformMtk()) {
            // MTK platform
            try {
                Class<?> clazz = Class.forName("com.mediatek.storage.StorageManagerEx");
                Method method = clazz.getMethod("getDefaultPath");
                return (String) method.invoke(clazz);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        } else {
            // general android platform
            return Environment.getExternalStorageDirectory().getPath();
        }
    }

    /**
     * check path storage space
     * @param path
     * @return true if more than 512 KB is available at the path
     */
    public static boolean hasEnoughSpace(String path) {
        try {
            StatFs statFs = new StatFs(path);
            // Available bytes are free blocks times block size, using the long variants so that
            // large volumes cannot overflow an int.
            long size = statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
            return size > 512 * 1024L;
        } catch (IllegalArgumentException e) {
            Log.e("FmUtils", "hasEnoughSpace, sdcard may be unmounted:" + path);
            return false;
        }
    }

    public static boolean isAirplaneModeOn(Context context) {
        // A missing setting counts as 0, which means airplane mode is off.
        return Settings.Global.getInt(context.getContentResolver(),
                                      Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    public static int getDefaultStation(Context context) {
        initConfig();
        // The config flag is checked before the brand, so it wins when both apply. The brand
        // branch relies on isWaltonPlatform matching one of two brand names.
        if (config.getBoolean("use_mmx_ru_default_station", false)) {
            return 875;
        } else if (isWaltonPlatform(context)) {
            return 880;
        } else {
            return 999;
        }
    }

    public static boolean getDefaultDoubleClick(Context context) {
        initConfig();
        if (config.getBoolean("use_double_click_db_default", false)) {
            Log.e(TAG,"getDefaultDoubleClick: return true");
            return true;
        }
        Log.e(TAG,"getDefaultDoubleClick: return false");
        return false;
    }

    public static boolean getDefaultNotificationExtend() {
        initConfig();
        if (config.getBoolean("use_extend_notification", false)) {
            Log.e(TAG,"getDefaultNotificationExtend: return true");
            return true;
        }
        Log.e(TAG,"getDefaultNotificationExtend: return false");
        return false;
    }

    public static boolean getDefaultRecordDialog(Context context) {
        initConfig();
        if (config.getBoolean("save_record_show_dialog", false)) {
            Log.e(TAG,"getDefaultRecordDialog: return true");
            return true;
        }
        Log.e(TAG,"getDefaultRecordDialog: return false");
        return false;
    }

    public static boolean isRecordFileDeleteEnabled(Context context) {
        initConfig();
        // This key and the RDS and record keys below default to enabled when absent from the
        // config file. Most other keys default to disabled.
        if (config.getBoolean("record_file_delete_func", true)) {
            return true;
        }
        return false;
    }

    public static boolean isFmRdsEnabled(Context context) {
        initConfig();
        if (config.getBoolean("fm_rds_func_config", true)) {
            return true;
        }
        return false;
    }

    public static boolean isSupportRecordFunc() {
        initConfig();
        if (config.getBoolean("fm_record_func_config", true)) {
            Log.e(TAG,"isSupportRecordFunc: return true");
            return true;
        }
        Log.e(TAG,"isSupportRecordFunc: return false");
        return false;
    }

    /**
     * isValidStation also reads this flag, so turning it on widens the accepted range down to 76
     * MHz.
     */
    public static boolean is76000To108000Band() {
        initConfig();
        if (config.getBoolean("band_76000_108000", false)) {
            Log.e(TAG,"76000 to 108000 wide band");
            return true;
        }
        Log.e(TAG,"not 76000 to 108000 wide band");
        return false;
    }

    public static boolean isRecordDurationShown() {
        initConfig();
        return config.getBoolean("record_file_show_duration", true);
    }

    public static boolean isCountdownShown() {
        initConfig();
        return config.getBoolean("fm_show_countdown", false);
    }

    public static boolean isRecordStatusInNotification(){
        initConfig();
        // Both the extended-notification flag and this key must be true. The first is read through
        // getDefaultNotificationExtend, which also logs its result.
        return getDefaultNotificationExtend() && config.getBoolean("notification_show_record_status", false);
    }

    /**
     * @param context
     * @return true if is symphony platform
     */
    public static boolean isSymphonyPlatform(Context context) {
        initConfig();
        // Brand matching ignores case, and a null brand from the config never matches. The brand
        // checks below follow the same rule.
        String brand = config.getBrand();
        return brand != null && brand.equalsIgnoreCase("symphony");
    }

    public static boolean isPanasonicPlatform(Context context) {
        initConfig();
        String brand = config.getBrand();
        return brand != null && brand.equalsIgnoreCase("panasonic");
    }

    public static boolean isWaltonPlatform(Context context) {
        initConfig();
        String brand = config.getBrand();
        return brand != null && (brand.equalsIgnoreCase("walton") || brand.equalsIgnoreCase("we"));
    }

    public static boolean isSupportedPlatform(Context context) {
        initConfig();
        String platform = config.getBrand();
        // Matches a fixed list of four brand names, ignoring case. Two of them are the same names
        // isWaltonPlatform accepts.
        return platform != null &&
            (platform.equalsIgnoreCase("walton") || platform.equalsIgnoreCase("we") || platform.equalsIgnoreCase("symphony") ||platform.equalsIgnoreCase("helio"));
    }

    public static String getPlatformName(Context context) {
        initConfig();
        String name = config.getPlatformName();
        // A missing name becomes an empty string, so callers never receive null.
        if (name == null) {
            return "";
        }
        return name;
    }

    public static boolean isQmobilePlatform(Context context) {
        initConfig();
        String brand = config.getBrand();
        return brand != null && brand.equalsIgnoreCase("Qmobile");
    }

    public static boolean isManualInputPlatform(Context context) {
        initConfig();
        return config.getBoolean("fm_manual_input_func", false);
    }

    /**
     * Storage permissions are granted at run time from Android 6.0 (API 23) on.
     */
    public static boolean needsRuntimePermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    private static void initConfig() {
        // Built once from the application context and a fixed on-device path, whatever context the
        // public caller passed. Every later read uses this same reader.
        if (config == null) {
            config = new ConfigReader(FmApplication.getAppContext(),"/etc/apps/ApeFMRadio/config.xml");
        }
    }

    /**
     * Get user id.
     * @param context
     * @return user id
     */
    public static int getUserId(Context context) {
        int userId = 0;
        UserManager userManager = null;

        try {
            // UserManager.get and getUserHandle are reached by reflection, and the returned
            // Integer handle is unboxed into userId.
            Class<?> clazz = Class.forName("android.os.UserManager");
            Method method = clazz.getMethod("get", Context.class);
            userManager = (UserManager) method.invoke(clazz, context);
            method = clazz.getMethod("getUserHandle");
            userId = (Integer) method.invoke(userManager);
            Log.e(TAG,"jdoe  userId = "+userId);

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        // Stays 0 when any of the caught reflection exceptions occurs, which isPrimaryUser then
        // reads as the primary user.
        return userId;
    }

    /**
     * 是否主用户
     * @param context
     * @return true 主用户，false 多用户
     */
    public static boolean isPrimaryUser(Context context) {
        int userId = getUserId(context);
        // User id 0 is the primary user; any other id means a secondary user.
        return userId == 0;
    }

    /**
     * To judge whether support 50Khz or not.
     */
    public static boolean is50KhzSupported() {
        // Read from the system property on every call, with false when the property is unset. The
        // station unit is therefore decided at run time, and every conversion and range check
        // follows it.
        boolean is50kSupport = SystemProperties.getBoolean("ro.mtk_fm_50khz_support", false);
        Log.d(TAG, "50Khz support: " + is50kSupport);
        return is50kSupport;
    }

    // toggle the light navigation bar flag
    public static void setSystemUiVisibilityFlag(Activity activity, boolean flag) {
       View decorView = activity.getWindow().getDecorView();
       if (decorView != null) {
           // Reads the current flags and changes only the light navigation bar bit, so visibility
           // flags set elsewhere are kept.
           int oldFlags = decorView.getSystemUiVisibility();
           int newFlags = oldFlags;
           if (flag) {
               newFlags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
           } else {
               newFlags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
           }
           decorView.setSystemUiVisibility(newFlags);
       }
    }

    public static String formatDuration(Context context, long durationMs){
        String durationformat = context.getResources().getString(
                R.string.timer_format);
        // Integer division drops the milliseconds. For example, 3,725,000 ms becomes 3725 s, which
        // gives 1 hour, 2 minutes and 5 seconds. Hours are not wrapped, so 90,000 s gives 25
        // hours.
        durationMs /= 1000;
        long hours = (durationMs / 3600);
        long minutes = (durationMs / 60) % 60;
        long seconds = (durationMs) % 60;

        // The timer_format resource must accept three numeric arguments in the order hours,
        // minutes, seconds.
        return String.format(durationformat, hours, minutes, seconds);
    }

}
