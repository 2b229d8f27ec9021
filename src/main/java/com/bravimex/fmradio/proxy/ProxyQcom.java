/*
 * Adapts the FM control calls declared by ProxyBase onto one FmReceiver from the qcom.fmradio
 * library. initCompatible must run first to create the receiver, and setFmConfig must store a
 * config before enable or configure is called. Each method that uses the receiver first checks it,
 * throws RuntimeException when it is absent, and passes its arguments through unchanged. The other
 * overrides only log and return a fixed value without touching the receiver. enable and disable
 * keep isFmEnabled in step with successful calls, isFmEnable reports that cached flag, and each
 * override logs its own name on entry.
 */
package com.bravimex.fmradio.proxy;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import qcom.fmradio.FmConfig;
import qcom.fmradio.FmReceiver;
import qcom.fmradio.FmRxEvCallbacksAdaptor;
import qcom.fmradio.FmRxRdsData;

public class ProxyQcom extends ProxyBase {
    /**
     * DEBUG is a compile-time constant, so log() always writes to logcat here; setting it false
     * removes all output from this class.
     */
    private static final boolean DEBUG = true;
    private static final String TAG = "AFM_ProxyQcom";

    /**
     * Set by initCompatible and cleared by unInitCompatible; only notifyServiceStateChanged reads
     * it, and that method tolerates null.
     */
    private ProxyCallback mProxyCallBack = null;

    /**
     * Created at most once per initCompatible/unInitCompatible cycle; each receiver-backed method
     * throws RuntimeException while this is null.
     */
    private FmReceiver mReceiver = null;
    /**
     * Supplied by setFmConfig and required by enable and configure, which throw if it is still
     * null.
     */
    private FmConfig mFmConfig = null;
    /**
     * Passed to FmReceiver.enable and FmReceiver.disable; kept for the lifetime of this proxy.
     */
    private Context mContext = null;
    /**
     * Cached power state: set true only after a successful enable and false only after a
     * successful disable, so a failed call leaves the previous value in place.
     */
    public boolean isFmEnabled = false;

    /**
     * Only stores the context; no receiver exists until initCompatible runs.
     */
    public ProxyQcom(Context context){
        mContext = context;
    }

    static {
        // Runs once when the class is loaded, before any instance is built; if the native library
        // cannot be found, the JVM throws UnsatisfiedLinkError and the class cannot be used.
        System.loadLibrary("qcomfm_jni_1_0");
    }
    /**
     * Stores the proxy callback on every call but builds the receiver only when none exists, so a
     * repeated call keeps the first receiver and the event adaptor passed with it. An
     * InstantiationException from FmReceiver is turned into an unchecked RuntimeException, which
     * callers must be ready for.
     */
    @Override
    public void initCompatible(ProxyCallback pCallBack,FmRxEvCallbacksAdaptor callBack) {
        log("initCompatible<<<---");
        mProxyCallBack = pCallBack;
        if(mReceiver == null){
            try {
                // The receiver opens the device named by ProxyConfig.FMRADIO_DEVICE_FD_STRING and
                // reports radio events through callBack.
                mReceiver = new FmReceiver(ProxyConfig.FMRADIO_DEVICE_FD_STRING, callBack);
            } catch (InstantiationException e) {
                throw new RuntimeException("FmReceiver service not available!");
            }
        }
    }

    /**
     * Drops both references without calling disable; mFmConfig and isFmEnabled keep their values,
     * so isFmEnable can still return true afterwards.
     */
    @Override
    public void unInitCompatible() {
        log("unInitCompatible<<<---");
        mProxyCallBack = null;
        mReceiver = null;
    }

    /**
     * openDevice, closeDevice, powerUp, powerDown and tune only log and report success; this class
     * changes power state only in enable and disable.
     */
    @Override
    public boolean openDevice() {
        log("openDevice<<<---");
        return true;
    }
    @Override
    public boolean closeDevice() {
        log("closeDevice<<<---");
        return true;
    }

    @Override
    public boolean powerUp(float frequency) {
        log("powerUp<<<---");
        return true;
    }

    @Override
    public boolean powerDown() {
        log("powerDown<<<---");
        return true;
    }

    /**
     * Returns -1 without moving the receiver; searching goes through searchStations and
     * searchStationList.
     */
    @Override
    public float seek(float frequency, boolean isUp) {
        log("seek<<<---");
        return -1;
    }

    /**
     * Returns a new one-element array holding -101 and does not scan; scanning goes through
     * searchStationList and getStationList.
     */
    @Override
    public short[] autoScan() {
        log("autoScan<<<---");
        return new short[]{-101};
    }


    /**
     * Returns -1 and changes no audio state.
     */
    @Override
    public int setMute(boolean bMute) {
        log("setMute<<<---");
        return -1;
    }

    /**
     * Only keeps the reference; nothing reaches the hardware until enable or configure hands it to
     * the receiver.
     */
    @Override
    public void setFmConfig(FmConfig config) {
        log("setFmConfig<<<---");
        mFmConfig = config;

    }

    @Override
    public boolean tune(float frequency) {
        log("tune<<<---");
        return true;
    }

    /**
     * Like every receiver-backed method below, this fails fast with RuntimeException if
     * initCompatible has not run or unInitCompatible has cleared the receiver. It then forwards
     * the value unchanged.
     */
    @Override
    public void setNotchFilter(boolean value) {
        log("setNotchFilter<<<---" + "[value: " + value + "]");
        if(mReceiver == null){
            throw new RuntimeException("FmReceiver is null!");
        }
        mReceiver.setNotchFilter(value);
    }

    @Override
    public boolean getInternalAntenna() {
        log("getInternalAntenna<<<---");
        if(mReceiver == null){
            throw new RuntimeException("FmReceiver is null!");
        }
        return mReceiver.getInternalAntenna();
    }

    @Override
    public boolean setInternalAntenna(boolean intAnt) {
        log("setInternalAntenna<<<---" + "[intAnt: " + intAnt + "]");
        if(mReceiver == null){
            throw new RuntimeException("FmReceiver is null!");
        }
        return mReceiver.setInternalAntenna(intAnt);
    }

    @Override
    public boolean setAnalogMode(boolean value) {
        log("setAnalogMode<<<---" + "[value: " + value + "]");
        if(mReceiver == null){
            throw new RuntimeException("FmReceiver is null!");
        }
        return mReceiver.setAnalogMode(value);
    }

    /**
     * Needs both a stored config and a receiver. The config is checked first, so with neither set
     * the message names FmConfig. Success sets isFmEnabled to true; a false return leaves it
     * unchanged.
     */
    @Override
    public boolean enable() {
        log("enable<<<---");
        if(mFmConfig == null){
            throw new RuntimeException("FmConfig is null!");
        }
        if(mReceiver == null){
            throw new RuntimeException("FmReceiver is null!");
        }
        boolean enableRet = mReceiver.enable(mFmConfig,mContext);
        if(enableRet){isFmEnabled = true;}
        return enableRet;
    }

    /**
     * Needs no config; isFmEnabled is cleared only when the receiver reports success.
     */
    @Override
    public boolean disable() {
        log("disable<<<---");
        if(mReceiver == null){
            throw new RuntimeException("FmReceiver is null!");
        }
        boolean disableRet = mReceiver.disable(mContext);
        if(disableRet){isFmEnabled = false;}
        return disableRet;
    }

    /**
     * Reports the cached flag without asking the receiver, so it reflects the last successful
     * enable or disable made through this instance.
     */
    @Override
    public boolean isFmEnable() {
        log("isFmEnable<<<---");
        return isFmEnabled;
    }

    /**
     * Forwards directly; a reset does not change isFmEnabled.
     */
    @Override
    public boolean reset() {
        log("reset<<<---");
        if(mReceiver == null){
            throw new RuntimeException("FmReceiver is null!");
        }
        return mReceiver.reset();
    }

    /**
     * Checks the config before the receiver, as enable does, and pushes the stored config to the
     * receiver without touching isFmEnabled.
     */
    @Override
    public boolean configure() {
        log("configure<<<---");
        if(mFmConfig == null){
            throw new RuntimeException("FmConfig is null!");
        }
        if(mReceiver == null){
            throw new RuntimeException("FmReceiver is null!");
        }
        return mReceiver.configure(mFmConfig);
    }

    /**
     * This method, readRds, getPs, getLrText, activeAf and isRdsSupport return a fixed value
     * without reading RDS. That value is -1, or a new one-byte zeroed array from getPs and
     * getLrText. RDS data reaches callers through getPSInfo, getRTInfo, getRTPlusInfo and
     * getERTInfo.
     */
    @Override
    public int setRds(boolean bFlag) {
        log("setRds<<<---");
        return -1;
    }

    @Override
    public short readRds() {
        log("readRds<<<---");
        return -1;
    }

    @Override
    public byte[] getPs() {
        log("getPs<<<---");
        return new byte[1];
    }

    @Override
    public byte[] getLrText() {
        log("getLrText<<<---");
        return new byte[1];
    }

    @Override
    public short activeAf() {
        log("activeAf<<<---");
        return -1;
    }

    @Override
    public int isRdsSupport() {
        log("isRdsSupport<<<---");
        return -1;
    }

    /**
     * Forwards a bundle only when both the callback and the bundle exist, so bundles arriving
     * after unInitCompatible are dropped. The log line reads S_P_CMD_WHAT with Bundle.getInt,
     * which gives 0 when the key is absent.
     */
    private void notifyServiceStateChanged(Bundle b) {

        if (mProxyCallBack != null && b != null) {
            log("notifyServiceStateChanged--CMD: " + b.getInt(ProxyCallback.S_P_CMD_WHAT));
            mProxyCallBack.callback(b);
        }
    }

    /**
     * switchAntenna and readRssi return -1 without touching hardware; antenna choice and signal
     * level go through setInternalAntenna and getRssi.
     */
    @Override
    public int switchAntenna(int type) {
        log("switchAntenna<<<---");
        return -1;
    }

    @Override
    public int readRssi() {
        log("readRssi<<<---");
        return -1;
    }

    /**
     * Scales the float by 1000 and truncates toward zero, so 87.5 becomes 87500; any digits past
     * the third decimal are dropped.
     */
    @Override
    public boolean setStation(float frequency) {
        log("setStation<<<---" + "[frequency: " + frequency + "]");
        if(mReceiver == null){
            throw new RuntimeException("FmReceiver is null!");
        }
        return mReceiver.setStation((int)(frequency * 1000));
    }

    /**
     * The power mode is read and written as a raw int; this class maps no values.
     */
    @Override
    public int getPowerMode() {
        log("getPowerMode<<<---");
        if(mReceiver == null){
            throw new RuntimeException("FmReceiver is null!");
        }
        return mReceiver.getPowerMode();
    }

    @Override
    public boolean setPowerMode(int powerMode) {
        log("setPowerMode<<<---" + "[powerMode: " + powerMode + "]");
        if(mReceiver == null){
            throw new RuntimeException("FmReceiver is null!");
        }
        return mReceiver.setPowerMode(powerMode);
    }

    @Override
    public boolean setRawRdsGrpMask() {
        log("setRawRdsGrpMask<<<---");
        if(mReceiver == null){
            throw new RuntimeException("FmReceiver is null!");
        }
        return mReceiver.setRawRdsGrpMask();
    }

    @Override
    public boolean enableAFjump(boolean value) {
        log("enableAFjump<<<---" + "[enable: " + value + "]");
        if(mReceiver == null){
            throw new RuntimeException("FmReceiver is null!");
        }
        return mReceiver.enableAFjump(value);
    }

    /**
     * Returns the receiver's FmRxRdsData as it is, unlike getRTPlusInfo and getERTInfo, which wrap
     * theirs in RxRdsData.
     */
    @Override
    public FmRxRdsData getPSInfo() {
        log("getPSInfo<<<---");
        if(mReceiver == null){
            throw new RuntimeException("FmReceiver is null!");
        }
        return mReceiver.getPSInfo();
    }

    @Override
    public FmRxRdsData getRTInfo() {
        log("getRTInfo<<<---");
        if(mReceiver == null){
            throw new RuntimeException("FmReceiver is null!");
        }
        return mReceiver.getRTInfo();
    }

    /**
     * Wraps the receiver's result in a new RxRdsData. The wrapper is built before the null check,
     * but the check still throws before anything is returned. A null result from the receiver is
     * stored as it is.
     */
    @Override
    public RxRdsData getRTPlusInfo() {
        log("getRTPlusInfo<<<---");
        RxRdsData rxRdsData = new RxRdsData();
        if(mReceiver == null){
            throw new RuntimeException("FmReceiver is null!");
        }
        rxRdsData.setFmRxRdsData(mReceiver.getRTPlusInfo());
        return rxRdsData;
    }

    @Override
    public int[] getAFInfo() {
        log("getAFInfo<<<---");
        if(mReceiver == null){
            throw new RuntimeException("FmReceiver is null!");
        }
        return mReceiver.getAFInfo();
    }

    @Override
    public boolean setStereoMode(boolean mode) {
        log("setStereoMode<<<---" + "[stereoEnable: " + mode + "]");
        if(mReceiver == null){
            throw new RuntimeException("FmReceiver is null!");
        }
        return mReceiver.setStereoMode(mode);
    }

    /**
     * Returns -1 without reading the receiver.
     */
    @Override
    public short readCapArray() {
        log("readCapArray<<<---");
        return -1;
    }

    @Override
    public int getRssi() {
        log("getRssi<<<---");
        if(mReceiver == null){
            throw new RuntimeException("FmReceiver is null!");
        }
        return mReceiver.getRssi();
    }

    @Override
    public int getIoverc() {
        log("getIoverc<<<---");
        if(mReceiver == null){
            throw new RuntimeException("FmReceiver is null!");
        }
        return mReceiver.getIoverc();
    }

    @Override
    public int getIntDet() {
        log("getIntDet<<<---");
        if(mReceiver == null){
            throw new RuntimeException("FmReceiver is null!");
        }
        return mReceiver.getIntDet();
    }

    @Override
    public int getMpxDcc() {
        log("getMpxDcc<<<---");
        if(mReceiver == null){
            throw new RuntimeException("FmReceiver is null!");
        }
        return mReceiver.getMpxDcc();
    }

    @Override
    public void setHiLoInj(int inj_side) {
        log("setHiLoInj<<<---" + "[inj: " + inj_side + "]");
        if(mReceiver == null){
            throw new RuntimeException("FmReceiver is null!");
        }
        mReceiver.setHiLoInj(inj_side);
    }

    /**
     * stereoMono always returns false and setStereoMono always returns true, and neither changes
     * any state; stereo is switched through setStereoMode.
     */
    @Override
    public boolean stereoMono() {
        log("stereoMono<<<---");
        return false;
    }

    @Override
    public boolean setStereoMono(boolean isMono) {
        log("setStereoMono<<<---");
        return true;
    }

    /**
     * readRdsBler, emcmd, emsetth and getHardwareVersion ignore their arguments and return fixed
     * values: -1, a new one-element zeroed array, or true.
     */
    @Override
    public short readRdsBler() {
        log("readRdsBler<<<---");
        return -1;
    }

    @Override
    public short[] emcmd(short[] val) {
        log("emcmd<<<---");
        return new short[1];
    }

    @Override
    public boolean emsetth(int index, int value) {
        log("emsetth<<<---");
        return true;
    }

    @Override
    public int[] getHardwareVersion() {
        log("getHardwareVersion<<<---");
        return new int[1];
    }

    /**
     * The SINR getters and setters below pass straight through; this class checks no ranges and
     * sends arguments to the receiver as given.
     */
    @Override
    public int getSINR() {
        log("getSINR<<<---");
        if(mReceiver == null){
            throw new RuntimeException("FmReceiver is null!");
        }
        return mReceiver.getSINR();
    }

    @Override
    public boolean setSINRsamples(int value) {
        log("setSINRsamples<<<---" + "[data: " + value + "]");
        if(mReceiver == null){
            throw new RuntimeException("FmReceiver is null!");
        }
        return mReceiver.setSINRsamples(value);
    }

    @Override
    public int getSINRsamples() {
        log("getSINRsamples<<<---");
        if(mReceiver == null){
            throw new RuntimeException("FmReceiver is null!");
        }
        return mReceiver.getSINRsamples();
    }

    @Override
    public boolean setSINRThreshold(int value) {
        log("setSINRThreshold<<<---" + "[data: " + value + "]");
        if(mReceiver == null){
            throw new RuntimeException("FmReceiver is null!");
        }
        return mReceiver.setSINRThreshold(value);
    }

    @Override
    public int getSINRThreshold() {
        log("getSINRThreshold<<<---");
        if(mReceiver == null){
            throw new RuntimeException("FmReceiver is null!");
        }
        return mReceiver.getSINRThreshold();
    }

    @Override
    public boolean setOnChannelThreshold(int value) {
        log("setOnChannelThreshold<<<---" + "[data: " + value + "]");
        if(mReceiver == null){
            throw new RuntimeException("FmReceiver is null!");
        }
        return mReceiver.setOnChannelThreshold(value);
    }

    @Override
    public boolean setOffChannelThreshold(int data) {
        log("setOffChannelThreshold<<<---" + "[data: " + data + "]");
        if(mReceiver == null){
            throw new RuntimeException("FmReceiver is null!");
        }
        return mReceiver.setOffChannelThreshold(data);
    }

    /**
     * The arguments are logged and forwarded unchanged; this class does not check mode, dwelling
     * period or direction.
     */
    @Override
    public boolean searchStations(int mode, int dwelling_period, int direction) {
        log("searchStations<<<---" + "[mode: " + mode
                    + ", " + "dwellPeriod: " + dwelling_period 
                    + ", " + "direction: " + direction + "]");
        if(mReceiver == null){
            throw new RuntimeException("FmReceiver is null!");
        }
        return mReceiver.searchStations(mode, dwelling_period, direction);
    }

    /**
     * numStations is logged under the label maximumStations but passed on as it is, together with
     * mode, direction and pty.
     */
    @Override
    public boolean searchStationList(int mode, int direction, int numStations, int pty) {
        log("searchStationList<<<---" + "[mode: " + mode 
                    + ", " + "direction: " + direction 
                    + ", " + "maximumStations: " + numStations 
                    + ", " + "pty: " + pty + "]");
        if(mReceiver == null){
            throw new RuntimeException("FmReceiver is null!");
        }
        return mReceiver.searchStationList(mode, direction, numStations, pty);
    }

    @Override
    public int getSearchAlgoType() {
        log("getSearchAlgoType<<<---");
        if(mReceiver == null){
            throw new RuntimeException("FmReceiver is null!");
        }
        return mReceiver.getSearchAlgoType();
    }

    @Override
    public boolean setSearchAlgoType(int searchType) {
        log("setSearchAlgoType<<<---" + "[searchType: " + searchType + "]");
        if(mReceiver == null){
            throw new RuntimeException("FmReceiver is null!");
        }
        return mReceiver.setSearchAlgoType(searchType);
    }

    /**
     * Uses the same wrapping as getRTPlusInfo, including building the wrapper before the null
     * check.
     */
    @Override
    public RxRdsData getERTInfo() {
        log("getERTInfo<<<---");
        RxRdsData rxRdsData = new RxRdsData();
        if(mReceiver == null){
            throw new RuntimeException("FmReceiver is null!");
        }
        rxRdsData.setFmRxRdsData(mReceiver.getERTInfo());
        return rxRdsData;
    }

    @Override
    public boolean cancelSearch() {
        log("cancelSearch<<<---");
        if(mReceiver == null){
            throw new RuntimeException("FmReceiver is null!");
        }
        return mReceiver.cancelSearch();
    }

    /**
     * The first-stage SINR and RMSSI values pass through untouched; nothing here relates them to
     * the SINR thresholds set above.
     */
    @Override
    public int getSinrFirstStage() {
        log("getSinrFirstStage<<<---");
        if(mReceiver == null){
            throw new RuntimeException("FmReceiver is null!");
        }
        return mReceiver.getSinrFirstStage();
    }

    @Override
    public boolean setSinrFirstStage(int value) {
        log("setSinrFirstStage<<<---" + "[sinr: " + value + "]");
        if(mReceiver == null){
            throw new RuntimeException("FmReceiver is null!");
        }
        return mReceiver.setSinrFirstStage(value);
    }

    @Override
    public int getRmssiFirstStage() {
        log("getRmssiFirstStage<<<---");
        if(mReceiver == null){
            throw new RuntimeException("FmReceiver is null!");
        }
        return mReceiver.getRmssiFirstStage();
    }

    @Override
    public boolean setRmssiFirstStage(int value) {
        log("setRmssiFirstStage<<<---" + "[rmssi: " + value + "]");
        if(mReceiver == null){
            throw new RuntimeException("FmReceiver is null!");
        }
        return mReceiver.setRmssiFirstStage(value);
    }

    /**
     * Returns the receiver's array directly; this class makes no copy.
     */
    @Override
    public int[] getStationList() {
        log("getStationList<<<---");
        if(mReceiver == null){
            throw new RuntimeException("FmReceiver is null!");
        }
        return mReceiver.getStationList();
    }

    @Override
    public int getCFOMeanTh() {
        log("getCFOMeanTh<<<---");
        if(mReceiver == null){
            throw new RuntimeException("FmReceiver is null!");
        }
        return mReceiver.getCFOMeanTh();
    }

    @Override
    public boolean setCFOMeanTh(int value) {
        log("setCFOMeanTh<<<---" + "[th: " + value + "]");
        if(mReceiver == null){
            throw new RuntimeException("FmReceiver is null!");
        }
        return mReceiver.setCFOMeanTh(value);
    }

    @Override
    public boolean setAFJumpRmssiTh(int value) {
        log("setAFJumpRmssiTh<<<---" + "[th: " + value + "]");
        if(mReceiver == null){
            throw new RuntimeException("FmReceiver is null!");
        }
        return mReceiver.setAFJumpRmssiTh(value);
    }

    @Override
    public boolean setGdChRmssiTh(int value) {
        log("setGdChRmssiTh<<<---" + "[th: " + value + "]");
        if(mReceiver == null){
            throw new RuntimeException("FmReceiver is null!");
        }
        return mReceiver.setGdChRmssiTh(value);
    }

    @Override
    public boolean setAFJumpRmssiSamples(int samples) {
        log("setAFJumpRmssiSamples<<<---" + "[samples: " + samples + "]");
        if(mReceiver == null){
            throw new RuntimeException("FmReceiver is null!");
        }
        return mReceiver.setAFJumpRmssiSamples(samples);
    }

    @Override
    public int getAFJumpRmssiTh() {
        log("getAFJumpRmssiTh<<<---");
        if(mReceiver == null){
            throw new RuntimeException("FmReceiver is null!");
        }
        return mReceiver.getAFJumpRmssiTh();
    }

    @Override
    public int getGdChRmssiTh() {
        log("getGdChRmssiTh<<<---");
        if(mReceiver == null){
            throw new RuntimeException("FmReceiver is null!");
        }
        return mReceiver.getGdChRmssiTh();
    }

    @Override
    public int getAFJumpRmssiSamples() {
        log("getAFJumpRmssiSamples<<<---");
        if(mReceiver == null){
            throw new RuntimeException("FmReceiver is null!");
        }
        return mReceiver.getAFJumpRmssiSamples();
    }

    /**
     * The count is forwarded unchanged to the receiver.
     */
    @Override
    public boolean setPSRxRepeatCount(int count) {
        log("setPSRxRepeatCount<<<---" + "[count: " + count + "]");
        if(mReceiver == null){
            throw new RuntimeException("FmReceiver is null!");
        }
        return mReceiver.setPSRxRepeatCount(count);
    }

    /**
     * fmGrpsToProc is forwarded as given; this class does not check which bits it sets.
     */
    @Override
    public boolean registerRdsGroupProcessing(int fmGrpsToProc) {
        log("registerRdsGroupProcessing<<<---" + "[fmGrpsToProc: " + fmGrpsToProc + "]");
        if(mReceiver == null){
            throw new RuntimeException("FmReceiver is null!");
        }
        return mReceiver.registerRdsGroupProcessing(fmGrpsToProc);
    }

    /**
     * Shared by every method; writes at debug level under TAG whenever DEBUG is true.
     */
    private static void log(String info) {
        if (DEBUG) {
            Log.d(TAG, info);
        }
    }

}
