/*
 * Finds each sipper's label and icon by its drain type: fixed resources for hardware and system
 * entries, user info for users, and the uid's first package for apps. App results sit in a
 * uid-keyed cache shared by all entries. On a cache miss, an entry without a handler loads in its
 * constructor; otherwise it is queued for one static worker thread. startRequestQueue and
 * stopRequestQueue control the worker, which hands each finished entry to that entry's handler.
 */
package com.bravimex.packageinterface;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.UserInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Process;
import android.os.UserManager;

import com.android.internal.os.BatterySipper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Label and icon of one BatterySipper. An app's label and icon are loaded in the background when a
 * handler is given: until then the label is the package name and the icon the default one; when
 * loaded, MSG_UPDATE_NAME_ICON with the entry as obj goes to the handler. Without a handler they
 * are loaded in the constructor. Call setRes before creating entries.
 */
public class BatteryEntry {

    /**
     * Shared by all entries; a later setRes affects only entries created after it.
     */
    private static BatteryEntryRes sRes;
    /** uid -> loaded label and icon, until clearUidCache. */
    private static final HashMap<Integer, NameAndIcon> sUidCache = new HashMap<Integer, NameAndIcon>();
    /** Entries whose app label and icon still need loading. */
    private static final ArrayList<BatteryEntry> sRequestQueue = new ArrayList<BatteryEntry>();
    /**
     * Null while no worker runs; the worker compares itself with this field to learn whether it is
     * still the current one.
     */
    private static Thread sRequestThread;

    public final BatterySipper sipper;
    /** First package of the sipper's uid; null for entries that are not apps. */
    public String defaultPackageName;

    private final Context mContext;
    private final Handler mHandler;
    /**
     * Volatile because the worker thread writes these while other threads read them through the
     * getters.
     */
    private volatile String mName;
    private volatile Drawable mIcon;

    private static class NameAndIcon {
        String name;
        Drawable icon;
    }

    /**
     * The framed-avatar resources are accepted for the callers' signature; user icons are drawn
     * unframed.
     */
    public static void setRes(CircleFramedDrawableRes circleRes, BatteryEntryRes res) {
        sRes = res;
    }

    public BatteryEntry(Context context, Handler handler, UserManager um, BatterySipper sipper) {
        mContext = context;
        mHandler = handler;
        this.sipper = sipper;
        // Read into a local once, so the whole switch uses one resource set.
        final BatteryEntryRes r = sRes;
        switch (sipper.drainType) {
            case IDLE:
                set(r.stringPower_idle, r.drawableIc_settings_phone_idle);
                break;
            case CELL:
                set(r.stringPower_cell, r.drawableIc_settings_cell_standby);
                break;
            case PHONE:
                set(r.stringPower_phone, r.drawableIc_settings_voice_calls);
                break;
            case WIFI:
                set(r.stringPower_wifi, r.drawableIc_settings_wifi);
                break;
            case BLUETOOTH:
                set(r.stringPower_bluetooth, r.drawableIc_settings_bluetooth);
                break;
            case SCREEN:
                set(r.stringPower_screen, r.drawableIc_settings_display);
                break;
            case FLASHLIGHT:
                set(r.stringPower_flashlight, 0);
                break;
            case UNACCOUNTED:
                set(r.stringPower_unaccounted, r.drawableIc_power_system);
                break;
            case OVERCOUNTED:
                set(r.stringPower_overcounted, r.drawableIc_power_system);
                break;
            case USER:
                setUser(r, um);
                break;
            case APP:
                setApp(r);
                break;
            default:
                set(r.stringUnknown, 0);
                break;
        }
    }

    /** A zero id leaves the label or icon null. */
    private void set(int stringId, int drawableId) {
        mName = stringId != 0 ? mContext.getString(stringId) : null;
        mIcon = drawableId != 0 ? mContext.getDrawable(drawableId) : null;
    }

    private void setUser(BatteryEntryRes r, UserManager um) {
        final UserInfo info = um.getUserInfo(sipper.userId);
        if (info == null) {
            set(r.stringRunning_process_item_removed_user_label, 0);
        } else if (info.isManagedProfile()) {
            set(r.stringManaged_user_title, r.drawableIc_corp_icon);
        } else {
            // With a zero string id, the plain user name is used instead of the formatted label.
            mName = r.stringRunning_process_item_user_label != 0
                    ? mContext.getString(r.stringRunning_process_item_user_label, info.name)
                    : info.name;
            final Bitmap avatar = um.getUserIcon(sipper.userId);
            mIcon = avatar != null ? new BitmapDrawable(mContext.getResources(), avatar) : null;
        }
    }

    private void setApp(BatteryEntryRes r) {
        final int uid = sipper.getUid();
        // Root and media-server uids get fixed labels and no package, so defaultPackageName stays
        // null for them.
        if (uid == Process.ROOT_UID) {
            set(r.stringProcess_kernel_label, 0);
            return;
        }
        if (uid == Process.MEDIA_UID) {
            set(r.stringProcess_mediaserver_label, 0);
            return;
        }
        final String[] packages = mContext.getPackageManager().getPackagesForUid(uid);
        if (packages == null || packages.length == 0) {
            set(r.stringUnknown, 0);
            return;
        }
        // When several packages share the uid, only the first gives the label and icon.
        defaultPackageName = packages[0];
        NameAndIcon cached;
        synchronized (sUidCache) {
            cached = sUidCache.get(uid);
        }
        // Three paths: a cache hit is used at once; without a handler the load blocks here;
        // otherwise placeholders are shown and the entry is queued.
        if (cached != null) {
            mName = cached.name;
            mIcon = cached.icon;
        } else if (mHandler == null) {
            loadNameAndIcon();
        } else {
            mName = defaultPackageName;
            mIcon = mContext.getPackageManager().getDefaultActivityIcon();
            synchronized (sRequestQueue) {
                sRequestQueue.add(this);
                // Wakes the worker if it waits on an empty queue; before startRequestQueue the
                // entry simply stays in the list.
                sRequestQueue.notifyAll();
            }
        }
    }

    /** Reads the app's label and icon from PackageManager and caches them under the uid. */
    private void loadNameAndIcon() {
        final PackageManager pm = mContext.getPackageManager();
        final NameAndIcon loaded = new NameAndIcon();
        try {
            final ApplicationInfo ai = pm.getApplicationInfo(defaultPackageName, 0);
            loaded.name = ai.loadLabel(pm).toString();
            loaded.icon = ai.loadIcon(pm);
        } catch (PackageManager.NameNotFoundException e) {
            loaded.name = defaultPackageName;
            loaded.icon = pm.getDefaultActivityIcon();
        }
        synchronized (sUidCache) {
            // Keyed by uid, so later entries with this uid skip PackageManager until
            // clearUidCache.
            sUidCache.put(sipper.getUid(), loaded);
        }
        mName = loaded.name;
        mIcon = loaded.icon;
    }

    public String getLabel() {
        return mName;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    /** Starts the background loader; entries queued before the call are served too. */
    public static void startRequestQueue() {
        synchronized (sRequestQueue) {
            if (sRequestThread == null) {
                // Only one worker exists; calling again while it runs does nothing.
                sRequestThread = new Thread(BatteryEntry::runRequestQueue, "BatteryEntry");
                sRequestThread.start();
            }
        }
    }

    /** Stops the background loader and drops the requests still queued. */
    public static void stopRequestQueue() {
        synchronized (sRequestQueue) {
            if (sRequestThread != null) {
                sRequestThread.interrupt();
                sRequestThread = null;
            }
            // Dropped entries keep their placeholder label and icon and never get a message.
            sRequestQueue.clear();
        }
    }

    public static void clearUidCache() {
        synchronized (sUidCache) {
            sUidCache.clear();
        }
    }

    private static void runRequestQueue() {
        while (true) {
            final BatteryEntry entry;
            synchronized (sRequestQueue) {
                // A stopped or replaced worker exits here even if it was busy loading, because
                // stopRequestQueue nulls or replaces the field.
                if (sRequestThread != Thread.currentThread()) {
                    return;
                }
                if (sRequestQueue.isEmpty()) {
                    try {
                        // The interrupt from stopRequestQueue ends this wait; continue re-checks
                        // ownership and the queue after any wakeup.
                        sRequestQueue.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                    continue;
                }
                entry = sRequestQueue.remove(0);
            }
            // Loading runs outside the lock so new requests are not blocked; mHandler is non-null
            // because only entries with a handler are queued.
            entry.loadNameAndIcon();
            entry.mHandler.sendMessage(
                    entry.mHandler.obtainMessage(BatteryEntryEx.MSG_UPDATE_NAME_ICON, entry));
        }
    }
}
