/*
 * Wraps the internal BatteryStatsHelper and turns its per-sipper usage into a map of ConsumeItem
 * keyed by uid or label. build must run first, because it creates the helper that every other
 * instance method uses. A typical sequence is build, then create, then refreshStats, then
 * getUsageList. getUsageList scales each sipper's share of total power by the discharge since the
 * last charge, and it resets ConsumeItem's shared static totals.
 */
package com.bravimex.packageinterface;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.BatteryStats;
import android.os.Bundle;
import android.os.Handler;
import android.os.UserHandle;
import android.os.UserManager;

import com.android.internal.os.BatterySipper;
import com.android.internal.os.BatteryStatsHelper;

import java.util.HashMap;
import java.util.List;

public class BatteryStatsHelperEx {
    private static final int MIN_POWER_THRESHOLD_MILLI_AMP = 5;
    private static final int MIN_AVERAGE_POWER_THRESHOLD_MILLI_AMP = 10;
    private static final int SECONDS_IN_HOUR = 60 * 60;
    private static final int MAX_ITEMS_TO_LIST = 10;
    
    /**
     * Null until build is called; other instance methods throw NullPointerException before that.
     */
    private BatteryStatsHelper mStatsHelper = null;
    private List<BatterySipper> usageList;
    
    private final Context mContext;

    public BatteryStatsHelperEx(Context context) {
        mContext = context;
    }

    public void build (boolean collectBatteryBroadcast) {
        mStatsHelper = new BatteryStatsHelper(mContext, collectBatteryBroadcast);
    }

    public void create(Bundle icicle) {
        mStatsHelper.create(icicle);
    }

    public void clearStats() {
        mStatsHelper.clearStats();
    }

    public void dropFile(String name) {
        BatteryStatsHelper.dropFile(mContext, name);
    }

    public void storeState() {
        mStatsHelper.storeState();
    }

    /**
     * Treats a power profile whose full-brightness screen draw is under 10 mA as invalid. For
     * example, 8 returns false, and exactly 10 returns true.
     */
    public boolean screenFullAveragePowerValid() {
        if (mStatsHelper.getPowerProfile().getAveragePower("screen.full")
                < MIN_AVERAGE_POWER_THRESHOLD_MILLI_AMP) {
            return false;
        }
        return true;
    }
    
    public void refreshStats(List<UserHandle> profiles) {
        mStatsHelper.refreshStats(BatteryStats.STATS_SINCE_CHARGED,
                profiles);
    }

    /**
     * Call after refreshStats so the helper's usage list, totals and max power are current. A
     * sipper whose computed share is 0 is skipped, which means every sipper is skipped when the
     * discharge amount is 0.
     */
    public HashMap<String, ConsumeItem> getUsageList(final UserManager um, final Handler handler) {
        int dischargeAmount = 0;
        HashMap<String, ConsumeItem> usageMap = new HashMap<String, ConsumeItem>();

        // Both are static fields shared by every ConsumeItem, so each call starts them from zero.
        ConsumeItem.mComputedPower = 0;
        ConsumeItem.mWakeLockTimeSum = 0;
        
        // Kept in a field that each call overwrites.
        usageList = mStatsHelper.getUsageList();
        dischargeAmount = getDischargeAmount();
        final int numSippers = usageList.size();
        for (int i = 0; i < numSippers; i++) {
            final BatterySipper sipper = usageList.get(i);
            // Share of total power times discharge points. For example, 50 mAh of a 200 mAh total
            // with a discharge of 40 gives 0.25 * 40 = 10.
            final double percentOfTotal =
                    ((sipper.totalPowerMah / mStatsHelper.getTotalPower()) * dischargeAmount);
            if (percentOfTotal == 0) {
                continue;
            }
            // Derives the owning user from the uid, so the icon and label below get that user's
            // badge.
            final UserHandle userHandle = new UserHandle(UserHandle.getUserId(sipper.getUid()));
            final BatteryEntry entry = new BatteryEntry(mContext, handler, um, sipper);
            final Drawable badgedIcon = um.getBadgedIconForUser(entry.getIcon(), userHandle);
            final CharSequence contentDescription = um.getBadgedLabelForUser(entry.getLabel(),
                    userHandle);
            sipper.percent = percentOfTotal;
            final String labelStr = entry.getLabel();
            final String defaultPackage = entry.defaultPackageName;
            // Entries with a uid are keyed by it, the rest by their label
            final String keyStr = sipper.uidObj != null
                    ? Integer.toString(sipper.uidObj.getUid()) : labelStr;
            
            // Scaled against the largest sipper rather than the total. For example, 30 mAh against
            // a 60 mAh max gives 50.
            final double percentOfMax = (sipper.totalPowerMah * 100) / mStatsHelper.getMaxPower();
            
            final ConsumeItem item = new ConsumeItem(keyStr,
            entry,
            sipper.drainType, 
            badgedIcon,
            contentDescription,
            percentOfMax,
            percentOfTotal, 
            labelStr,
            defaultPackage,
            sipper.totalPowerMah,
            sipper.wakeLockTimeMs);

            // A later sipper with the same key replaces the earlier item, for example two entries
            // without a uid that share a label.
            usageMap.put(keyStr, item);
        }
        return usageMap;
    }

    /**
     * Discharge since the last charge, as reported by BatteryStats; 0 when the helper has no stats
     * object.
     */
    public int getDischargeAmount() {
        int result = 0;
        BatteryStats stats = mStatsHelper.getStats();
        if (stats != null) {
            result = stats.getDischargeAmount(BatteryStats.STATS_SINCE_CHARGED);
        }
        return result;
    }

    public double getTotalPower() {
        return mStatsHelper.getTotalPower();
    }

    public double getMaxRealPower() {
        return mStatsHelper.getMaxRealPower();
    }

    public double getMaxPower() {
        return mStatsHelper.getMaxPower();
    }

    /**
     * Each isDrainType predicate compares the item's drain type to one BatterySipper.DrainType
     * constant by identity.
     */
    public boolean isDrainTypeIDLE(ConsumeItem item) {
        return item.mDrainType == BatterySipper.DrainType.IDLE;
    }

    public boolean isDrainTypeCELL(ConsumeItem item) {
        return item.mDrainType == BatterySipper.DrainType.CELL;
    }

    public boolean isDrainTypeWIFI(ConsumeItem item) {
        return item.mDrainType == BatterySipper.DrainType.WIFI;
    }

    public boolean isDrainTypeBLUETOOTH(ConsumeItem item) {
        return item.mDrainType == BatterySipper.DrainType.BLUETOOTH;
    }

    public boolean isDrainTypeFLASHLIGHT(ConsumeItem item) {
        return item.mDrainType == BatterySipper.DrainType.FLASHLIGHT;
    }

    public boolean isDrainTypeSCREEN(ConsumeItem item) {
        return item.mDrainType == BatterySipper.DrainType.SCREEN;
    }

    public boolean isDrainTypeAPP(ConsumeItem item) {
        return item.mDrainType == BatterySipper.DrainType.APP;
    }

    public boolean isDrainTypeUSER(ConsumeItem item) {
        return item.mDrainType == BatterySipper.DrainType.USER;
    }
    
    public boolean isDrainTypeUNACCOUNTED(ConsumeItem item) {
        return item.mDrainType == BatterySipper.DrainType.UNACCOUNTED;
    }
    
    public boolean isDrainTypeOVERCOUNTED(ConsumeItem item) {
        return item.mDrainType == BatterySipper.DrainType.OVERCOUNTED;
    }
}
