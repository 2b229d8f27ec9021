/*
 * Static helpers that pass calls through to hidden or internal Android APIs: audio routing and
 * device state, the default telephony Phone, activity and task control, home and preferred
 * activities, screen brightness limits, battery capacity, per-user system settings, user badges
 * and Wi-Fi. Most methods forward their arguments unchanged and return the platform's result. The
 * telephony methods add null checks with debug logging. One static AsyncResult slot is shared by
 * the set, get and null-safe accessor methods.
 */
package com.bravimex.packageinterface;

import android.app.ActivityManager;
import android.app.ActivityTaskManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.media.AudioDeviceAttributes;
import android.media.AudioManager;
import android.media.AudioPatch;
import android.media.AudioPort;
import android.media.AudioPortConfig;
import android.media.AudioSystem;
import android.net.wifi.WifiManager;
import android.os.AsyncResult;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.os.UserManager;
import android.provider.Settings;
import android.telephony.RadioAccessFamily;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.internal.os.PowerProfile;
import com.android.internal.telephony.Phone;
import com.android.internal.telephony.PhoneFactory;

import java.util.ArrayList;
import java.util.List;

public class PackageInterface {
	// for getint
	public static final int USER_CURRENT = -2;
	// for device
	public static final int DEVICE_STATE_AVAILABLE = 1;
	public static final int DEVICE_STATE_UNAVAILABLE = 0;
	/**
	 * Each DEVICE_OUT value is a single distinct bit, so values can be combined or tested with
	 * bitwise AND against a device mask such as the int from getDevicesForStream.
	 */
	public static final int DEVICE_OUT_EARPIECE = 0x1;
	public static final int DEVICE_OUT_SPEAKER = 0x2;
	public static final int DEVICE_OUT_WIRED_HEADSET = 0x4;
	public static final int DEVICE_OUT_WIRED_HEADPHONE = 0x8;
	public static final int DEVICE_OUT_BLUETOOTH_A2DP = 0x80;
	public static final int DEVICE_OUT_AUX_DIGITAL = 0x400;
	public static final int DEVICE_OUT_USB_ACCESSORY = 0x2000;
	public static final int DEVICE_OUT_USB_DEVICE = 0x4000;
	public static final int DEVICE_OUT_USB_HEADSET = 0x4000000;
	public static final int DEVICE_OUT_REMOTE_SUBMIX = 0x8000;
    // Bigger than DEVICE_OUT_REMOTE_SUBMIX
	public static final int DEVICE_OUT_FM = 0x100000;

	public static final int FLAG_EXCLUSIVE_GLOBAL_PRIORITY = 65536;
	public static final String VIBRATE_WHEN_RINGING = "vibrate_when_ringing";
	
	/**
	 * Values meant for the config argument of setForceUse.
	 */
	public static final int FORCE_NONE = 0;
	public static final int FORCE_SPEAKER = 1;
	public static final int FORCE_HEADPHONES = 2;

	/**
	 * With this true, every getSystemProperties call and every null phone or response below is
	 * written to the debug log.
	 */
	private static final boolean DEBUG = true;
	public static final String MTK_PLATFORM_KEY = "ro.mediatek.platform";
	/**
	 * A single slot for the whole process, shared by all callers; each setAsyncResult replaces the
	 * previous value.
	 */
	private static AsyncResult mAsyncResult;
	private static final String TAG = "PackageInterface";
	 /**
     * MESSAGE_TYPE_RETRIEVE_CONF
     */
    public static final int MESSAGE_TYPE_RETRIEVE_CONF = 0x84;
	
	public static final int DEVICE_OUT_BLUETOOTH_A2DP_HEADPHONES = 0x100;
    public static final int DEVICE_OUT_BLUETOOTH_A2DP_SPEAKER = 0x200;
    
    /**
     * MESSAGE_TYPE_NOTIFICATION_IND
     */
    public static final int MESSAGE_TYPE_NOTIFICATION_IND = 0x82;
    public static final int FM_RX = 10;
	public static final int FM_TUNER = 1998;

	/**
	 * A null argument clears the slot. A non-null object that is not an AsyncResult throws
	 * ClassCastException.
	 */
	public static void setAsyncResult(Object ob) {
		mAsyncResult = (AsyncResult) ob;
	}
	
	public static AsyncResult getAsyncResult() {
		return mAsyncResult;
	}
	
	public static boolean isAsyncResultNull() {
		return mAsyncResult == null;
	}

	/**
	 * These accessors return null both when the slot is empty and when the stored field is null;
	 * use isAsyncResultNull to tell the two apart.
	 */
	public static Throwable getAsyncResultException() {
		return mAsyncResult != null ? mAsyncResult.exception : null;
	}
	
	public static Object getAsyncResultResult() {
		return mAsyncResult != null ? mAsyncResult.result : null;
	}
	
	public static String getSystemProperties(String key, String def) {
        // A null key returns null without reading the property or logging. Otherwise def comes
        // back when the property is unset.
        if (key == null) {
            return null;
        }
        String result = SystemProperties.get(key, def);
        log(key + "=" + result);
        return result;
    }
	
	  public static boolean isMediatekPlatform() {
	        boolean result = false;
	        String platFormString = getSystemProperties(MTK_PLATFORM_KEY, null);
	        // Only an uppercase "MT" or lowercase "mt" prefix counts, so "Mt..." gives false, and
	        // a missing property (null) gives false as well.
	        if (platFormString != null && (platFormString.startsWith("MT") || platFormString.startsWith("mt"))) {
	            result = true;
	        }
	        return result;
	    }
	
	  private static void log(String message) {
	        if (DEBUG) {
	        	Log.d(TAG, message);
		}
	}
	public static int getPhoneSubId() {
		final Phone defaultPhone = PhoneFactory.getDefaultPhone();
		// This fallback is returned when there is no default phone, so callers cannot tell it
		// apart from a real subscription id of 1.
		int defaultSubId = 1;
		if (null == defaultPhone) {
			log("getPhoneSubId---phone == null");
		}else{
		    defaultSubId = defaultPhone.getSubId();
		}
		return defaultSubId;
	}
	
	public static void forceStopPackage(ActivityManager activityManager, String packageName) {
		activityManager.forceStopPackage(packageName);
	}

	public static void removeTask(ActivityManager activityManager, int taskId) {
		ActivityTaskManager.getInstance().removeTask(taskId);
	}

	public static void setForceUse(int reason, int config) {

		AudioSystem.setForceUse(reason, config);
	}

	public static boolean isAlarmActive() {
		return AudioSystem.isStreamActive(AudioSystem.STREAM_ALARM, 0);
	}
	
	public static String getOutputDeviceName(int value) {
		return AudioSystem.getOutputDeviceName(value);
	}

	public static int listAudioPatches(AudioManager am,
			ArrayList<AudioPatch> patches) {
		// Calls the static AudioManager method, which fills the given list and returns a status
		// code.
		return AudioManager.listAudioPatches(patches);
	}

	public static int listAudioPorts(AudioManager am, ArrayList<AudioPort> ap) {
		return AudioManager.listAudioPorts(ap);
	}

	public static int createAudioPatch(
         AudioManager am,AudioPatch[] patchArray,
         AudioPortConfig[] sources,
         AudioPortConfig[] sinks) {
		// The created patch is returned through patchArray, and the int is a status code.
		return AudioManager.createAudioPatch(patchArray, sources, sinks);
	}

	public static int releaseAudioPatch(AudioManager am, AudioPatch patch) {
		return AudioManager.releaseAudioPatch(patch);
	}

	public static int getDevicesForStream(AudioManager am, int streamType) {
		return am.getDevicesForStream(streamType);
	}

	public static int setDeviceConnectionState(int device,int state, String address) {
		// Wraps the device type and address into AudioDeviceAttributes and always uses the default
		// audio format.
		return AudioSystem.setDeviceConnectionState(new AudioDeviceAttributes(device, address),
				state, AudioSystem.AUDIO_FORMAT_DEFAULT);
	}
	
	public static boolean enableDataConnectivity(Context context) {
		// The system service is cast and used without a null check.
		return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).enableDataConnectivity();
	}

	public static boolean disableDataConnectivity(Context context) {
		return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).disableDataConnectivity();

	}
	
	public static void setPreferredNetworkType(int networkType, Message response) {
		final Phone defaultPhone = PhoneFactory.getDefaultPhone();
		// With no default phone, nothing is sent and the response Message is never delivered, so a
		// caller waiting on it gets no reply.
		if (null == defaultPhone) {
			log("setPreferredNetworkType---phone == null");
			return;
		}
		// A null response is only logged and is still passed on, so the request runs with no
		// reply.
		if (response == null) {
			log("setPreferredNetworkType---response == null");
		}
		// Converts the network type into a radio access family bitmask and applies it under the
		// user reason for allowed network types.
		defaultPhone.setAllowedNetworkTypes(TelephonyManager.ALLOWED_NETWORK_TYPES_REASON_USER,
				RadioAccessFamily.getRafFromNetworkType(networkType), response);
	}

	public static void getPreferredNetworkType(Message response) {
		final Phone defaultPhone = PhoneFactory.getDefaultPhone();
		if (null == defaultPhone) {
			log("getPreferredNetworkType---phone == null");
			return;
		}
		if (response == null) {
			log("getPreferredNetworkType---response == null");
		}
		// Sends the query through the phone's command interface, and the answer arrives in the
		// response Message.
		defaultPhone.mCi.getPreferredNetworkType(response);
	}
	
	public static ComponentName getHomeActivities(PackageManager pm,
			List<ResolveInfo> homeActivities) {
		// Fills homeActivities with the candidate home activities and returns the current
		// preferred one.
		return pm.getHomeActivities(homeActivities);
	}
	
	public static void replacePreferredActivity(PackageManager pm,IntentFilter filter,int match,ComponentName[] set,ComponentName component) {
		pm.replacePreferredActivity(filter, match, set, component);
	}
	
	public static int getMinimumScreenBrightnessSetting(PowerManager pm) {
		return pm.getMinimumScreenBrightnessSetting();
	}

	public static int getMaximumScreenBrightnessSetting(PowerManager pm) {
		return pm.getMaximumScreenBrightnessSetting();
	}
	
	public static double getBatteryCapacity(Context context) {
		// Builds a new PowerProfile on every call and reads the battery capacity entry from it.
		final PowerProfile powerProfile = new PowerProfile(context);
		return powerProfile.getAveragePower(PowerProfile.POWER_BATTERY_CAPACITY);
	}
	
	public static void putIntForUser(ContentResolver resolver,
			String name, int value, int userId) {
		 // Writes to Settings.System only, for the given user; USER_CURRENT can be passed to
		 // target the current user.
		 Settings.System.putIntForUser(resolver, name, value, userId);	
	}
	
	public static int getIntForUser(ContentResolver resolver,
			String name, int defValue, int userHandle) {
		return Settings.System.getIntForUser(resolver, name, defValue, userHandle);
	}
	
	/**
	 * Unlike the overload above, this one has no default value and throws SettingNotFoundException
	 * when the setting is absent.
	 */
	public static int getIntForUser(ContentResolver resolver, String name, int userHandle)
			throws Settings.SettingNotFoundException {
		return Settings.System.getIntForUser(resolver, name, userHandle);	
	}
	
	public static int getUserId(int uid) {
		// Derives the user id from a uid.
		return UserHandle.getUserId(uid);
	}
	
	public static UserHandle getUserHandle(int userId) {
		return new UserHandle(userId);
	}
	
	public static Drawable getBadgedIconForUser(UserManager userManager,
			Drawable icon, UserHandle user) {		
		return userManager.getBadgedIconForUser(icon, user);
	}
	
    public static void setWifiEnabled(Context context, boolean isWifi) {
        WifiManager wifiManager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);

        // The hotspot state is read once, before any change is made.
        int wifiApState = wifiManager.getWifiApState();

        // turn the hotspot off before enabling wifi
        if (isWifi
                && ((wifiApState == WifiManager.WIFI_AP_STATE_ENABLING) || (wifiApState == WifiManager.WIFI_AP_STATE_ENABLED))) {
            wifiManager.stopSoftAp();
        }
        // When isWifi is false, the hotspot is left as it is and Wi-Fi is just turned off.
        wifiManager.setWifiEnabled(isWifi);
    }

}
