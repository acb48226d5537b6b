/*
 * Groups the callbacks a KDCConnection reports to: state changes, received byte chunks, scan
 * results and errors. KDCBluetoothConnection calls the first two from its notify thread and its
 * read thread.
 */
package pelvatia.kdc.sdk;

import android.bluetooth.BluetoothDevice;

/**
 * The callbacks a KDCConnection makes.
 */
interface KDCConnectionObserver {

    interface ConnectionStateListenerEx {
        void onConnectionChangedEx(KDCDevice device, int state);
    }

    interface HandleDataListener {
        void onHandleReceivedData(byte[] buf, int length);
    }

    interface ScanListener {
        void onDeviceScanned(String type, String subType, String name, BluetoothDevice device, String manufacturerData);
        void onScanFailed(int errorCode);
    }

    interface ErrorListener {
        void onError(KDCDevice device, int resultCode);
    }
}
