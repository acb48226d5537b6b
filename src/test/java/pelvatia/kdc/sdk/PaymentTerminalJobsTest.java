/*
 * Runs payment-terminal commands and events against the StandInScanner, whose replyPOS(code,
 * result, data) sets the reply frame for each command code. Each test connects in @Before and
 * disconnects in @After. The tests read the last request frame to check its bytes, check returned
 * result codes and fields parsed from the reply data, and check that event frames reach the POS
 * listener. They also check that argument errors or a reader that is not connected give a code
 * without a configured reply.
 */
package pelvatia.kdc.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Payment-terminal commands and events against the stand-in scanner answering POS frames.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowInsecureBluetoothDevice.class)
public class PaymentTerminalJobsTest {

    /** A payment terminal with Bluetooth. */
    private static final String FEATURES = "STANDIN,0,0,0,0,0,0,0,0,0,0,0,1,0,0,1,0,0";

    private ReaderFixture fixture;
    private KDCReader reader;

    @Before
    public void connect() {
        fixture = new ReaderFixture(FEATURES);
        reader = fixture.connected();
    }

    @After
    public void disconnect() {
        reader.Disconnect();
        fixture.scanner.close();
    }

    /**
     * This is the last frame the scanner received, which is the request of the most recent
     * command.
     */
    private String lastRequest() {
        List<String> received = fixture.scanner.received();
        return received.get(received.size() - 1);
    }

    @Test
    public void commandSendsItsFrameAndReturnsTheResultCode() {
        // The reply for 0x410B carries result 0 and the reply for 0x4601 carries result 514, which
        // EnableMSR_POS must pass through.
        fixture.scanner.replyPOS(0x410B, 0, new byte[0]).replyPOS(0x4601, 514, new byte[0]);
        assertEquals(0, reader.SoftwareTrigger_POS());
        byte[] frame = lastRequest().getBytes(StandardCharsets.ISO_8859_1);
        // The frame starts with 0x02 and 'C', and the command code 0x410B sits at offset 8, high
        // byte first.
        assertArrayEquals(new byte[] { 0x02, 'C', 0, 12, 0, 0, 0, 0, 0x41, 0x0B }, Arrays.copyOf(frame, 10));
        assertEquals(514, reader.EnableMSR_POS());
        // After the code 0x4601 comes the one parameter byte 0.
        assertArrayEquals(new byte[] { 0x46, 0x01, 0 }, Arrays.copyOfRange(lastRequest().getBytes(StandardCharsets.ISO_8859_1), 8, 11));
    }

    @Test
    public void resultsAreFilledFromTheReply() {
        // The date bytes 25, 6, 15, 14, 30, 45 must give 2025-06-15 14:30:45: the year is 2000 +
        // 25, and month 6 is Calendar.JUNE, whose zero-based value is 5.
        fixture.scanner.replyPOS(0x462E, 0, new byte[] { 25, 6, 15, 14, 30, 45 })
                .replyPOS(0x4706, 0, new byte[] { 1, 2, 3 })
                .replyPOS(0x4630, 0, new byte[] { 1, 7, 1, 2, 3, 4, 5, 6, 7 });
        KPOSResult dateTime = reader.GetDateTime_POS();
        assertEquals(0, dateTime.GetResultCode());
        Calendar c = Calendar.getInstance();
        c.setTime(dateTime.GetDateTime());
        assertEquals(Arrays.asList(2025, Calendar.JUNE, 15, 14, 30, 45), Arrays.asList(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)));
        // A 0x4706 reply with result 0 and three data bytes is expected to produce result code 1.
        assertEquals(1, reader.GetKDCRandomNumber_POS().GetResultCode());
        // After a leading byte, the KCV data gives slot 7, four XOR bytes and then three IV bytes.
        KPOSKeyCheckValue[] kcvs = reader.GetKICCKCVs_POS().GetKeyCheckValueList();
        assertEquals(7, kcvs[0].GetKeySlot());
        assertArrayEquals(new byte[] { 1, 2, 3, 4 }, kcvs[0].GetKCVXor());
        assertArrayEquals(new byte[] { 5, 6, 7 }, kcvs[0].GetKCVIv());
    }

    @Test
    public void argumentErrorsAndAnInactiveReaderAreRefusedBeforeSending() {
        // Arguments the method rejects (key value 3, a 15-byte PAN seed) return 514 with no reply
        // configured.
        assertEquals(514, reader.BeginRKLMode_POS((short) 3));
        assertEquals(514, reader.SetSSGEncryptSeedPAN_POS(new byte[15]));
        // A reader that was never connected returns 5, both as a plain code and as a result's
        // code.
        KDCReader idle = new KDCReader();
        assertEquals(5, idle.SoftwareTrigger_POS());
        assertEquals(5, idle.GetSupportedLocales_POS().GetResultCode());
    }

    @Test
    public void eventFramesReachTheListenerAndFramesWithABadCRCAreDropped() {
        byte[] bad = StandInScanner.posFrame('E', 0x5003, 0, new byte[] { 9 });
        // Flipping the last bit of the frame makes its check fail, so this event must be dropped.
        bad[bad.length - 1] ^= 1;
        byte[] good = StandInScanner.posFrame('E', 0x5003, 0, "1234".getBytes(StandardCharsets.US_ASCII));
        byte[] both = Arrays.copyOf(bad, bad.length + good.length);
        System.arraycopy(good, 0, both, bad.length, good.length);
        // Both frames go in one send: the bad one is skipped and the good one that follows it is
        // still parsed.
        fixture.scanner.send(both);
        ReaderFixture.await(() -> fixture.pos.size() == 1);
        KPOSData event = fixture.pos.get(0);
        assertEquals(0x5003, event.GetEventCode());
        assertEquals(0, event.GetStatus());
        assertArrayEquals("1234".getBytes(StandardCharsets.US_ASCII), event.GetData());
    }

    @Test
    public void downloadSendsTheSequenceNumberAndData() {
        fixture.scanner.replyPOS(0x4401, 0, new byte[0]).replyPOS(0x4402, 0, new byte[0]);
        assertEquals(0, reader.StartDownload_POS());
        assertEquals(0, reader.SendDownloadData_POS((short) 1, new byte[] { 0x55, 0x66 }));
        byte[] frame = lastRequest().getBytes(StandardCharsets.ISO_8859_1);
        // At offset 8, the frame holds the code 0x4402, then sequence number 1 as two bytes high
        // first, then the data.
        assertArrayEquals(new byte[] { 0x44, 0x02, 0, 1, 0x55, 0x66 }, Arrays.copyOfRange(frame, 8, 14));
    }
}
