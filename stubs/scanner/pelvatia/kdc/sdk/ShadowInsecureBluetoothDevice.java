/*
 * Stand-in attachment for tests: Robolectric shadows only the secure RFCOMM socket, so this shadow
 * hands out the same shared socket for the insecure one, where the stand-in scanner listens.
 */
package pelvatia.kdc.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class ShadowInsecureBluetoothDevice extends ShadowBluetoothDevice {

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        return createRfcommSocketToServiceRecord(uuid);
    }
}
