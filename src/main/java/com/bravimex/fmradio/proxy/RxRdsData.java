/*
 * Mutable holder for one FmRxRdsData, letting proxy methods return RDS results as their own type.
 */
package com.bravimex.fmradio.proxy;

import qcom.fmradio.FmRxRdsData;

public class RxRdsData {
    public FmRxRdsData mFmRxRdsData = null;

    public void setFmRxRdsData(FmRxRdsData fmRxRdsData) {
        mFmRxRdsData = fmRxRdsData;
    }

    public FmRxRdsData getFmRxRdsData() {
        return mFmRxRdsData;
    }
}
