package pelvatia.kdc.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStandInUsbDeviceConnection.class)
public class UsbTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Integer> states = new CopyOnWriteArrayList<>();
    private final List<KDCDevice> stoppedDevices = new CopyOnWriteArrayList<>();
    private final List<Integer> errors = new CopyOnWriteArrayList<>();
    private final List<KDCData> barcodes = new CopyOnWriteArrayList<>();
    private KDCReader reader;

    /** A CDC-ACM reader with the vendor and product ids the SDK accepts. */
    static UsbDevice reader(String name) {
        // Communication-class control interface, subclass 2 and protocol 1, with no endpoints;
        // only the data interface carries bulk traffic.
        UsbInterface control = new UsbInterface(0, 0, "control", UsbConstants.USB_CLASS_COMM, 2, 1);
        control.setEndpoints(new Parcelable[0]);
        UsbInterface data = new UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        // Bulk IN at 0x81, the high bit marking device-to-host, and bulk OUT at 0x02, each with
        // 64-byte packets.
        data.setEndpoints(new Parcelable[] { new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) });
        UsbConfiguration configuration = new UsbConfiguration(1, "cdc", 0, 50);
        configuration.setInterfaces(new Parcelable[] { control, data });
        // The IUsbSerialReader stub answers the serial number query with 0001 for any package.
        return new UsbDevice.Builder(name, 0x1c40, 0x0439, 2, 0, 0, "maker", "reader", "1.0",
                new UsbConfiguration[] { configuration }, "0001", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
    }

    @Before
    public void setUp() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        reader = new KDCReader();
        reader.SetContext(app);
        // State 0 is the one that also records the device, so the detach test can check which
        // device stopped.
        reader.SetKDCConnectionListenerEx((device, state) -> {
            if (state == 0) stoppedDevices.add(device);
            states.add(state);
        });
        reader.SetKDCErrorListener((device, code) -> errors.add(code));
        reader.SetBarcodeDataReceivedListener(barcodes::add);
    }

    @Test
    public void attachedReaderConnectsThroughTheOwnDriverAndDetachDisconnects() {
        UsbDevice device = reader("/dev/bus/usb/001/002");
        // true grants the app permission for this device, unlike the permission test below.
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
        StandInScanner scanner = new StandInScanner().reply("M", ReaderFixture.SERIAL).reply("IC", ReaderFixture.FEATURES_1D).reply("V", "1.23");
        scanner.attachUsb();
        // Turned on before the broadcast so the attach can start a connection; 0 is the expected
        // return.
        assertEquals(0, reader.EnableUsbAutoReconnect(app, true));

        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        // Idling the main looper delivers the broadcast to its receivers; states then arrive on
        // other threads, hence await.
        shadowOf(Looper.getMainLooper()).idle();
        ReaderFixture.await(() -> states.contains(3));
        assertEquals(KDCConstants.ConnectionMode.USB_HOST, reader.GetConnectionMode());
        assertEquals(ReaderFixture.SERIAL, reader.GetKDCSerialNumber());

        scanner.send(StandInScanner.packet(0x03, false, 0x01, "12345678".getBytes(StandardCharsets.US_ASCII), new Date()));
        ReaderFixture.await(() -> barcodes.size() == 1);
        assertEquals("12345678", barcodes.get(0).GetData());

        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
        ReaderFixture.await(() -> states.contains(0));
        assertFalse(reader.IsConnected());
        assertNotNull(stoppedDevices.get(0));
        scanner.close();
    }

    @Test
    public void readerWithoutPermissionGivesTheNoPermissionError() {
        UsbDevice device = reader("/dev/bus/usb/001/003");
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, false);
        // Listed even without permission; only the connection is refused.
        List<KDCDevice<?>> attached = reader.GetAvailableDeviceListEx("AttachedUsbDevice");
        assertEquals(1, attached.size());
        assertFalse(reader.ConnectEx(attached.get(0)));
        // One error code, 62464, and no connection state reported at all.
        assertEquals(List.of(62464), errors);
        assertTrue(states.isEmpty());
    }
}
