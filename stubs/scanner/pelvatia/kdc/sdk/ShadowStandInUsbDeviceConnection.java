/*
 * Stand-in attachment for tests: Robolectric cannot feed a bulk read, so this shadow of
 * UsbDeviceConnection routes the bulk transfers of the SDK's own USB driver to the stand-in
 * scanner: OUT transfers to what the scanner reads, IN transfers from what it writes.
 */
package pelvatia.kdc.sdk;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@Implements(UsbDeviceConnection.class)
public class ShadowStandInUsbDeviceConnection extends ShadowUsbDeviceConnection {

    static volatile InputStream fromDevice;
    static volatile OutputStream toDevice;

    /**
     * @return the bytes moved, or -1 when an IN transfer got none within the timeout or the link is gone
     */
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        try {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                toDevice.write(buffer, 0, length);
                toDevice.flush();
                return length;
            }
            long end = System.currentTimeMillis() + timeout;
            while (fromDevice.available() == 0) {
                if (System.currentTimeMillis() >= end) return -1;
                Thread.sleep(2);
            }
            return fromDevice.read(buffer, 0, Math.min(length, fromDevice.available()));
        } catch (IOException e) {
            return -1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }
}
