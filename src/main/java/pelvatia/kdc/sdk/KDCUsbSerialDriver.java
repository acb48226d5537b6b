package pelvatia.kdc.sdk;

import android.hardware.usb.UsbDevice;

import java.io.IOException;

/**
 * A USB serial port. read returns 0 on a timeout, write never returns 0 or less (it throws
 * instead), and close may be called more than once and ends a blocked read.
 */
interface KDCUsbSerialDriver {
    boolean open(UsbDevice device) throws IOException;
    void flush() throws IOException;
    int read(byte[] dest, int timeoutMillis) throws IOException;
    int write(byte[] src, int timeoutMillis) throws IOException;
    void close() throws IOException;
}
