/* A stand-in for Qualcomm's FM library, not the real thing: its event callbacks. */
package qcom.fmradio;

/**
 * Every event is a no-op here; FmReceiver calls them and subclasses override what they need.
 */
public class FmRxEvCallbacksAdaptor {
    public void FmRxEvEnableReceiver() {
    }

    public void FmRxEvDisableReceiver() {
    }

    public void FmRxEvRadioReset() {
    }

    public void FmRxEvRadioTuneStatus(int frequency) {
    }

    public void FmRxEvRdsLockStatus(boolean locked) {
    }

    public void FmRxEvStereoStatus(boolean stereo) {
    }

    public void FmRxEvServiceAvailable(boolean avail) {
    }

    public void FmRxEvSearchInProgress() {
    }

    public void FmRxEvSearchCancelled() {
    }

    public void FmRxEvSearchComplete(int validStation) {
    }

    public void FmRxEvSearchListComplete() {
    }

    public void FmRxEvRdsGroupData() {
    }

    public void FmRxEvRdsPsInfo() {
    }

    public void FmRxEvRdsRtInfo() {
    }

    public void FmRxEvRdsAfInfo() {
    }

    public void FmRxEvRTPlus() {
    }

    public void FmRxEvERTInfo() {
    }
}
