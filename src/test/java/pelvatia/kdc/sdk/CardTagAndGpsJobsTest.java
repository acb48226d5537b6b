/*
 * Runs magnetic card, NFC, GPS and UHF jobs over Bluetooth classic against the StandInScanner,
 * using a feature string that enables those modules. Each test starts from a fresh connection made
 * in @Before and disconnects in @After. Some tests push packets from the scanner and read what
 * reaches the fixture's msr, nfc, gps and barcodes lists. Others set replies with reply(), call
 * reader methods, and check the returned values, the UHFStatus error code and the raw commands the
 * scanner received.
 */
package pelvatia.kdc.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Magnetic card, NFC, GPS and UHF RFID jobs over Bluetooth classic against the stand-in scanner.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowInsecureBluetoothDevice.class)
public class CardTagAndGpsJobsTest {

    /** A 1D reader with MSR, GPS, NFC and UHF. */
    private static final String FEATURES = "STANDIN,0,1,1,1,1,0,0,0,0,0,1,0,0,0,1,0,0";

    /**
     * These are replaced on every connect, including the reconnect that a single test may do.
     */
    private ReaderFixture fixture;
    private KDCReader reader;

    @Before
    public void connect() {
        connect(true);
    }

    /**
     * With false, the scanner first gets an empty reply set for GRUQ, which is how this test
     * models a reader without the UHF module.
     */
    private void connect(boolean isUHFModuleAttached) {
        // @Before has already connected, so a reconnect inside a test first disconnects the old
        // reader and closes its scanner.
        if (reader != null) disconnect();
        fixture = new ReaderFixture(FEATURES);
        if (!isUHFModuleAttached) fixture.scanner.reply("GRUQ", new byte[0], false);
        reader = fixture.connected();
    }

    @After
    public void disconnect() {
        reader.Disconnect();
        fixture.scanner.close();
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    @Test
    public void identificationSwitchesTheModulesToPacketData() {
        List<String> sent = fixture.scanner.received();
        // containsAll checks only that these three commands were sent, not their order or anything
        // else sent with them.
        assertTrue(sent.containsAll(Arrays.asList("GnMDS1#", "GRFS1", "GRUQ")));
    }

    @Test
    public void cardDataReachesTheMSRListener() {
        // The listener entry must report the MSR type and carry the card text unchanged.
        fixture.scanner.send(StandInScanner.packet(0x03, false, 0x7E, ascii("%B4111^CARD?"), new Date()));
        ReaderFixture.await(() -> fixture.msr.size() == 1);
        assertEquals(KDCConstants.DataType.MSR, fixture.msr.get(0).GetDataType());
        assertEquals("%B4111^CARD?", fixture.msr.get(0).GetMSRData());
    }

    @Test
    public void encryptedCardDataIsDecryptedWithTheGivenKey() throws Exception {
        String key = "0123456789ABCDEF";
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(ascii(key), "AES"));
        // AES/ECB/NoPadding needs whole 16-byte blocks, so the 11-byte plaintext is zero-filled to
        // one block. The 16-character key gives 128 bits, matching AES_128_BITS, and only the text
        // before the marker is expected back.
        byte[] encrypted = cipher.doFinal(Arrays.copyOf(ascii("CARD<M/S|R]"), 16));
        assertTrue(reader.EnableDecryptMSRData(true, key, KDCConstants.AESBitLengths.AES_128_BITS));
        fixture.scanner.send(StandInScanner.packet(0x03, false, 0xFE, encrypted, new Date()));
        ReaderFixture.await(() -> fixture.msr.size() == 1);
        assertEquals("CARD", fixture.msr.get(0).GetMSRData());
    }

    @Test
    public void nfcTagDataReachesTheNFCListener() {
        // Reconnects so that this test runs against the reader set up without the UHF module.
        connect(false);
        // The packet layout is byte 0 = 4, bytes 1 to 4 = the UID and bytes 16 to 19 = the
        // payload. It must yield MIFARE_1K, UID A1B2C3D4 (reversed D4C3B2A1) and 20 − 16 = 4 data
        // bytes shown as hex.
        byte[] data = new byte[20];
        data[0] = 4;
        System.arraycopy(new byte[] { (byte) 0xA1, (byte) 0xB2, (byte) 0xC3, (byte) 0xD4 }, 0, data, 1, 4);
        System.arraycopy(new byte[] { 0x11, 0x22, 0x33, 0x44 }, 0, data, 16, 4);
        fixture.scanner.send(StandInScanner.packet(0xAA, true, 0x79, data, new Date()));
        ReaderFixture.await(() -> fixture.nfc.size() == 1);
        KDCData tag = fixture.nfc.get(0);
        assertEquals(KDCConstants.NFCTag.MIFARE_1K, tag.GetNFCTagType());
        assertEquals("A1B2C3D4", tag.GetNFCUID());
        assertEquals("D4C3B2A1", tag.GetNFCUIDReversed());
        assertEquals("11223344", tag.GetNFCData());
        assertEquals(4, tag.GetNFCDataBytesLength());
        // A tag that sends nothing past its UID block has no NFC data.
        fixture.scanner.send(StandInScanner.packet(0xAA, true, 0x79, Arrays.copyOf(data, 16), new Date()));
        ReaderFixture.await(() -> fixture.nfc.size() == 2);
        assertEquals(0, fixture.nfc.get(1).GetNFCDataBytesLength());
    }

    @Test
    public void ndefAndBinaryDataAreWrittenToTheTag() {
        // The NDEF frame is GRW, length 0 5, then 0x03, 2, the two data bytes and 0xFE, so 2 data
        // bytes plus 3 wrapper bytes give 5. The binary write passes length 2, so only the first 2
        // of the 3 bytes are sent. An empty NDEF payload is refused.
        assertTrue(reader.WriteNDEFDataToNFCTag(new byte[] { 0x41, 0x42 }));
        assertTrue(reader.WriteBinaryDataToNFCTag(new byte[] { 0x01, 0x02, 0x03 }, 2));
        assertFalse(reader.WriteNDEFDataToNFCTag(new byte[0]));
        List<String> sent = fixture.scanner.received();
        assertTrue(sent.contains(new String(new byte[] { 'G', 'R', 'W', 0, 5, 0x03, 2, 0x41, 0x42, (byte) 0xFE }, StandardCharsets.ISO_8859_1)));
        assertTrue(sent.contains(new String(new byte[] { 'G', 'R', 'W', 0, 2, 0x01, 0x02 }, StandardCharsets.ISO_8859_1)));
        // Once GRW gets an empty reply, both kinds of write report failure.
        fixture.scanner.reply("GRW", new byte[0], false);
        assertFalse(reader.WriteNDEFDataToNFCTag(new byte[] { 0x41, 0x42 }));
        assertFalse(reader.WriteBinaryDataToNFCTag(new byte[] { 0x01, 0x02, 0x03 }, 2));
    }

    @Test
    public void gpsFixReachesTheGPSListenerAndABarcodeWithAFixReachesBoth() {
        // 3730.00 is 37 degrees and 30 minutes, so 37 + 30/60 = 37.5. 12715.00 W is 127 + 15/60 =
        // 127.25, made negative for west.
        fixture.scanner.send(StandInScanner.packet(0x03, false, 0x1E, ascii("<G|P/S]3730.00,N;12715.00,W;"), new Date()));
        ReaderFixture.await(() -> fixture.gps.size() == 1);
        assertEquals("37.500000,-127.250000", fixture.gps.get(0).GetGPSData());
        // The fix after the barcode is split off: the listener gets 12345678 as the barcode, and
        // 1000.00 S and 2000.00 E become -10.0 and 20.0.
        fixture.scanner.send(StandInScanner.packet(0x03, false, 0x01, ascii("12345678<G|P/S]1000.00,S;2000.00,E;"), new Date()));
        ReaderFixture.await(() -> fixture.barcodes.size() == 1 && fixture.gps.size() == 2);
        assertEquals("12345678", fixture.barcodes.get(0).GetData());
        assertEquals("-10.000000,20.000000", fixture.gps.get(1).GetGPSData());
    }

    @Test
    public void uhfTagListPacketReachesTheNFCListener() {
        // A single list item whose second byte becomes the RSSI 0x30 and whose last four bytes
        // become the EPC E2001234.
        byte[] item = { 7, 0x30, 0x03, (byte) 0x84, (byte) 0xE2, 0x00, 0x12, 0x34 };
        fixture.scanner.send(StandInScanner.uhfListPacket(0, item));
        ReaderFixture.await(() -> fixture.nfc.size() == 1);
        KDCData list = fixture.nfc.get(0);
        assertEquals(KDCConstants.DataType.UHF_LIST, list.GetDataType());
        assertEquals(Arrays.asList("E2001234"), list.GetUHFList());
        assertEquals(Arrays.asList(0x30), list.GetUHFRssiList());
        // The same list arriving while a command waits for its reply is read the same way.
        fixture.scanner.reply("XYZ", StandInScanner.uhfListPacket(0, item), true);
        // The list is set as the reply to XYZ, yet it still reaches the NFC listener as a second
        // entry.
        reader.SendKDCCommand("XYZ".getBytes(StandardCharsets.US_ASCII), 500, false);
        ReaderFixture.await(() -> fixture.nfc.size() == 2);
        assertEquals(Arrays.asList("E2001234"), fixture.nfc.get(1).GetUHFList());
    }

    @Test
    public void uniqueTagFilteringDropsRepeatedTags() {
        // Tag first is sent twice and tag second once, so with EPC filtering on, only two entries
        // may reach the listener.
        assertTrue(reader.SendUHFUniqueTag(KDCConstants.UHFUniqueType.EPC));
        byte[] first = { 0x30, 0x00, (byte) 0xE2, 0x01 };
        byte[] second = { 0x30, 0x00, (byte) 0xE2, 0x02 };
        for (byte[] tag : new byte[][] { first, first, second }) {
            fixture.scanner.send(StandInScanner.packet(0xAA, true, 0x72, tag, new Date()));
        }
        ReaderFixture.await(() -> fixture.nfc.size() == 2);
        assertEquals("3000E201", fixture.nfc.get(0).GetNFCData());
        assertEquals("3000E202", fixture.nfc.get(1).GetNFCData());
    }

    @Test
    public void tagMemoryAndParametersSetTheStatusFromTheReplyHeader() {
        // Each reply begins with H and a four-digit status, and the data follows: H0000 gives
        // error code 0 and H0105 gives 0x0105. The GRUK data lists two EPCs separated by ';',
        // which gives a list of size 2.
        fixture.scanner.reply("GRUR", "H0000A1B2").reply("GRUW", "H0000").reply("GRUEG", "H000001;02;01;00000020;10;E200;01")
                .reply("GRUK", "H0000E2001234;E2005678;").reply("GRUL", "H0105");
        UHFStatus status = new UHFStatus();
        // The A1B2 after the header comes back as the two bytes 0xA1 0xB2.
        assertArrayEquals(new byte[] { (byte) 0xA1, (byte) 0xB2 }, reader.ReadUHFTagMemory(new byte[] { 0, 0, 0, 0 }, KDCConstants.UHFMemoryBank.values()[1], 2, 1, status));
        assertEquals(0, status.GetErrorCode());
        assertTrue(reader.WriteUHFTagMemory(new byte[] { 0, 0, 0, 0 }, KDCConstants.UHFMemoryBank.values()[1], 2, 1, new byte[] { 1, 2 }, status));
        // The select reply must give target 1, ptr 0x20, mask E2 00 and truncation on.
        UHFResult.SelectParameter select = reader.GetUHFSelectParameter(status).GetSelectParameter();
        assertEquals(1, select.GetTarget());
        assertEquals(0x20, select.GetPtr());
        assertArrayEquals(new byte[] { (byte) 0xE2, 0x00 }, select.GetMask());
        assertTrue(select.IsTruncating());
        assertEquals(2, reader.GetUHFTagList(3000, status).size());
        assertFalse(reader.SetUHFTagLock(new byte[] { 0, 0, 0, 0 }, 1, status));
        assertEquals(0x0105, status.GetErrorCode());
        // A null tag ID returns null, with status 256 for no valid reply.
        assertNull(reader.ReadUHFTagMemory(null, KDCConstants.UHFMemoryBank.values()[1], 2, 1, status));
        assertEquals(256, status.GetErrorCode());
        // A 33-byte mask is refused with status 256.
        assertFalse(reader.SetUHFSelectParameter(1, 2, KDCConstants.UHFMemoryBank.EPC, 0, 8, new byte[33], false, status));
        assertEquals(256, status.GetErrorCode());
    }
}
