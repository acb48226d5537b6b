/*
 * Checks how KDCReader finds readers. It filters the bonded-device list down to reader names, and
 * a Bluetooth LE scan reports a scanned reader to the listener and adds it to the scanned list.
 * Robolectric shadows supply the bonded set, the scan result and the BLE feature. The scan test
 * calls the reader in a set order: first a refused StartScan, then SetContext, SetConnectionMode,
 * StartScan, a looper idle and finally StopScan.
 */
package pelvatia.kdc.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FindingReadersTest {

    /**
     * Builds a shadowed remote device with the given name, because name is what the filtering
     * tests vary.
     */
    private static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    @Test
    public void bondedListKeepsOnlyReaders() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice kdc = device("00:11:22:33:44:01", "KDC270[000001]");
        BluetoothDevice skx = device("00:11:22:33:44:02", "SKX20[000002]");
        BluetoothDevice headset = device("00:11:22:33:44:03", "Headset");
        // Three bonded devices: two with reader-style names and one headset.
        shadowOf(adapter).setBondedDevices(Set.of(kdc, skx, headset));
        List<BluetoothDevice> bonded = KDCReader.GetAvailableDeviceList();
        // The results are compared as sets because Set.of gives no fixed iteration order.
        assertEquals(Set.of(kdc, skx), Set.copyOf(bonded));
        // The "BondedBluetooth" source must return the same two readers wrapped as KDCDevice with
        // subtype CLASSIC.
        List<KDCDevice<?>> bondedEx = new KDCReader().GetAvailableDeviceListEx("BondedBluetooth");
        assertEquals(2, bondedEx.size());
        assertEquals("CLASSIC", bondedEx.get(0).GetSubType());
    }

    @Test
    public void bluetoothLeScanFindsReadersWithTheUartService() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Raw advertisement bytes for ScanRecord.parseFromBytes; the scan must still report this
        // device.
        byte[] advertisement = { 0x02, 0x01, 0x06, 0x11, 0x07, (byte) 0x9E, (byte) 0xCA, (byte) 0xDC, 0x24, 0x0E, (byte) 0xE5, (byte) 0xA9,
                (byte) 0xE0, (byte) 0x93, (byte) 0xF3, (byte) 0xA3, (byte) 0xB5, 0x01, 0x00, 0x40, 0x6E, 0x05, (byte) 0xFF, 0x78, 0x07, 0x41, 0x42 };
        BluetoothDevice reader = device("00:11:22:33:44:04", "KDC270[000004]");
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(reader, ScanRecord.parseFromBytes(advertisement), -50, 0));

        KDCReader kdcReader = new KDCReader();
        // StartScan refuses when given no listener and no context set.
        assertFalse(kdcReader.StartScan(null));
        kdcReader.SetContext(RuntimeEnvironment.getApplication());
        // SetConnectionMode returns 0 when it accepts BLUETOOTH_SMART.
        assertEquals(0, kdcReader.SetConnectionMode(KDCConstants.ConnectionMode.BLUETOOTH_SMART));
        List<KDCDevice> found = new CopyOnWriteArrayList<>();
        assertTrue(kdcReader.StartScan(new KDCScanResultListener() {
            public void onDeviceScanned(KDCDevice device) { found.add(device); }
            public void onScanFailed(int errorCode) { }
        }, "AB", false));
        // Runs the work queued on the main looper, which in this test is what delivers the scan
        // result to the listener before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, found.size());
        assertEquals(reader, found.get(0).GetDevice());
        assertEquals("SMART", found.get(0).GetSubType());
        // The scanned device is also kept in the "ScannedBluetooth" list.
        assertEquals(1, kdcReader.GetAvailableDeviceListEx("ScannedBluetooth").size());
        kdcReader.StopScan();
    }
}
