// Stand-in for a platform internal absent at SDK 35; holds only the members this app calls.
package com.android.internal.os;

import android.content.Context;
import android.os.BatteryStats;
import android.os.Bundle;
import android.os.UserHandle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A helper whose usage list a caller fills (getUsageList().add) and whose stats a caller sets
 * (setStats). It collects nothing itself; the power totals are computed from the list.
 */
public class BatteryStatsHelper {

    private final Context mContext;
    private final List<BatterySipper> mUsageList = new ArrayList<BatterySipper>();
    private BatteryStats mStats;
    private PowerProfile mPowerProfile;

    /** collectBatteryBroadcast is accepted for the callers' signature; nothing is collected. */
    public BatteryStatsHelper(Context context, boolean collectBatteryBroadcast) {
        mContext = context;
    }

    /** Nothing is restored from icicle: the stats are the ones a caller sets. */
    public void create(Bundle icicle) {
    }

    /** Forgets the stats; the usage list is kept. */
    public void clearStats() {
        mStats = null;
    }

    /** Deletes the named file from the context's private files. */
    public static void dropFile(Context context, String fname) {
        context.getFileStreamPath(fname).delete();
    }

    /** Nothing to store: the stats live only in this object. */
    public void storeState() {
    }

    public PowerProfile getPowerProfile() {
        if (mPowerProfile == null) {
            mPowerProfile = new PowerProfile(mContext);
        }
        return mPowerProfile;
    }

    /** Orders the usage list by power, largest first. statsType and asUsers are not used. */
    public void refreshStats(int statsType, List<UserHandle> asUsers) {
        Collections.sort(mUsageList, (a, b) -> Double.compare(b.totalPowerMah, a.totalPowerMah));
    }

    /** The list itself, not a copy; callers add to it. */
    public List<BatterySipper> getUsageList() {
        return mUsageList;
    }

    /**
     * Summed from the list on each call, so sippers added after refreshStats count, unlike the
     * platform helper, which returns the total it worked out during refreshStats.
     */
    public double getTotalPower() {
        double total = 0;
        for (BatterySipper sipper : mUsageList) {
            total += sipper.totalPowerMah;
        }
        return total;
    }

    /**
     * Likewise read from the list on each call rather than kept from the last refreshStats.
     */
    public double getMaxPower() {
        double max = 0;
        for (BatterySipper sipper : mUsageList) {
            max = Math.max(max, sipper.totalPowerMah);
        }
        return max;
    }

    /** Like getMaxPower, leaving out the UNACCOUNTED and OVERCOUNTED accounting items. */
    public double getMaxRealPower() {
        double max = 0;
        for (BatterySipper sipper : mUsageList) {
            if (sipper.drainType != BatterySipper.DrainType.UNACCOUNTED
                    && sipper.drainType != BatterySipper.DrainType.OVERCOUNTED) {
                max = Math.max(max, sipper.totalPowerMah);
            }
        }
        return max;
    }

    /** Null until a caller sets the stats. */
    public BatteryStats getStats() {
        return mStats;
    }

    public void setStats(BatteryStats stats) {
        mStats = stats;
    }
}
