/*
 * Drives KDCReader end to end on Robolectric. It enables a shadow adapter and bonds one device,
 * scripts replies in a StandInScanner attached to that device's RFCOMM socket, then connects,
 * prints the reader's identity, fires a software trigger, reads one setting and disconnects.
 * Listener callbacks arrive on other threads, so three one-shot latches make each step wait up to
 * 10 seconds for its event.
 */
package pelvatia.kdc.example;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pelvatia.kdc.sdk.KDCConstants;
import pelvatia.kdc.sdk.KDCData;
import pelvatia.kdc.sdk.KDCReader;
import pelvatia.kdc.sdk.ShadowInsecureBluetoothDevice;
import pelvatia.kdc.sdk.StandInScanner;

/**
 * What an app does with the SDK, against the stand-in scanner on Robolectric's Bluetooth:
 * connect, read the reader's identity, scan a barcode, read a setting and disconnect.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowInsecureBluetoothDevice.class)
public class ReaderExample {

    @Test
    public void run() throws Exception {
        // Pair the stand-in reader.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // KDCBluetoothConnection treats a disabled adapter like a missing one, so without this its
        // connect would return false.
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("KDC270[123456]");
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        // Replies are keyed by command name. The serial "SN123456789" has 11 characters, which by
        // ModelConfig's rule gives UNVERIFIED, so the model's flags come from the "IC" reply. The
        // "D" reply carries the ASCII barcode "12345678" inside a packet built by
        // StandInScanner.packet.
        StandInScanner scanner = new StandInScanner()
                .reply("M", "SN123456789").reply("IC", "STANDIN,0,0,0,0,0,0,0,0,0,0,1,0,0,0,1,0,0")
                .reply("V", "1.23").reply("bTV", "BT4.2").reply("Gb2", new byte[] { 1 }, true)
                .reply("D", StandInScanner.packet(0x03, false, 0x01, "12345678".getBytes(StandardCharsets.US_ASCII), new Date()), true);
        // The socket uses the same UUID as KDCBluetoothConnection.SPP_UUID, the service the
        // reader's link opens.
        scanner.attach(device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")));

        // The app's reader and its listeners.
        CountDownLatch connected = new CountDownLatch(1);
        CountDownLatch scanned = new CountDownLatch(1);
        CountDownLatch disconnected = new CountDownLatch(1);
        KDCReader reader = new KDCReader();
        // States reach this listener in order on the connection's notify thread. The test waits
        // only for CONNECTED and NONE, and a user-requested stop of a connected
        // KDCBluetoothConnection reports NONE.
        reader.SetKDCConnectionListener((btDevice, state) -> {
            System.out.println("connection state: " + state);
            if (state == KDCConstants.CONNECTION_STATE_CONNECTED) connected.countDown();
            if (state == KDCConstants.CONNECTION_STATE_NONE) disconnected.countDown();
        });
        // Called for the scripted "D" packet; the latch lets the main thread go on once the
        // barcode has been delivered.
        reader.SetBarcodeDataReceivedListener((KDCData data) -> {
            System.out.println("barcode: " + data.GetData() + " (" + data.GetBarcodeSymbology() + ")");
            scanned.countDown();
        });

        reader.Connect(device);
        // The identity getters below run only after the connected state has been reported.
        connected.await(10, TimeUnit.SECONDS);
        System.out.println("serial: " + reader.GetKDCSerialNumber());
        System.out.println("model: " + reader.GetKDCModelName());
        System.out.println("firmware: " + reader.GetKDCFirmwareVersion());

        // The barcode comes back through the listener rather than as a return value; an empty
        // barcode would mean the trigger read nothing.
        reader.SoftwareTrigger();
        scanned.await(10, TimeUnit.SECONDS);

        System.out.println("beep sound enabled: " + reader.IsBeepSoundEnabled());

        reader.Disconnect();
        disconnected.await(10, TimeUnit.SECONDS);
        // The scanner is closed only after the disconnect has been reported.
        scanner.close();
    }
}
