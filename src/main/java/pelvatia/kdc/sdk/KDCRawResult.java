package pelvatia.kdc.sdk;

/**
 * Result of a raw command sent with KDCReader.SendKDCCommand: the bytes the reader answered
 * before its acknowledgement (null when there were none) and whether it acknowledged.
 */
public class KDCRawResult
{
    private final byte[] rawResult;

    private final boolean status;

    KDCRawResult(byte[] rawResult, boolean status)
    {
        this.rawResult = rawResult;
        this.status = status;
    }

    public byte[] GetRawResult()
    {
        return rawResult;
    }

    public boolean GetStatus()
    {
        return status;
    }
}
