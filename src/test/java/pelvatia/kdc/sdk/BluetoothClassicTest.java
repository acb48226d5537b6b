package pelvatia.kdc.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowInsecureBluetoothDevice.class)
public class BluetoothClassicTest {

    @Test
    public void connectsIdentifiesAndDisconnects() {
        ReaderFixture fixture = new ReaderFixture(ReaderFixture.FEATURES_1D);
        KDCReader reader = fixture.connect();
        ReaderFixture.await(() -> fixture.states.contains(3));
        assertTrue(reader.IsConnected());
        assertEquals(Arrays.asList(2, 7, 3), fixture.states);
        assertEquals(Arrays.asList("M", "IC", "V", "w1#", "bTV"), fixture.scanner.received());
        assertEquals(ReaderFixture.SERIAL, reader.GetKDCSerialNumber());
        assertEquals("1.23", reader.GetKDCFirmwareVersion());
        reader.Disconnect();
        ReaderFixture.await(() -> fixture.states.contains(0));
    }
}
