package pelvatia.kdc.sdk;

/**
 * The error code of the last UHF tag operation (0 for success, 256 when no valid reply came, 128
 * when a tag list held no tag, else the code the reader sent) and the data format the caller
 * wants tag data in.
 */
public class UHFStatus
{
    private int errorCode;

    private KDCConstants.UHFDataFormat uhfDataFormat = KDCConstants.UHFDataFormat.BINARY;

    public UHFStatus()
    {

    }

    void setErrorCode(int errorCode)
    {
        this.errorCode = errorCode;
    }

    public int GetErrorCode()
    {
        return errorCode;
    }

    /**
     * @param uhfDataFormat HEX_DECIMAL to pass tag data as hex text, otherwise as bytes
     */
    public void SetUHFDataFormat(KDCConstants.UHFDataFormat uhfDataFormat)
    {
        this.uhfDataFormat = uhfDataFormat;
    }

    public KDCConstants.UHFDataFormat GetUHFDataFormat()
    {
        return uhfDataFormat;
    }
}
