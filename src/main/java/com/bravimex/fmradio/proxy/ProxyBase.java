/*
 * Default FM radio back end that does no hardware work: each method except isFmEnable logs its own
 * name through log, and each non-void method returns a fixed result meaning nothing was done.
 * Boolean calls return false, numeric ones -1, the two FmRxRdsData getters null, array getters a
 * fresh one-element array and the RxRdsData getters a new RxRdsData. ProxyCompatible holds one of
 * these as its delegate and uses a plain instance when the platform code is unknown. ProxyQcom and
 * ProxyMtk are assigned to the same ProxyBase-typed field, so they are subclasses of it. No method
 * keeps state, so calls may come in any order.
 */
package com.bravimex.fmradio.proxy;

import android.util.Log;

import qcom.fmradio.FmConfig;
import qcom.fmradio.FmRxEvCallbacksAdaptor;
import qcom.fmradio.FmRxRdsData;

public class ProxyBase {

	/**
	 * The shared ProxyConfig prefix plus the class name, so the tag reads AFM_ProxyBase.
	 */
	private static final String TAG = ProxyConfig.TAG + "ProxyBase";
	/**
	 * Compile-time constant read by log, so switching debug output on or off needs a rebuild.
	 */
	private static final boolean DEBUG = ProxyConfig.G_DEBUG;

	/**
	 * Keeps neither callback, so with this class no events ever reach the caller.
	 */
	public void initCompatible(ProxyCallback pCallback, FmRxEvCallbacksAdaptor callback) {
		log("initCompatible<<<---");
	}

	public void unInitCompatible() {
		log("unInitCompatible<<<---");
	}

	/**
	 * false tells the caller the device was not opened; the other boolean methods below use the
	 * same false-means-not-done result.
	 */
	public boolean openDevice() {
		log("openDevice<<<---");
		return false;
	}

	public boolean closeDevice() {
		log("closeDevice<<<---");
		return false;
	}

	public boolean powerUp(float frequency) {
		log("powerUp<<<---");
		return false;
	}

	public boolean powerDown() {
		log("powerDown<<<---");
		return false;
	}

	/**
	 * Returns an int status rather than a boolean, with -1 as the failure value used by the int
	 * getters here as well.
	 */
	public int setMute(boolean mute_state) {
		log("setMute<<<---");
		return -1;
	}

	public void setFmConfig(FmConfig config) {
		log("setFmConfig<<<---");
	}

	public boolean tune(float frequency) {
		log("tune<<<---");
		return false;
	}

	public void setNotchFilter(boolean enable){
		log("setNotchFilter<<<---");
	}

	public boolean getInternalAntenna() {
		log("getInternalAntenna<<<---");
		return false;
	}

	public boolean setInternalAntenna(boolean bInt) {
		log("setInternalAntenna<<<---");
		return false;
	}

	public boolean setAnalogMode(boolean bEnable) {
		log("setAnalogMode<<<---");
		return false;
	}

	public boolean enable() {
		log("enable<<<---");
		return false;
	}

	public boolean disable() {
		log("disable<<<---");
		return false;
	}

	public boolean reset() {
		log("reset<<<---");
		return false;
	}

	public boolean configure() {
		log("configure<<<---");
		return false;
	}

	public boolean setStation(float station) {
		log("setStation<<<---");
		return false;
	}

	public boolean searchStations(int searchMode, int scanDwellPeriod, int searchDir) {
		log("searchStations<<<---");
		return false;
	}

	public boolean searchStationList(int searchListMode, int searchDir, int maxStations, int pty){
	    log("searchStationList<<<---");
	    return false;
	}

	public boolean cancelSearch() {
		log("cancelSearch<<<---");
		return false;
	}

	/**
	 * Returns a one-element array holding 0 rather than an empty array or null, so a caller that
	 * checks only the length sees one entry; getAFInfo, autoScan, getPs, getLrText, emcmd and
	 * getHardwareVersion do the same.
	 */
	public int[] getStationList() {
		log("getStationList<<<---");
		return new int[1];
	}

	public boolean setPowerMode(int data) {
		log("setPowerMode<<<---");
		return false;
	}

	public int getPowerMode() {
		log("getPowerMode<<<---");
		return -1;
	}

	public boolean enableAFjump(boolean data) {
		log("enableAFjump<<<---");
		return false;
	}

	public boolean setStereoMode(boolean bEnable) {
		log("setStereoMode<<<---");
		return false;
	}

	public boolean setRawRdsGrpMask() {
		log("setRawRdsGrpMask<<<---");
		return false;
	}

	/**
	 * Returns null, unlike the RxRdsData getters, so callers must null-check the result; getRTInfo
	 * behaves the same way.
	 */
	public FmRxRdsData getPSInfo() {
		log("getPSInfo<<<---");
		return null;
	}

	public FmRxRdsData getRTInfo() {
		log("getRTInfo<<<---");
		return null;
	}

	public int[] getAFInfo() {
		log("getAFInfo<<<---");
		return new int[1];
	}

	/**
	 * A new RxRdsData is made on each call, so the result is never null and never shared between
	 * callers; getERTInfo does the same.
	 */
	public RxRdsData getRTPlusInfo() {
		log("getRTPlusInfo<<<---");
		return new RxRdsData();
	}

	public RxRdsData getERTInfo() {
		log("getERTInfo<<<---");
		return new RxRdsData();
	}

	public int getRssi() {
		log("getRssi<<<---");
		return -1;
	}

	public int getIoverc() {
		log("getIoverc<<<---");
		return -1;
	}

	public int getIntDet() {
		log("getIntDet<<<---");
		return -1;
	}

	public int getMpxDcc() {
		log("getMpxDcc<<<---");
		return -1;
	}

	public void setHiLoInj(int inj) {
		log("setHiLoInj<<<---");
	}

	public int getSINR() {
		log("getSINR<<<---");
		return -1;
	}

	public boolean setSINRsamples(int data) {
		log("setSINRsamples<<<---");
		return false;
	}

	public int getSINRsamples() {
		log("getSINRsamples<<<---");
		return -1;
	}

	public boolean setSINRThreshold(int data) {
		log("setSINRThreshold<<<---");
		return false;
	}

	public int getSINRThreshold() {
		log("getSINRThreshold<<<---");
		return -1;
	}

	public boolean setOnChannelThreshold(int data) {
		log("setOnChannelThreshold<<<---");
		return false;
	}

	public boolean setOffChannelThreshold(int data) {
		log("setOffChannelThreshold<<<---");
		return false;
	}

	public int getSearchAlgoType() {
		log("getSearchAlgoType<<<---");
		return -1;
	}

	public boolean setSearchAlgoType(int data) {
		log("setSearchAlgoType<<<---");
		return false;
	}

	public int getSinrFirstStage() {
		log("getSinrFirstStage<<<---");
		return -1;
	}

	public boolean setSinrFirstStage(int data) {
		log("setSinrFirstStage<<<---");
		return false;
	}

	public int getRmssiFirstStage() {
		log("getRmssiFirstStage<<<---");
		return -1;
	}

	public boolean setRmssiFirstStage(int data) {
		log("setRmssiFirstStage<<<---");
		return false;
	}

	public int getCFOMeanTh() {
		log("getCFOMeanTh<<<---");
		return -1;
	}

	public boolean setCFOMeanTh(int data) {
		log("setCFOMeanTh<<<---");
		return false;
	}

	public boolean setAFJumpRmssiTh(int data) {
		log("setAFJumpRmssiTh<<<---");
		return false;
	}

	public boolean setGdChRmssiTh(int data) {
		log("setGdChRmssiTh<<<---");
		return false;
	}

	public boolean setAFJumpRmssiSamples(int data) {
		log("setAFJumpRmssiSamples<<<---");
		return false;
	}

	public int getAFJumpRmssiTh() {
		log("getAFJumpRmssiTh<<<---");
		return -1;
	}

	public int getGdChRmssiTh() {
		log("getGdChRmssiTh<<<---");
		return -1;
	}

	public int getAFJumpRmssiSamples() {
		log("getAFJumpRmssiSamples<<<---");
		return -1;
	}

	public boolean setPSRxRepeatCount(int data) {
		log("setPSRxRepeatCount<<<---");
		return false;
	}

	public boolean registerRdsGroupProcessing(int data) {
		log("registerRdsGroupProcessing<<<---");
		return false;
	}

	/**
	 * The int -1 widens to -1.0f, the failure value for a seek result.
	 */
	public float seek(float frequency, boolean isUp) {
		log("seek<<<---");
		return -1;
	}

	public short[] autoScan() {
		log("autoScan<<<---");
		return new short[1];
	}

	public boolean stopScan() {
		log("stopScan<<<---");
		return false;
	}

	public int setRds(boolean enable) {
		log("setRds<<<---");
		return -1;
	}

	public short readRds() {
		log("readRds<<<---");
		return -1;
	}

	public byte[] getPs() {
		log("getPs<<<---");
		return new byte[1];
	}

	public byte[] getLrText() {
		log("getLrText<<<---");
		return new byte[1];
	}

	public short activeAf() {
		log("activeAf<<<---");
		return -1;
	}

	public int isRdsSupport() {
		log("isRdsSupport<<<---");
		return -1;
	}

	public int switchAntenna(int antenna) {
		log("switchAntenna<<<---");
		return -1;
	}

	public int readRssi() {
		log("readRssi<<<---");
		return -1;
	}

	public boolean stereoMono() {
		log("stereoMono<<<---");
		return false;
	}

	public boolean setStereoMono(boolean bEnable) {
		log("setStereoMono<<<---");
		return false;
	}

	/**
	 * Unlike the other methods here it does not log, so frequent polling leaves no trace in the
	 * log.
	 */
	public boolean isFmEnable() {
		return false;
	}

	public short readCapArray() {
		log("readCapArray<<<---");
		return -1;
	}

	public short readRdsBler() {
		log("readRdsBler<<<---");
		return -1;
	}

	/**
	 * val is not read; the result is a new one-element array whatever is passed in.
	 */
	public short[] emcmd(short[] val) {
		log("emcmd<<<---");
		return new short[1];
	}

	public boolean emsetth(int index, int value) {
		log("emsetth<<<---");
		return false;
	}

	public int[] getHardwareVersion() {
		log("getHardwareVersion<<<---");
		return new int[1];
	}

	/**
	 * Writes at debug level only when DEBUG is true; being private and static, subclasses cannot
	 * call it.
	 */
	private static void log(String content) {
		if (DEBUG)
			Log.d(TAG, content);
	}
}
