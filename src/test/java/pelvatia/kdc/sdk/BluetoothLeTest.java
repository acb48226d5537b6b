/*
 * Connects KDCReader to a Bluetooth LE device through ConnectEx, with a StandInScanner attached
 * over BLE. The test checks that the connection mode is BLUETOOTH_SMART, that identification ran
 * and that a barcode packet reaches the barcode listener. It then starts a long write on a
 * separate thread and disconnects partway through the write, so that writeCommand returns false.
 */
package pelvatia.kdc.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLeTest {

    @Test
    public void connectsOverTheUartServiceIdentifiesAndReceivesABarcode() throws InterruptedException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Before ConnectEx, the test turns the adapter on, gives the device its LE type and
        // reports the BLE system feature.
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(device).setName("KDC270[654321]");
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        StandInScanner scanner = new StandInScanner().reply("M", ReaderFixture.SERIAL).reply("IC", ReaderFixture.FEATURES_1D)
                .reply("V", "1.23").reply("bTV", "BT5.0");
        scanner.attachBle(device);

        List<Integer> states = new CopyOnWriteArrayList<>();
        List<KDCData> barcodes = new CopyOnWriteArrayList<>();
        KDCReader reader = new KDCReader();
        // The context is given before ConnectEx, as the scan test also needs one.
        reader.SetContext(RuntimeEnvironment.getApplication());
        reader.SetKDCConnectionListenerEx((kdcDevice, state) -> states.add(state));
        reader.SetBarcodeDataReceivedListener(barcodes::add);
        assertTrue(reader.ConnectEx(new KDCDevice<>(device)));
        ReaderFixture.await(() -> states.contains(3));
        assertEquals(KDCConstants.ConnectionMode.BLUETOOTH_SMART, reader.GetConnectionMode());
        assertEquals(ReaderFixture.SERIAL, reader.GetKDCSerialNumber());
        assertTrue(scanner.received().contains("IC"));

        // One barcode packet carrying the ASCII text; GetData must return exactly that text.
        scanner.send(StandInScanner.packet(0x03, false, 0x01, "12345678".getBytes(StandardCharsets.US_ASCII), new Date()));
        ReaderFixture.await(() -> barcodes.size() == 1);
        assertEquals("12345678", barcodes.get(0).GetData());

        // A write that the link drops between chunks reports failure.
        KDCConnection connection = reader.getConnection();
        // The count taken here lets the later wait detect that the writer has begun sending.
        int before = scanner.received().size();
        // This starts as true, so only a false return from writeCommand satisfies the final check;
        // an exception leaves it true and the check fails.
        boolean[] written = { true };
        Thread writer = new Thread(() -> {
            try {
                written[0] = connection.writeCommand("A".repeat(45).getBytes(StandardCharsets.US_ASCII), 500);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        writer.start();
        // Disconnecting only after the scanner has received something new ensures the link drops
        // in the middle of the 45-byte write, not before it starts.
        ReaderFixture.await(() -> scanner.received().size() > before);
        reader.Disconnect();
        // Joining first makes the writer's result visible to this thread before it is read.
        writer.join();
        assertFalse(written[0]);
        scanner.close();
    }
}
