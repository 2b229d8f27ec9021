// Stand-in for a platform internal absent at SDK 35; holds only the members this app calls.
package com.android.internal.os;

import android.os.BatteryStats;

/**
 * One consumer of battery power: an app (uidObj set) or a hardware or accounting item.
 */
public class BatterySipper {

    public enum DrainType {
        IDLE, CELL, PHONE, WIFI, BLUETOOTH, SCREEN, FLASHLIGHT, APP, USER, UNACCOUNTED, OVERCOUNTED
    }

    public DrainType drainType;
    /** Set for APP sippers; null for the others. */
    public BatteryStats.Uid uidObj;
    /** The user a USER sipper stands for. */
    public int userId;
    public double totalPowerMah;
    public double percent;
    public long wakeLockTimeMs;

    public BatterySipper(DrainType drainType, BatteryStats.Uid uid, double value) {
        this.drainType = drainType;
        this.uidObj = uid;
        this.totalPowerMah = value;
    }

    /** 0 when there is no uidObj. */
    public int getUid() {
        return uidObj != null ? uidObj.getUid() : 0;
    }
}
