package pelvatia.kdc.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * A paired stand-in reader on the Robolectric Bluetooth adapter, and what the SDK's listeners saw.
 */
class ReaderFixture {
    /**
     * Eleven characters long; a ten-character serial instead makes the reader take its model from
     * its own table and skip the IC request.
     */
    static final String SERIAL = "SN123456789";
    /** 1D barcode reader with Bluetooth; the second field says 2D. */
    static final String FEATURES_1D = "STANDIN,0,0,0,0,0,0,0,0,0,0,1,0,0,0,1,0,0";

    final StandInScanner scanner = new StandInScanner();
    final BluetoothDevice device;
    /**
     * Copy-on-write lists because the SDK's listeners add to them off the test thread while
     * await() reads them.
     */
    final List<Integer> states = new CopyOnWriteArrayList<>();
    final List<KDCData> barcodes = new CopyOnWriteArrayList<>();
    final List<KDCData> data = new CopyOnWriteArrayList<>();
    final List<KDCData> gps = new CopyOnWriteArrayList<>();
    final List<KDCData> msr = new CopyOnWriteArrayList<>();
    final List<KDCData> nfc = new CopyOnWriteArrayList<>();
    final List<KPOSData> pos = new CopyOnWriteArrayList<>();

    ReaderFixture(String features) {
        // Clears shadow device state kept statically from an earlier test.
        ShadowBluetoothDevice.reset();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("KDC270[123456]");
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        // Queued before the reader exists, so the requests it makes while connecting find an
        // answer.
        scanner.reply("M", SERIAL).reply("IC", features).reply("V", "1.23").reply("bTV", "BT4.2");
        try {
            scanner.attach(device.createRfcommSocketToServiceRecord(KDCBluetoothConnection.SPP_UUID));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** A reader that connects to the stand-in as it is built, with every listener recording. */
    KDCReader connect() {
        return new KDCReader(device, data::add, barcodes::add, gps::add, msr::add, nfc::add, pos::add,
                (btDevice, state) -> states.add(state), false);
    }

    /** A reader built by connect(), once it has reported state 3. */
    KDCReader connected() {
        KDCReader reader = connect();
        await(() -> states.contains(3));
        return reader;
    }

    /**
     * Polls every 10 ms and fails with an AssertionError after 10 seconds or on interrupt, so a
     * test fails rather than hangs.
     */
    static void await(BooleanSupplier condition) {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
