package pelvatia.kdc.sdk;

/**
 * A payment-terminal request frame: 0x02, 'C', the total length (2 bytes, big-endian), four
 * reserved zero bytes, the 2-byte command code, the parameters, then the CRC-16 of all bytes
 * before it, low byte first. It is written at once, with no per-byte delay.
 */
class KPOSCommand extends KDCCommand {

    static final int HEADER_LENGTH = 10;
    static final int CRC_LENGTH = 2;

    KPOSCommand(byte[] code) {
        this(code, new byte[0]);
    }

    KPOSCommand(byte[] code, byte[] params) {
        super(buildFrame(code, params));
        setDelayTime(0);
    }

    private static byte[] buildFrame(byte[] code, byte[] params) {
        int length = HEADER_LENGTH + params.length + CRC_LENGTH;
        byte[] frame = new byte[length];
        frame[0] = 0x02;
        frame[1] = 'C';
        System.arraycopy(KDCConverter.To2ByteArray((short) length), 0, frame, 2, 2);
        System.arraycopy(code, 0, frame, 8, 2);
        System.arraycopy(params, 0, frame, HEADER_LENGTH, params.length);
        short crc = KDCUtils.CalculateCRC16ForDownload(frame, 0, length - CRC_LENGTH);
        frame[length - 2] = (byte) crc;
        frame[length - 1] = (byte) (crc >> 8);
        return frame;
    }
}
