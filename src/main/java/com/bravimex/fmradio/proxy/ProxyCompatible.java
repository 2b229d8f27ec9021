/*
 * Front object whose constructor picks one back end from a platform code; every public radio
 * method after that forwards its arguments to that back end and returns its result unchanged. The
 * back end is a ProxyQcom for PLATFORM_QCOM, a ProxyMtk for PLATFORM_MTK, and a plain ProxyBase
 * for any other code, whose methods do nothing and return failure values. initCompatible stores
 * the ProxyCallback here and hands both callbacks to the back end; unInitCompatible clears the
 * stored one. notifyServiceStateChanged delivers bundles only while a callback is stored. The
 * public constants give callers mode, direction and flag values to pass through these methods.
 */
package com.bravimex.fmradio.proxy;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import qcom.fmradio.FmConfig;
import qcom.fmradio.FmRxEvCallbacksAdaptor;
import qcom.fmradio.FmRxRdsData;

public class ProxyCompatible {

	private static final String TAG = ProxyConfig.TAG + "ProxyCompatible";
	private static final boolean DEBUG = ProxyConfig.G_DEBUG;

	private Context mContext = null;
	/**
	 * Assigned in every branch of the constructor, so it is never null afterwards; most methods
	 * below call it without a null check.
	 */
	private ProxyBase mProxy = null;
	/**
	 * Holds whatever initCompatible passed, and null again after unInitCompatible.
	 */
	private ProxyCallback mProxyCallBack = null;

	/**
	 * One bit per flag, so flags combine with OR; for example RT plus PS gives 0x0003. No flag
	 * uses 0x0008.
	 */
	public static final int FM_RX_RDS_GRP_RT_EBL     = 0x0001;
	public static final int FM_RX_RDS_GRP_PS_EBL     = 0x0002;
	public static final int FM_RX_RDS_GRP_AF_EBL     = 0x0004;
	public static final int FM_RX_RDS_GRP_PS_SIMPLE_EBL  =    0x0010;


	// For Search APIs
	public static final int FM_RX_SRCH_MODE_SEEK     = 0;
	public static final int FM_RX_SRCH_MODE_SCAN     = 1;
	public static final int FM_RX_SRCHRDS_MODE_SEEK_PTY  = 4;
	public static final int FM_RX_SRCHRDS_MODE_SCAN_PTY  = 5;
	public static final int FM_RX_SRCHRDS_MODE_SEEK_PI   = 6;
	public static final int FM_RX_SRCHRDS_MODE_SEEK_AF   = 7;
	/**
	 * These list modes fill the gaps 2 and 3 between the plain seek and scan modes and the RDS
	 * modes 4 to 7, then continue at 8 and 9, so no two search or list modes share a value.
	 */
	public static final int FM_RX_SRCHLIST_MODE_STRONG = 2;
	public static final int FM_RX_SRCHLIST_MODE_WEAK = 3;
	public static final int FM_RX_SRCHLIST_MODE_STRONGEST = 8;
	public static final int FM_RX_SRCHLIST_MODE_WEAKEST = 9;
	/**
	 * Passed as searchDir: 1 searches up, 0 searches down.
	 */
	public static final int FM_RX_SEARCHDIR_UP   = 1;
	public static final int FM_RX_SEARCHDIR_DOWN = 0;

	public static final int FM_RX_DWELL_PERIOD_1S   = 1;
	public static final int FM_RX_DWELL_PERIOD_2S   = 2;
	/**
	 * A value for the maxStations argument of searchStationList.
	 */
	public static final int FM_RX_SRCHLIST_MAX_STATIONS =   12;

	/**
	 * The two values accepted as the argument of setPowerMode.
	 */
	public static final int FM_RX_NORMAL_POWER_MODE = 0;
	public static final int FM_RX_LOW_POWER_MODE    = 1;

	/**
	 * type selects the back end once, and no setter can change it later; context reaches only the
	 * Qcom back end. Any other value, including PLATFORM_INVALID (-1), is logged and falls back to
	 * ProxyBase, so later calls return failure values instead of throwing on a null delegate.
	 */
	public ProxyCompatible(Context context, int type) {
		mContext = context;
		switch(type) {
		case ProxyConfig.PLATFORM_QCOM:
			mProxy = new ProxyQcom(context);
			break;
		case ProxyConfig.PLATFORM_MTK:
			mProxy = new ProxyMtk();
			break;
		default:
			log("Error: Compatible Platform[1-qcom;2-mtk]: " + type);
			mProxy = new ProxyBase();
			break;
		}
	}

	/**
	 * Stores pCallback before delegating, so the same ProxyCallback is kept here and given to the
	 * back end; the FmRxEvCallbacksAdaptor goes only to the back end.
	 */
	public void initCompatible(ProxyCallback pCallback,
			FmRxEvCallbacksAdaptor callback) {
		mProxyCallBack = pCallback;
		if (mProxy != null) {
			mProxy.initCompatible(pCallback, callback);
		}
	}

	/**
	 * Clears the stored callback first, so notifyServiceStateChanged drops every bundle from then
	 * on.
	 */
	public void unInitCompatible() {
		mProxyCallBack = null;
		if (mProxy != null) {
			mProxy.unInitCompatible();
		}
	}

	/**
	 * From here on each method forwards straight to mProxy; results, including the base class's
	 * false, -1, null and one-element arrays, reach the caller unchanged.
	 */
	public boolean openDevice() {
		return mProxy.openDevice();
	}

	public boolean closeDevice() {
		return mProxy.closeDevice();
	}

	public boolean powerUp(float frequency) {
		return mProxy.powerUp(frequency);
	}

	public boolean powerDown() {
		return mProxy.powerDown();
	}

	public int setMute(boolean mute_state) {
		return mProxy.setMute(mute_state);
	}

	public void setFmConfig(FmConfig config) {
		mProxy.setFmConfig(config);
	}

	public boolean tune(float frequency) {
		return mProxy.tune(frequency);
	}

	public void setNotchFilter(boolean enable){
		mProxy.setNotchFilter(enable);
	}

	public boolean getInternalAntenna() {
		return mProxy.getInternalAntenna();
	}

	public boolean setInternalAntenna(boolean bInt) {
		return mProxy.setInternalAntenna(bInt);
	}

	public boolean setAnalogMode(boolean bEnable) {
		return mProxy.setAnalogMode(bEnable);
	}

	public boolean enable() {
		return mProxy.enable();
	}

	public boolean disable() {
		return mProxy.disable();
	}

	public boolean isFmEnable() {
		return mProxy.isFmEnable();
	}

	public boolean reset() {
		return mProxy.reset();
	}

	public boolean configure() {
		return mProxy.configure();
	}

	public boolean setStation(float station) {
		return mProxy.setStation(station);
	}

	public boolean searchStations(int searchMode, int scanDwellPeriod, int searchDir) {
		return mProxy.searchStations(searchMode, scanDwellPeriod, searchDir);
	}

	public boolean searchStationList(int searchListMode, int searchDir, int maxStations, int pty){
	    return mProxy.searchStationList(searchListMode, searchDir, maxStations, pty);
	}

	public boolean cancelSearch() {
		return mProxy.cancelSearch();
	}

	public int[] getStationList() {
		return mProxy.getStationList();
	}

	public boolean setPowerMode(int data) {
		return mProxy.setPowerMode(data);
	}

	public int getPowerMode() {
		return mProxy.getPowerMode();
	}

	public boolean enableAFjump(boolean data) {
		return mProxy.enableAFjump(data);
	}

	public boolean setStereoMode(boolean bEnable) {
		return mProxy.setStereoMode(bEnable);
	}

	public boolean setRawRdsGrpMask() {
		return mProxy.setRawRdsGrpMask();
	}

	public FmRxRdsData getPSInfo() {
		return mProxy.getPSInfo();
	}

	public FmRxRdsData getRTInfo() {
		return mProxy.getRTInfo();
	}

	public int[] getAFInfo() {
		return mProxy.getAFInfo();
	}

	public RxRdsData getRTPlusInfo() {
		return mProxy.getRTPlusInfo();
	}

	public RxRdsData getERTInfo() {
		return mProxy.getERTInfo();
	}

	public int getRssi() {
		return mProxy.getRssi();
	}

	public int getIoverc() {
		return mProxy.getIoverc();
	}

	public int getIntDet() {
		return mProxy.getIntDet();
	}

	public int getMpxDcc() {
		return mProxy.getMpxDcc();
	}

	public void setHiLoInj(int inj) {
		mProxy.setHiLoInj(inj);
	}

	public int getSINR() {
		return mProxy.getSINR();
	}

	public boolean setSINRsamples(int data) {
		return mProxy.setSINRsamples(data);
	}

	public int getSINRsamples() {
		return mProxy.getSINRsamples();
	}

	public boolean setSINRThreshold(int data) {
		return mProxy.setSINRThreshold(data);
	}

	public int getSINRThreshold() {
		return mProxy.getSINRThreshold();
	}

	public boolean setOnChannelThreshold(int data) {
		return mProxy.setOnChannelThreshold(data);
	}

	public boolean setOffChannelThreshold(int data) {
		return mProxy.setOffChannelThreshold(data);
	}

	public int getSearchAlgoType() {
		return mProxy.getSearchAlgoType();
	}

	public boolean setSearchAlgoType(int data) {
		return mProxy.setSearchAlgoType(data);
	}

	public int getSinrFirstStage() {
		return mProxy.getSinrFirstStage();
	}

	public boolean setSinrFirstStage(int data) {
		return mProxy.setSinrFirstStage(data);
	}

	public int getRmssiFirstStage() {
		return mProxy.getRmssiFirstStage();
	}

	public boolean setRmssiFirstStage(int data) {
		return mProxy.setRmssiFirstStage(data);
	}

	public int getCFOMeanTh() {
		return mProxy.getCFOMeanTh();
	}

	public boolean setCFOMeanTh(int data) {
		return mProxy.setCFOMeanTh(data);
	}

	public boolean setAFJumpRmssiTh(int data) {
		return mProxy.setAFJumpRmssiTh(data);
	}

	public boolean setGdChRmssiTh(int data) {
		return mProxy.setGdChRmssiTh(data);
	}

	public boolean setAFJumpRmssiSamples(int data) {
		return mProxy.setAFJumpRmssiSamples(data);
	}

	public int getAFJumpRmssiTh() {
		return mProxy.getAFJumpRmssiTh();
	}

	public int getGdChRmssiTh() {
		return mProxy.getGdChRmssiTh();
	}

	public int getAFJumpRmssiSamples() {
		return mProxy.getAFJumpRmssiSamples();
	}

	public boolean setPSRxRepeatCount(int data) {
		return mProxy.setPSRxRepeatCount(data);
	}

	public boolean registerRdsGroupProcessing(int data) {
		return mProxy.registerRdsGroupProcessing(data);
	}

	public float seek(float frequency, boolean isUp) {
		return mProxy.seek(frequency, isUp);
	}

	public short[] autoScan() {
		return mProxy.autoScan();
	}

	public boolean stopScan() {
		return mProxy.stopScan();
	}

	public int setRds(boolean enable) {
		return mProxy.setRds(enable);
	}

	public short readRds() {
		return mProxy.readRds();
	}

	public byte[] getPs() {
		return mProxy.getPs();
	}

	public byte[] getLrText() {
		return mProxy.getLrText();
	}

	public short activeAf() {
		return mProxy.activeAf();
	}

	public int isRdsSupport() {
		return mProxy.isRdsSupport();
	}

	public int switchAntenna(int antenna) {
		return mProxy.switchAntenna(antenna);
	}

	/**
	 * When the back end is a plain ProxyBase, the call is logged twice, here and in
	 * ProxyBase.readRssi.
	 */
	public int readRssi() {
		log("readRssi<<<---");
		return mProxy.readRssi();
	}

	public boolean stereoMono() {
		return mProxy.stereoMono();
	}

	public boolean setStereoMono(boolean bEnable) {
		return mProxy.setStereoMono(bEnable);
	}

	public short readCapArray() {
		log("readCapArray<<<---");
		return mProxy.readCapArray();
	}

	public short readRdsBler() {
		return mProxy.readRdsBler();
	}

	/**
	 * val is passed as the same reference, not copied, so a back end that writes into it changes
	 * the caller's array.
	 */
	public short[] emcmd(short[] val) {
		log("emcmd<<<---");
		return mProxy.emcmd(val);
	}

	public boolean emsetth(int index, int value) {
		log("emsetth<<<---");
		return mProxy.emsetth(index, value);
	}

	public int[] getHardwareVersion() {
		log("getHardwareVersion<<<---");
		return mProxy.getHardwareVersion();
	}

	/**
	 * Sends b to the stored callback only when both are non-null, and otherwise drops it silently.
	 * The log reads S_P_CMD_WHAT with getInt, which yields 0 when the key is missing, so such a
	 * bundle is still delivered.
	 */
	private void notifyServiceStateChanged(Bundle b) {
		if (mProxyCallBack != null && b != null) {
			log("notifyServiceStateChanged--CMD: "
					+ b.getInt(ProxyCallback.S_P_CMD_WHAT));
			mProxyCallBack.callback(b);
		}
	}

	/**
	 * The same debug-gated logging as ProxyBase, under this class's tag.
	 */
	private static void log(String content) {
		if (DEBUG)
			Log.d(TAG, content);
	}

}
