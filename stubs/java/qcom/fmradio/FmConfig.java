/* A stand-in for Qualcomm's FM library, not the real thing: its band configuration. */
package qcom.fmradio;

/**
 * A plain holder of the band limits and channel spacing, all in kHz.
 */
public class FmConfig {
    private int lowerLimit;
    private int upperLimit;
    private int channelSpacing;

    public int getLowerLimit() {
        return lowerLimit;
    }

    public void setLowerLimit(int lowerLimit) {
        this.lowerLimit = lowerLimit;
    }

    public int getUpperLimit() {
        return upperLimit;
    }

    public void setUpperLimit(int upperLimit) {
        this.upperLimit = upperLimit;
    }

    public int getChannelSpacing() {
        return channelSpacing;
    }

    public void setChannelSpacing(int channelSpacing) {
        this.channelSpacing = channelSpacing;
    }
}
