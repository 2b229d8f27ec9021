/*
 * Only declares native methods, all package-private, so only classes in the proxy package can call
 * them. The static block loads the library when the class is first initialised, before any native
 * call can run. If the library is missing, that first use fails with UnsatisfiedLinkError.
 */
package com.bravimex.fmradio.proxy;

/**
 * JNI entry points of the MTK FM chip, implemented in libfmjni. Frequencies are in MHz as floats,
 * or in 100 kHz units as shorts (881 is 88.1 MHz).
 */
public class FmNative {
    static {
        System.loadLibrary("fmjni");
    }

    static native boolean openDev();

    static native boolean closeDev();

    static native boolean powerUp(float frequency);

    static native boolean powerDown(int type);

    /** 0 on success, -1 when the chip is not powered. */
    static native int setMute(boolean mute);

    static native boolean tune(float frequency);

    /** The station found, in MHz, or -1 when there is none. */
    static native float seek(float frequency, boolean isUp);

    /** The stations found in 100 kHz units, ascending; stopScan ends the scan early. */
    static native short[] autoScan();

    static native boolean stopScan();

    static native int setRds(boolean rdson);

    /** Pending RDS event bits, cleared by the read: 0x0008 PS ready, 0x0040 radio text ready. */
    static native short readRds();

    static native byte[] getPs();

    static native byte[] getLrText();

    static native short activeAf();

    static native int isRdsSupport();

    static native int switchAntenna(int antenna);

    static native int readRssi();

    static native boolean stereoMono();

    static native boolean setStereoMono(boolean isMono);

    static native short readCapArray();

    static native short readRdsBler();

    static native short[] emcmd(short[] val);

    static native boolean emsetth(int index, int value);

    static native int[] getHardwareVersion();
}
