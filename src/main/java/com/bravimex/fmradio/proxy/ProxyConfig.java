/*
 * Shared settings: the debug switch, the log tag prefix, a device path, and the platform codes
 * that ProxyCompatible's constructor switches on.
 */
package com.bravimex.fmradio.proxy;

public class ProxyConfig {

	public static final boolean G_DEBUG = true;
	public static final String TAG = "AFM_";
	public static final String FMRADIO_DEVICE_FD_STRING = "/dev/radio0";

	public static final int PLATFORM_INVALID = -1;
	public static final int PLATFORM_QCOM = 1;
	public static final int PLATFORM_MTK = 2;

}
