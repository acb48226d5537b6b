package pelvatia.kdc.sdk;

import java.util.Arrays;

/**
 * One event frame of a payment terminal: 0x02, 'E', the total length, four reserved bytes, the
 * event code (the code of the command that started it), the status, the data and the CRC.
 */
public class KPOSData
{
    private final byte[] frame;

    private int eventCode;

    private int status;

    private byte[] data;

    KPOSData(byte[] frame, int length)
    {
        this.frame = Arrays.copyOf(frame, length);
    }

    /**
     * @return false when the frame is no complete event frame
     */
    boolean ParseData()
    {
        if (frame.length < KPOSCommand.HEADER_LENGTH + 2 + KPOSCommand.CRC_LENGTH || frame[1] != 'E') {
            return false;
        }
        eventCode = KDCConverter.ToShort(frame[8], frame[9]) & 0xFFFF;
        status = KDCConverter.ToShort(frame[10], frame[11]) & 0xFFFF;
        data = Arrays.copyOfRange(frame, KPOSCommand.HEADER_LENGTH + 2, frame.length - KPOSCommand.CRC_LENGTH);
        return true;
    }

    public int GetEventCode()
    {
        return eventCode;
    }

    public int GetStatus()
    {
        return status;
    }

    public byte[] GetData()
    {
        return data;
    }

    public byte[] GetRawData()
    {
        return frame.clone();
    }
}
