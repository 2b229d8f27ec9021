/*
 * Carries the display data for one consumer entry (icon, title, description, percentages, raw
 * value and wake-lock time) and works out its share of two totals kept in static fields. Those
 * totals are shared by every instance, so callers must set mComputedPower and mWakeLockTimeSum
 * before calling the calculate methods. While a total is zero, the matching method returns the
 * percentage it stored earlier, which starts at 0.
 */
package com.bravimex.packageinterface;

import android.graphics.drawable.Drawable;

import com.android.internal.os.BatterySipper;

public class ConsumeItem {
	 public Drawable mBadgedIcon;
	 public CharSequence mContentDescription;
	 public double mPercentOfMax;
	 public double mPercentOfTotal;
	 public String mTitle;
	 public BatteryEntry mBatteryEntry;
	 public BatterySipper.DrainType mDrainType;
	 public String mKey;
	 public String mPackageName;
	 public double mValue;
	
	 /**
	  * Static, so one total serves every item; changing it changes the result of every later
	  * calculatePercentOfComputed call on any instance.
	  */
	 public static double mComputedPower;
	 public static double mWakeLockTimeSum;
	 public double mPercentOfComputed;
	 public double mPercentOfWakeLock;
	 public long mWakeLockTime;
	
	public ConsumeItem(String key, BatteryEntry batteryEntry, BatterySipper.DrainType drainType,
			Drawable badgedIcon, CharSequence contentDescription, double percentOfMax,
			double percentOfTotal, String title, String packageName, double value,
			long wakeLockTime) {
		this.mKey = key;
		this.mBatteryEntry = batteryEntry;
		this.mDrainType = drainType;
		this.mBadgedIcon = badgedIcon;
		this.mContentDescription = contentDescription;
		this.mPercentOfMax = percentOfMax;
		this.mPercentOfTotal = percentOfTotal;
		this.mTitle = title;
		this.mPackageName = packageName;
		this.mValue = value;
		// Starts at 0 so that calculatePercentOfComputed returns 0 until mComputedPower is
		// non-zero.
		mPercentOfComputed = 0;
		this.mWakeLockTime = wakeLockTime;
		mPercentOfWakeLock = 0;
	}
	
	public double calculatePercentOfComputed() {
        double percent = 0;
        if (mComputedPower != 0) {
            // Example: mValue 5 with mComputedPower 200 gives 5 / 200 * 100 = 2.5. Any result at
            // or below 0.01, including 0 or a negative share, is raised to 0.01 on the next line.
            percent = mValue / mComputedPower * 100.0;
            // never report less than 0.01 percent
            percent = (percent <= 0.01) ? 0.01 : percent;
            mPercentOfComputed = percent;
        }
        return mPercentOfComputed;
    }
	
	public double calculatePercentOfWakeLock() {
        double percent = 0;
        if (mWakeLockTimeSum != 0) {
            // The long time is divided by the double sum, so this is floating-point division. For
            // example, 30 / 1200.0 * 100 = 2.5, and any share at or below 0.01 is raised to 0.01.
            percent = mWakeLockTime / mWakeLockTimeSum * 100.0;
            percent = (percent <= 0.01) ? 0.01 : percent;
            mPercentOfWakeLock = percent;
        }

        return mPercentOfWakeLock;
    }

}
