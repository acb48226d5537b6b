package pelvatia.kdc.sdk;

import android.bluetooth.BluetoothDevice;

/**
 * Receives the connection states of a Bluetooth reader (KDCConstants.CONNECTION_STATE_*).
 */
public interface KDCConnectionListener {
    void ConnectionChanged(BluetoothDevice device, int state);
}
