/*
 * Lets callers reach BatteryEntry's static resource setup, request queue and uid cache, and build
 * an entry from a BatterySipper using the context given at construction. setRes and the queue and
 * cache calls act on BatteryEntry's static state, which all instances share. newObject replaces
 * the held entry. The uid getters read from the entry passed in, not the held one.
 */
package com.bravimex.packageinterface;

import android.content.Context;
import android.os.Handler;
import android.os.UserManager;

import com.android.internal.os.BatterySipper;

public class BatteryEntryEx {

    private BatteryEntry entry;
    private final Context mContext;

    public static final int MSG_UPDATE_NAME_ICON = 1;
    public static final int MSG_REPORT_FULLY_DRAWN = 2;

    public BatteryEntryEx(Context context) {
        mContext = context;
    }

    public void setRes(CircleFramedDrawableRes circleRes, BatteryEntryRes res) {
        BatteryEntry.setRes(circleRes, res);
    }

    public void newObject(Handler handler, UserManager um, BatterySipper sipper) {
        entry = new BatteryEntry(mContext, handler, um, sipper);
    }

    public void startRequestQueue() {
        BatteryEntry.startRequestQueue();
    }

    public void stopRequestQueue() {
        BatteryEntry.stopRequestQueue();
    }

    public void clearUidCache() {
        BatteryEntry.clearUidCache();
    }

    /**
     * Throws NullPointerException if the sipper has no uid object.
     */
    public int getObjUid(BatteryEntry entry) {
        return entry.sipper.uidObj.getUid();
    }

    public int getSipperUid(BatteryEntry entry) {
        return entry.sipper.getUid();
    }
}
