package pelvatia.kdc.sdk;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Serialization of settings and the CRC-16 of download and POS frames.
 */
final class KDCUtils {

    private KDCUtils() {
    }

    /**
     * @return the serialized object, or null when it cannot be serialized
     */
    static byte[] serialize(Object object) {
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream(); ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
            out.flush();
            return bytes.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * @return the object read from data, or null when data is null or unreadable
     * @throws ClassCastException when the object read is not of the given type
     */
    static <T> T deserialize(byte[] data, Class<T> type) {
        if (data == null) return null;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            return type.cast(in.readObject());
        } catch (IOException | ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * CRC-16/CCITT-FALSE (polynomial 0x1021, initial value 0xFFFF) of buf[from..toExclusive).
     */
    static short CalculateCRC16ForDownload(byte[] buf, int from, int toExclusive) {
        int crc = 0xFFFF;
        for (int i = from; i < toExclusive; i++) {
            crc ^= (buf[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = ((crc & 0x8000) != 0) ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return (short) crc;
    }
}
