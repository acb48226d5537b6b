/*
 * Stand-in attachment for tests: keeps the server socket that the SDK listens on, so that the
 * stand-in scanner can connect to it (ShadowBluetoothServerSocket.deviceConnected).
 */
package pelvatia.kdc.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.UUID;

@Implements(BluetoothAdapter.class)
public class ShadowListeningBluetoothAdapter extends ShadowBluetoothAdapter {

    public static volatile BluetoothServerSocket lastServerSocket;

    @Implementation
    protected BluetoothServerSocket listenUsingInsecureRfcommWithServiceRecord(String name, UUID uuid) {
        return lastServerSocket = super.listenUsingInsecureRfcommWithServiceRecord(name, uuid);
    }
}
