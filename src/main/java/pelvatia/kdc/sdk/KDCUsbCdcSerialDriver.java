/*
 * Opens an Android USB device as a CDC-ACM serial port and moves bytes over its bulk endpoints.
 * open scans the interfaces, claims the data interface, sends line coding and DTR/RTS through the
 * communication interface when there is one, and only then publishes the connection. read, write
 * and flush each take that published connection once and throw IOException while it is null, so
 * they must follow a successful open. close clears the connection before releasing the interfaces.
 */
package pelvatia.kdc.sdk;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;

/**
 * A USB CDC-ACM serial port: the data interface's bulk endpoints carry the bytes, and the
 * communication interface gets the line coding (115200 8N1) and DTR and RTS.
 */
class KDCUsbCdcSerialDriver implements KDCUsbSerialDriver {
    private static final int REQUEST_TYPE_CLASS_INTERFACE = 0x21;
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;
    private static final int CONTROL_LINE_DTR_RTS = 0x03;
    private static final byte[] LINE_CODING_115200_8N1 = { 0x00, (byte) 0xC2, 0x01, 0x00, 0x00, 0x00, 0x08 };
    private static final int CONTROL_TIMEOUT = 1000;
    private static final int FLUSH_TIMEOUT = 10;

    private final UsbManager usbManager;
    private volatile UsbDeviceConnection connection;
    private UsbInterface controlInterface;
    private UsbInterface dataInterface;
    private UsbEndpoint readEndpoint;
    private UsbEndpoint writeEndpoint;

    KDCUsbCdcSerialDriver(Context context) {
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    @Override
    public synchronized boolean open(UsbDevice device) throws IOException {
        // Releasing any earlier connection first lets open run again on the same driver without
        // holding two claims.
        close();
        controlInterface = null;
        dataInterface = null;
        readEndpoint = null;
        writeEndpoint = null;
        // A communication-class interface becomes the control interface and a CDC data interface
        // supplies the endpoints; when several bulk endpoints share a direction, the last one
        // scanned is kept.
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                controlInterface = usbInterface;
            } else if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                dataInterface = usbInterface;
                for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                    UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                    if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) readEndpoint = endpoint;
                    else writeEndpoint = endpoint;
                }
            }
        }
        // Without both an IN and an OUT bulk endpoint the device is refused before it is opened,
        // so nothing needs closing.
        if (readEndpoint == null || writeEndpoint == null) return false;

        UsbDeviceConnection usbConnection = usbManager.openDevice(device);
        if (usbConnection == null) return false;
        // The true flag asks Android to detach any kernel driver holding the interface; a refused
        // claim closes the new connection before throwing.
        if (!usbConnection.claimInterface(dataInterface, true)) {
            usbConnection.close();
            throw new IOException("Could not claim the data interface");
        }
        // Devices with no communication interface skip both control requests.
        if (controlInterface != null) {
            usbConnection.claimInterface(controlInterface, true);
            usbConnection.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE, SET_LINE_CODING, 0, controlInterface.getId(), LINE_CODING_115200_8N1, LINE_CODING_115200_8N1.length, CONTROL_TIMEOUT);
            usbConnection.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE, SET_CONTROL_LINE_STATE, CONTROL_LINE_DTR_RTS, controlInterface.getId(), null, 0, CONTROL_TIMEOUT);
        }
        // Set last, so the volatile field is non-null only once the claims and control requests
        // are done.
        connection = usbConnection;
        return true;
    }

    private UsbDeviceConnection getOpenConnection() throws IOException {
        // Reading the volatile field once keeps a concurrent close from turning it null between
        // the check and the transfer.
        UsbDeviceConnection usbConnection = connection;
        if (usbConnection == null) throw new IOException("The port is closed");
        return usbConnection;
    }

    @Override
    public void flush() throws IOException {
        // One packet-sized buffer is refilled with a 10 ms timeout until a transfer returns 0 or a
        // negative count, discarding whatever was queued.
        byte[] buffer = new byte[readEndpoint.getMaxPacketSize()];
        while (getOpenConnection().bulkTransfer(readEndpoint, buffer, buffer.length, FLUSH_TIMEOUT) > 0) {
            // Drops what the device had sent before the port was opened.
        }
    }

    /**
     * @return the bytes read, 0 when none came within the timeout
     */
    @Override
    public int read(byte[] dest, int timeoutMillis) throws IOException {
        // bulkTransfer gives a negative count on timeout or error, which is clamped to 0.
        return Math.max(getOpenConnection().bulkTransfer(readEndpoint, dest, dest.length, timeoutMillis), 0);
    }

    @Override
    public int write(byte[] src, int timeoutMillis) throws IOException {
        int length = getOpenConnection().bulkTransfer(writeEndpoint, src, src.length, timeoutMillis);
        if (length <= 0) throw new IOException("Write failed: " + length);
        return length;
    }

    @Override
    public synchronized void close() throws IOException {
        // Clearing the field before releasing means reads and writes started afterwards throw "The
        // port is closed", and a repeat close finds null and returns.
        UsbDeviceConnection usbConnection = connection;
        connection = null;
        if (usbConnection == null) return;
        if (controlInterface != null) usbConnection.releaseInterface(controlInterface);
        usbConnection.releaseInterface(dataInterface);
        usbConnection.close();
    }
}
