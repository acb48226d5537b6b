package pelvatia.kdc.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Reader firmware update over the download agent, against the stand-in scanner.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowInsecureBluetoothDevice.class)
public class FirmwareUpdateTest {

    private ReaderFixture fixture;
    private KDCReader reader;
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final KDCDownloadListener listener = new KDCDownloadListener() {
        public void onPrepare() { events.add("prepare"); }
        public void onStart() { events.add("start"); }
        public void onStatus(int totalPages, int currentPage) { events.add(currentPage + "/" + totalPages); }
        public void onFinish() { events.add("finish"); }
        public void onError(int errorCode) { events.add("error " + errorCode); }
    };

    @Before
    public void connect() {
        fixture = new ReaderFixture(ReaderFixture.FEATURES_1D);
        fixture.scanner.reply("IB", "B1").rawAfter("IT").rawAfter("Ia");
        reader = fixture.connected();
    }

    @After
    public void disconnect() {
        reader.Disconnect();
        fixture.scanner.close();
    }

    /** A main-firmware image of three pages: the "$$KDC" header at 5k, bootloader version "B0". */
    private static byte[] firmwareImage() {
        byte[] image = new byte[5136 + 100];
        System.arraycopy("$$KDCxB0".getBytes(StandardCharsets.US_ASCII), 0, image, 5120, 8);
        return image;
    }

    @Test
    public void mainFirmwareGoesPageByPage() {
        reader.DownloadFirmware(KDCConstants.DownloadType.KDC_FIRMWARE, firmwareImage(), listener);
        List<String> expected = new ArrayList<>(List.of("prepare", "start"));
        for (int page = 1; page <= 21; page++) expected.add(page + "/21");
        expected.add("finish");
        assertEquals(expected, events);

        List<String> received = fixture.scanner.received();
        byte[] first = received.get(received.indexOf("HH") + 1).getBytes(StandardCharsets.ISO_8859_1);
        assertEquals(261, first.length);
        assertEquals('W', first[2]);
        short crc = KDCUtils.CalculateCRC16ForDownload(first, 2, first.length);
        assertEquals((byte) crc, first[0]);
        assertEquals((byte) (crc >> 8), first[1]);
        assertTrue(reader.EnableBeepSound(true));
    }

    @Test
    public void badImageAndRefusedPageAreReported() {
        reader.DownloadFirmware(KDCConstants.DownloadType.KDC_FIRMWARE, new byte[6000], listener);
        assertEquals(List.of("error 62978"), events);
        events.clear();
        fixture.scanner.reply("", new byte[0], false).reply("IT", "");
        reader.DownloadFirmware(KDCConstants.DownloadType.KDC_FIRMWARE, firmwareImage(), listener);
        assertEquals(List.of("prepare", "start", "error 62976"), events);
    }

    @Test
    public void interfaceFirmwareTakesHexRecordsAndAPageCount() {
        byte[] hex = ":0400000001020304F2\r\n:00000001FF\r\n".getBytes(StandardCharsets.US_ASCII);
        reader.DownloadFirmware(KDCConstants.DownloadType.INTERFACE_FIRMWARE, hex, listener);
        assertEquals(List.of("prepare", "start", "1/1", "finish"), events);
        List<String> received = fixture.scanner.received();
        int enter = received.indexOf("Ia");
        assertEquals("\u0001", received.get(enter + 1));
        byte[] page = received.get(enter + 2).getBytes(StandardCharsets.ISO_8859_1);
        assertEquals(64, page.length);
        assertEquals(List.of((byte) 1, (byte) 2, (byte) 3, (byte) 4), List.of(page[0], page[1], page[2], page[3]));
    }

    @Test
    public void withoutAConnectionThereIsNoAgent() {
        reader.Disconnect();
        ReaderFixture.await(() -> !reader.IsConnected());
        reader.DownloadFirmware(KDCConstants.DownloadType.POWER_DELIVERY_FIRMWARE, new byte[10], listener);
        assertEquals(List.of("error 62977"), events);
    }
}
