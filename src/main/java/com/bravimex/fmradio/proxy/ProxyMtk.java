/*
 * Puts a uniform FM-radio proxy interface over the MTK native layer by forwarding device, tuning,
 * seek, scan, RDS and antenna calls to static FmNative methods and returning their results
 * unchanged. Many of the other methods only log and answer with fixed values. Every public method
 * first writes its name, and sometimes its arguments, through log. The only instance state is the
 * callback reference, which initCompatible sets and unInitCompatible clears.
 */
package com.bravimex.fmradio.proxy;

import android.util.Log;

import qcom.fmradio.FmConfig;
import qcom.fmradio.FmRxEvCallbacksAdaptor;
import qcom.fmradio.FmRxRdsData;

public class ProxyMtk extends ProxyBase {
    private static final String TAG = "AFM_ProxyMtk";
    /**
     * A compile-time constant, so log writes every call at debug level while it is true and does
     * nothing when it is false.
     */
    private static final boolean DEBUG = true;

    /**
     * Null until initCompatible runs and null again after unInitCompatible.
     */
    private ProxyCallback mProxyCallBack = null;

    /**
     * Only the callback argument is stored.
     */
    public void initCompatible(ProxyCallback callback, FmRxEvCallbacksAdaptor adaptor) {
        log("initCompatible<<<---");
        mProxyCallBack = callback;
    }

    /**
     * Dropping the reference makes a second call harmless, because it just assigns null again.
     */
    public void unInitCompatible() {
        log("unInitCompatible<<<---");
        mProxyCallBack = null;
    }

    public boolean openDevice() {
        log("openDevice<<<---");
        // The native result is passed straight back with no extra checks, so a failed open shows
        // up only as the returned boolean.
        return FmNative.openDev();
    }

    public boolean closeDevice() {
        log("closeDevice<<<---");
        return FmNative.closeDev();
    }

    public boolean powerUp(float frequency){
        log("powerUp<<<---[frequency: "+frequency+"]");
        return FmNative.powerUp(frequency);
    }

    public boolean powerDown(){
        log("powerDown<<<---");
        // Always passes the fixed argument 0, so callers cannot choose how the native power-down
        // behaves.
        return FmNative.powerDown(0);
    }

    public int setMute(boolean mute){
        log("setMute<<<---[mute: "+mute+"]");
        return FmNative.setMute(mute);
    }

    /**
     * Only logs, so the given config has no effect on the device.
     */
    public void setFmConfig(FmConfig config) {
        log("setFmConfig<<<---");
    }

    public boolean tune(float frequency){
        log("tune<<<---[frequency: "+frequency+"]");
        return FmNative.tune(frequency);
    }

    /**
     * Only logs, so the notch setting is not passed to the device.
     */
    public void setNotchFilter(boolean notch) {
        log("setNotchFilter<<<---");
    }

    // Not backed by the MTK driver: these only log and return a fixed value
    public boolean getInternalAntenna() {
        log("getInternalAntenna<<<---");
        return false;
    }
    public boolean setInternalAntenna(boolean internal) {
        log("setInternalAntenna<<<---");
        return true;
    }
    public boolean setAnalogMode(boolean analog) {
        log("setAnalogMode<<<---");
        return true;
    }
    public boolean enable() {
        log("enable<<<---");
        return true;
    }
    public boolean disable() {
        log("disable<<<---");
        return true;
    }

    public boolean reset() {
        log("reset<<<---");
        return true;
    }

    public boolean configure() {
        log("configure<<<---");
        return true;
    }

    public boolean setStation(float freq) {
        log("setStation<<<---");
        return true;
    }

    public boolean searchStations(int searchMode, int scanDwellPeriod, int searchDir) {
        log("searchStations<<<---");
        return true;
    }

    public boolean searchStationList(int searchListMode, int searchDir, int maxStations, int pty) {
        log("searchStationList<<<---");
        return true;
    }

    public boolean cancelSearch() {
        log("cancelSearch<<<---");
        return true;
    }

    /**
     * Returns a one-element array holding 0 rather than an empty one, so callers see length 1 with
     * no stations behind it.
     */
    public int[] getStationList() {
        log("getStationList<<<---");
        return new int[1];
    }

    public boolean setPowerMode(int mode) {
        log("setPowerMode<<<---");
        return true;
    }

    /**
     * Every int getter in this block returns -1, while its matching setter returns true, so a set
     * followed by a get never reads back the written value.
     */
    public int getPowerMode () {
        log("getPowerMode<<<---");
        return -1;
    }

    public boolean enableAFjump(boolean enable) {
        log("enableAFjump<<<---");
        return true;
    }

    public boolean setStereoMode(boolean mode) {
        log("setStereoMode<<<---");
        return true;
    }

    public boolean setRawRdsGrpMask() {
        log("setRawRdsGrpMask<<<---");
        return true;
    }

    /**
     * Returns null, so callers must check the result before reading PS data.
     */
    public FmRxRdsData getPSInfo() {
        log("getPSInfo<<<---");
        return null;
    }


    /**
     * Returns null in the same way as getPSInfo, whereas the RT+ and ERT getters below return a
     * fresh empty object on each call.
     */
    public FmRxRdsData getRTInfo() {
        log("getRTInfo<<<---");
        return null;
    }


    public int[] getAFInfo() {
        log("getAFInfo<<<---");
        return new int[1];
    }

    public RxRdsData getRTPlusInfo() {
        log("getRTPlusInfo<<<---");
        return new RxRdsData();
    }

    public RxRdsData getERTInfo() {
        log("getERTInfo<<<---");
        return new RxRdsData();
    }

    /**
     * Always returns -1, while readRssi further down gets its value from FmNative, so the two
     * signal-strength methods can disagree.
     */
    public int getRssi () {
        log("getRssi<<<---");
        return -1;
    }

    public int getIoverc () {
        log("getIoverc<<<---");
        return -1;
    }

    public int getIntDet () {
        log("getIntDet<<<---");
        return -1;
    }

    public int getMpxDcc () {
        log("getMpxDcc<<<---");
        return -1;
    }

    /**
     * Only logs, so the injection setting never reaches the device.
     */
    public void setHiLoInj(int inj) {
        log("setHiLoInj<<<---");
    }

    public int getSINR () {
        log("getSINR<<<---");
        return -1;
    }

    public boolean setSINRsamples (int val) {
        log("setSINRsamples<<<---");
        return true;
    }

    public int getSINRsamples() {
        log("getSINRsamples<<<---");
        return -1;
    }

    public boolean setSINRThreshold(int val) {
        log("setSINRThreshold<<<---");
        return true;
    }

    public int getSINRThreshold() {
        log("getSINRThreshold<<<---");
        return -1;
    }

    public boolean setOnChannelThreshold (int val) {
        log("setOnChannelThreshold<<<---");
        return true;
    }

    public boolean setOffChannelThreshold (int val) {
        log("setOffChannelThreshold<<<---");
        return true;
    }

    public int getSearchAlgoType() {
        log("getSearchAlgoType<<<---");
        return -1;
    }

    public boolean setSearchAlgoType(int val) {
        log("setSearchAlgoType<<<---");
        return true;
    }

    public int getSinrFirstStage() {
        log("getSinrFirstStage<<<---");
        return -1;
    }

    public boolean setSinrFirstStage(int val) {
        log("setSinrFirstStage<<<---");
        return true;
    }

    public int getRmssiFirstStage() {
        log("getRmssiFirstStage<<<---");
        return -1;
    }

    public boolean setRmssiFirstStage(int val) {
        log("setRmssiFirstStage<<<---");
        return true;
    }

    public int getCFOMeanTh() {
        log("getCFOMeanTh<<<---");
        return -1;
    }

    public boolean setCFOMeanTh(int val) {
        log("setCFOMeanTh<<<---");
        return true;
    }

    public boolean setAFJumpRmssiTh(int val) {
        log("setAFJumpRmssiTh<<<---");
        return true;
    }

    public boolean setGdChRmssiTh(int val) {
        log("setGdChRmssiTh<<<---");
        return true;
    }

    public boolean setAFJumpRmssiSamples(int val) {
        log("setAFJumpRmssiSamples<<<---");
        return true;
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

    public boolean setPSRxRepeatCount(int val) {
        log("setPSRxRepeatCount<<<---");
        return true;
    }

    public boolean registerRdsGroupProcessing(int val) {
        log("registerRdsGroupProcessing<<<---");
        return true;
    }

    //------------------------------------------------------------
    // Calls passed through to FmNative
    //------------------------------------------------------------
    public float seek(float start, boolean isUp) {
        // Passes the start frequency and direction through and returns FmNative's float unchanged.
        log("seek<<<---[frequency: "+start+", isUp: "+isUp+"]");
        return FmNative.seek(start, isUp);
    }

    public short[] autoScan() {
        log("autoScan<<<---");
        return FmNative.autoScan();
    }

    public boolean stopScan () {
        log("stopScan<<<---");
        return FmNative.stopScan();
    }

    /**
     * Returns FmNative's int status as is, unlike the boolean stubs above that always report true.
     */
    public int setRds (boolean enable) {
        log("setRds<<<---[rdson: "+enable+"]");
        return FmNative.setRds(enable);
    }

    public short readRds () {
        log("readRds<<<---");
        return FmNative.readRds();
    }

    public byte[] getPs () {
        log("getPs<<<---");
        return FmNative.getPs();
    }

    public byte[] getLrText () {
        log("getLrText<<<---");
        return FmNative.getLrText();
    }

    public short activeAf () {
        log("activeAf<<<---");
        return FmNative.activeAf();
    }

    public int isRdsSupport () {
        log("isRdsSupport<<<---");
        return FmNative.isRdsSupport();
    }

    public int switchAntenna (int antenna) {
        log("switchAntenna<<<---[antenna: "+antenna+"]");
        return FmNative.switchAntenna(antenna);
    }

    public int readRssi () {
        log("readRssi<<<---");
        return FmNative.readRssi();
    }

    /**
     * Reads its result from FmNative, while setStereoMode above only returns true, so mono or
     * stereo control has to go through setStereoMono.
     */
    public boolean stereoMono () {
        log("stereoMono<<<---");
        return FmNative.stereoMono();
    }

    public boolean setStereoMono (boolean isMono) {
        log("setStereoMono<<<---[isMono: "+isMono+"]");
        return FmNative.setStereoMono(isMono);
    }

    public short readCapArray () {
        log("readCapArray<<<---");
        return FmNative.readCapArray();
    }

    public short readRdsBler () {
        log("readRdsBler<<<---");
        return FmNative.readRdsBler();
    }

    public short[] emcmd(short[] val) {
        // Joining the array to a string logs only its type and identity hash, not the values it
        // holds.
        log("emcmd<<<---[val: "+val+"]");
        return FmNative.emcmd(val);
    }

    public boolean emsetth(int type, int th) {
        // The log labels type as "index" and th as "value". Both are passed to FmNative in the
        // same order.
        log("emsetth<<<---[index: "+type+", value: "+th+"]");
        return FmNative.emsetth(type,th);
    }

    public int[] getHardwareVersion() {
        log("getHardwareVersion<<<---");
        return FmNative.getHardwareVersion();
    }

    // Debug log for this proxy
    private static void log(String text) {
        // The if check costs nothing at runtime when DEBUG is false, because the constant is fixed
        // at compile time.
        if(DEBUG) Log.d(TAG,text);
    }
}
