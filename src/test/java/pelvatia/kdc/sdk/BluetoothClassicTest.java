/*
 * Drives KDCReader over Bluetooth classic against a ReaderFixture and a StandInScanner, with
 * Robolectric shadows for the Bluetooth device and adapter. Each test connects in one of three
 * ways: through the fixture, through ConnectEx with a KDCDevice, or through Listen and an incoming
 * socket. It then checks the states sent to the connection listener and the commands the scanner
 * received. Each test ends by disconnecting and closing its scanner.
 */
package pelvatia.kdc.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowInsecureBluetoothDevice.class, ShadowListeningBluetoothAdapter.class })
public class BluetoothClassicTest {

    @Test
    public void connectsIdentifiesAndDisconnects() {
        ReaderFixture fixture = new ReaderFixture(ReaderFixture.FEATURES_1D);
        KDCReader reader = fixture.connected();
        assertTrue(reader.IsConnected());
        // By the time connected() returns, the listener must have reported exactly these three
        // states in this order.
        assertEquals(Arrays.asList(2, 7, 3), fixture.states);
        // The reader sends exactly these identification commands, in this order, and in no other
        // order.
        assertEquals(Arrays.asList("M", "IC", "V", "w1#", "bTV"), fixture.scanner.received());
        assertEquals(ReaderFixture.SERIAL, reader.GetKDCSerialNumber());
        assertEquals("1.23", reader.GetKDCFirmwareVersion());
        reader.Disconnect();
        // The test polls for state 0 before it closes the scanner, so the disconnect has been
        // reported first.
        ReaderFixture.await(() -> fixture.states.contains(0));
        fixture.scanner.close();
    }

    @Test
    public void connectExTakesAKDCDeviceAndReportsToTheExListener() {
        ReaderFixture fixture = new ReaderFixture(ReaderFixture.FEATURES_1D);
        KDCReader reader = new KDCReader();
        reader.SetKDCConnectionListenerEx((device, state) -> fixture.states.add(state));
        // ConnectEx returns at once, so the test waits for state 3 before it reads the connected
        // device.
        assertTrue(reader.ConnectEx(new KDCDevice<>(fixture.device)));
        ReaderFixture.await(() -> fixture.states.contains(3));
        assertEquals(fixture.device, reader.GetBluetoothDevice());
        reader.Disconnect();
        fixture.scanner.close();
    }

    @Test
    public void listenAcceptsTheReaderThatConnects() {
        ReaderFixture fixture = new ReaderFixture(ReaderFixture.FEATURES_1D);
        // The fixture's scanner is closed because this test attaches a new scanner to the
        // listening socket instead.
        fixture.scanner.close();
        StandInScanner scanner = new StandInScanner().reply("M", ReaderFixture.SERIAL).reply("IC", ReaderFixture.FEATURES_1D);
        KDCReader reader = new KDCReader();
        reader.SetKDCConnectionListener((device, state) -> fixture.states.add(state));
        reader.Listen();
        // The test waits for state 1 so that the server socket exists before a device connects to
        // it.
        ReaderFixture.await(() -> fixture.states.contains(1));
        scanner.attach(shadowOf(ShadowListeningBluetoothAdapter.lastServerSocket).deviceConnected(fixture.device));
        ReaderFixture.await(() -> fixture.states.contains(3));
        // Listening starts the sequence with 1, where a connection started by the reader starts it
        // with 2.
        assertEquals(Arrays.asList(1, 7, 3), fixture.states);
        assertTrue(reader.IsConnected());
        reader.Disconnect();
        scanner.close();
    }
}
