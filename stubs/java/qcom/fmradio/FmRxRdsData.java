/* A stand-in for Qualcomm's FM library, not the real thing: the RDS data of a station. */
package qcom.fmradio;

/**
 * The programme service name and radio text of one station, "" when absent.
 */
public class FmRxRdsData {
    private final String prgmServices;
    private final String radioText;

    FmRxRdsData(String prgmServices, String radioText) {
        this.prgmServices = prgmServices != null ? prgmServices : "";
        this.radioText = radioText != null ? radioText : "";
    }

    public String getPrgmServices() {
        return prgmServices;
    }

    public String getRadioText() {
        return radioText;
    }
}
