/*
 * Holds an activation's result code, message and device id for the app to read. Only this package
 * sets the values, and the setters turn null into an empty string, so the string getters never
 * return null.
 */
package pelvatia.kdc.sdk;

@SuppressWarnings("WeakerAccess")
public class KDCSWDecoderActivationResult
{
    private static final String STR_EMPTY = "";

    //Result code
    private int resultCode;

    //Result message
    private String resultMessage = STR_EMPTY;

    //Device ID
    private String deviceId = STR_EMPTY;

    KDCSWDecoderActivationResult()
    {

    }

    /**
     * Until set, the code is Java's int default of 0.
     */
    void setResultCode(int resultCode)
    {
        this.resultCode = resultCode;
    }

    public int GetResultCode()
    {
        return resultCode;
    }

    void setResultMessage(String resultMessage)
    {
        this.resultMessage = (resultMessage != null) ? resultMessage : STR_EMPTY;
    }

    public String GetResultMessage()
    {
        return resultMessage;
    }

    void setDeviceId(String deviceId)
    {
        this.deviceId = (deviceId != null) ? deviceId : STR_EMPTY;
    }

    public String GetDeviceId()
    {
        return deviceId;
    }
}
