package pelvatia.kdc.sdk;

import java.util.Arrays;

/**
 * The agents' receive buffer. Bytes are put by the receive thread and cleared by command threads,
 * so every method is synchronized.
 */
class KDCBuffer {

    private final byte[] _buffer;
    private int _size;

    KDCBuffer(int capacity) {
        _buffer = new byte[capacity];
    }

    synchronized void put(byte value) {
        _buffer[_size++] = value;
    }

    /**
     * Copies like System.arraycopy to destPos; the size becomes destPos + length.
     */
    synchronized void put(byte[] src, int srcPos, int destPos, int length) {
        System.arraycopy(src, srcPos, _buffer, destPos, length);
        _size = destPos + length;
    }

    synchronized byte get(int index) {
        return _buffer[index];
    }

    /**
     * A copy of length bytes from start, or null when that range is not held.
     */
    synchronized byte[] get(int start, int length) {
        if (start < 0 || length < 0 || start + length > _size) return null;
        return Arrays.copyOfRange(_buffer, start, start + length);
    }

    synchronized int size() {
        return _size;
    }

    synchronized void clear() {
        _size = 0;
    }

    /**
     * True when the last two bytes held are the CRC-16 of all bytes before them, low byte first.
     */
    synchronized boolean isCRC16Valid() {
        if (_size < 2) return false;
        short crc = KDCUtils.CalculateCRC16ForDownload(_buffer, 0, _size - 2);
        return _buffer[_size - 2] == (byte) crc && _buffer[_size - 1] == (byte) (crc >> 8);
    }
}
