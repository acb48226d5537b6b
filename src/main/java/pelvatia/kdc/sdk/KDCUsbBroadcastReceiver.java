/*
 * Reacts to USB attach and detach broadcasts for supported devices by notifying a KDCReader. On
 * detach, the reader is disconnected only if its current USB connection is to the device that was
 * removed. The reader is held weakly, and broadcasts arriving after it has been collected are
 * ignored.
 */
package pelvatia.kdc.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 *
 * USB 연결 상태 변화를 수신하여 처리하는 receiver
 *
 */
class KDCUsbBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "KDCBroadcastReceiver";

    /**
     * A weak reference, so this registered receiver does not keep the reader alive.
     */
    private WeakReference<KDCReader> wrKDCReader;

    KDCUsbBroadcastReceiver(KDCReader kdcReader) {
        this.wrKDCReader = new WeakReference<>(kdcReader);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        KDCReader kdcReader = wrKDCReader.get();
        String action = intent.getAction();
        if (kdcReader != null) {
            KDCConnection conn = kdcReader.getConnection();
            KDCDevice device = kdcReader.GetConnectedDeviceEx();
            // The UsbDevice extra is read only on API level 12 (HONEYCOMB_MR1) or newer. On older
            // versions the broadcast is ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                UsbDevice usbDevice = (UsbDevice) intent
                        .getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (usbDevice != null) {
                    if (KDCUsbConnection.isSupportedDevice(usbDevice) == true) {
                        if (UsbManager.ACTION_USB_DEVICE_ATTACHED
                                .equals(action)) {
                            Log.d(TAG, "ACTION_USB_DEVICE_ATTACHED: "
                                    + usbDevice.getDeviceName());

                            kdcReader.handleUsbStatusChanged(true);
                        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED
                                .equals(action)) {
                            Log.d(TAG, "ACTION_USB_DEVICE_DETACHED: "
                                    + usbDevice.getDeviceName());
                            // A detach is acted on only when a device is connected over a USB
                            // connection and its name equals the detached device's name.
                            // Disconnect runs before the status change is reported.
                            if (null != device && conn instanceof KDCUsbConnection) {
                                if (usbDevice.getDeviceName().equals(
                                        device.GetDeviceName()) == true) {
                                    kdcReader.Disconnect();
                                    kdcReader.handleUsbStatusChanged(false);
                                }
                            } else {
                                Log.i(TAG, "Usb connection is not established yet.");
                            }
                        }
                    }
                }
            }
        }
    }

}
