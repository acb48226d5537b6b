package pelvatia.kdc.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The reader's jobs over Bluetooth classic against the stand-in scanner.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowInsecureBluetoothDevice.class)
public class ReaderJobsTest {

    private ReaderFixture fixture;
    private KDCReader reader;

    private KDCReader connect(String features) {
        fixture = new ReaderFixture(features);
        reader = fixture.connected();
        return reader;
    }

    /**
     * Runs after every test, failed ones too; the null checks cover tests that never built a
     * fixture or reader.
     */
    @After
    public void disconnect() {
        if (reader != null) reader.Disconnect();
        if (fixture != null) fixture.scanner.close();
    }

    private static Date date(int year, int month, int day, int hour, int minute, int second) {
        Calendar c = Calendar.getInstance();
        c.clear();
        // Calendar months start at 0, hence month - 1; clear() beforehand zeroes the milliseconds
        // and every field not set here.
        c.set(year, month - 1, day, hour, minute, second);
        return c.getTime();
    }

    /**
     * Truncates to whole seconds so the checks ignore any milliseconds in either date.
     */
    private static long seconds(Date date) {
        return date.getTime() / 1000;
    }

    @Test
    public void readsIdentityAndStatus() {
        connect(ReaderFixture.FEATURES_1D);
        // Worked values: battery byte 0x55 is 85; memory bytes 01 00 read high byte first give
        // 256; the time bytes are the year as 25 plus 2000, then month, day, hour, minute and
        // second in order.
        fixture.scanner.reply("B", new byte[] { 0x55 }, true).reply("GnS1", new byte[] { 0x01, 0x00 }, true)
                .reply("c", new byte[] { 25, 6, 15, 14, 30, 45 }, true);
        assertEquals("STANDIN", reader.GetKDCModelName());
        assertEquals(ReaderFixture.SERIAL, reader.GetKDCSerialNumber());
        assertEquals("1.23", reader.GetKDCFirmwareVersion());
        assertTrue(reader.IsBarcodeSupported());
        assertFalse(reader.IsModel2D());
        assertEquals(85, reader.GetBatteryLevel());
        assertEquals(256, reader.GetMemoryLeft());
        assertEquals(seconds(date(2025, 6, 15, 14, 30, 45)), seconds(reader.GetTime()));
    }

    @Test
    public void tenCharacterSerialTakesTheModelFromTheModelTable() {
        fixture = new ReaderFixture(ReaderFixture.FEATURES_1D);
        // Overrides the fixture's M reply before connecting, so identification sees the
        // ten-character serial; the test then expects a 2D model name from the table and no IC
        // request.
        fixture.scanner.reply("M", "11C0000000");
        reader = fixture.connected();
        assertEquals("KDC300", reader.GetKDCModelName());
        assertTrue(reader.IsModel2D());
        assertFalse(fixture.scanner.received().contains("IC"));
    }

    @Test
    public void failedIdentificationReportsEightAndDisconnects() {
        fixture = new ReaderFixture(ReaderFixture.FEATURES_1D);
        // An empty, unflagged M reply makes identification fail.
        fixture.scanner.reply("M", new byte[0], false);
        reader = fixture.connect();
        ReaderFixture.await(() -> fixture.states.contains(0));
        // Order matters: 2 and 7 come first, and 8 must come before the closing 0.
        assertEquals(List.of(2, 7, 8, 0), fixture.states);
        assertFalse(reader.IsConnected());
    }

    @Test
    public void barcodePacketsBecomeBarcodesWithSymbologyAndTimestamp() {
        connect(ReaderFixture.FEATURES_1D);
        Date when = date(2025, 6, 15, 14, 30, 45);
        // The false flag selects the layout a 1D reader uses, where symbology code 0x01 must come
        // out as EAN8.
        fixture.scanner.send(StandInScanner.packet(0x03, false, 0x01, "12345678".getBytes(StandardCharsets.US_ASCII), when));
        ReaderFixture.await(() -> fixture.barcodes.size() == 1);
        KDCData data = fixture.barcodes.get(0);
        assertEquals(KDCConstants.DataType.BARCODE, data.GetDataType());
        assertEquals(KDCConstants.Symbology.EAN8, data.GetBarcodeSymbology());
        assertEquals("12345678", data.GetData());
        assertEquals(seconds(when), seconds(data.GetTimestamp()));
    }

    @Test
    public void twoDimensionalPacketUsesTheTwoByteLayout() {
        // replaceFirst sets the second feature field to 1, marking the reader as 2D, so a packet
        // with the true flag and code 0x22 must decode as QR_CODE.
        connect(ReaderFixture.FEATURES_1D.replaceFirst(",0,", ",1,"));
        fixture.scanner.send(StandInScanner.packet(0x03, true, 0x22, "HELLO".getBytes(StandardCharsets.US_ASCII), new Date()));
        ReaderFixture.await(() -> fixture.barcodes.size() == 1);
        assertEquals(KDCConstants.Symbology.QR_CODE, fixture.barcodes.get(0).GetBarcodeSymbology());
        assertEquals("HELLO", fixture.barcodes.get(0).GetData());
    }

    @Test
    public void samePacketFormatReaderSends1DTypesInTheTwoByteLayout() {
        // Only the last feature field changes to 1; the reader stays 1D, yet must still read the
        // two-byte layout and map code 0x01 to EAN8.
        connect(ReaderFixture.FEATURES_1D.substring(0, ReaderFixture.FEATURES_1D.length() - 1) + "1");
        fixture.scanner.send(StandInScanner.packet(0x03, true, 0x01, "12345678".getBytes(StandardCharsets.US_ASCII), new Date()));
        ReaderFixture.await(() -> fixture.barcodes.size() == 1);
        assertEquals(KDCConstants.Symbology.EAN8, fixture.barcodes.get(0).GetBarcodeSymbology());
        assertEquals("12345678", fixture.barcodes.get(0).GetData());
    }

    @Test
    public void attachOptionsAndDelimitersShapeTheRecord() {
        connect(ReaderFixture.FEATURES_1D);
        reader.EnableAttachSerialNumber(true);
        reader.EnableAttachType(true);
        reader.SetDataDelimiter(KDCConstants.DataDelimiter.COMMA);
        reader.SetRecordDelimiter(KDCConstants.RecordDelimiter.LF);
        fixture.scanner.send(StandInScanner.packet(0x03, false, 0x01, "12345678".getBytes(StandardCharsets.US_ASCII), new Date()));
        ReaderFixture.await(() -> fixture.barcodes.size() == 1);
        // Serial, symbology name and data joined by the comma delimiter, ended by the LF record
        // delimiter.
        assertEquals(ReaderFixture.SERIAL + ",EAN8,12345678\n", fixture.barcodes.get(0).GetRecord());
    }

    @Test
    public void softwareTriggerWithNoReadGivesAnEmptyBarcode() {
        connect(ReaderFixture.FEATURES_1D);
        // An empty, unflagged reply to D stands for a trigger with no read, which must still reach
        // the barcode listener as one BARCODE entry.
        fixture.scanner.reply("D", new byte[0], false);
        reader.SoftwareTrigger();
        ReaderFixture.await(() -> fixture.barcodes.size() == 1);
        assertEquals(KDCConstants.DataType.BARCODE, fixture.barcodes.get(0).GetDataType());
        assertTrue(fixture.scanner.received().contains("D"));
    }

    @Test
    public void settingsUseTheirEncodings() {
        connect(ReaderFixture.FEATURES_1D);
        // Each reply is the raw value a getter decodes; the asserts at the end check the command
        // text the setters send.
        fixture.scanner.reply("Gb2", new byte[] { 1 }, true).reply("GEGP", "AB").reply("s", new byte[] { 0, 0, 0, 0x08 }, true)
                .reply("o", new byte[] { 0, 0, 0x02, 0 }, true).reply("GnTG", new byte[] { 0x05 }, true);
        assertTrue(reader.EnableBeepSound(true));
        assertTrue(reader.IsBeepSoundEnabled());
        assertTrue(reader.SetSleepTimeout(KDCConstants.SleepTimeout.values()[2]));
        assertEquals("AB", reader.GetDataPrefix());
        assertEquals(KDCConstants.SleepTimeout.GetSleepTimeout(5), reader.GetSleepTimeout());
        KDCSymbology symbology = reader.GetSymbology();
        assertTrue(symbology.IsEnabled(KDCConstants.Symbology.UPCE));
        symbology.Enable(KDCConstants.Symbology.UPCE, false);
        assertTrue(reader.SetSymbology(symbology, reader.GetKDCDeviceInfo()));
        KDCBarcodeOption option = reader.GetBarcodeOption();
        assertTrue(option.IsEnabled(KDCConstants.BarcodeOption.UPCE_AS_UPCA));
        option.Enable(KDCConstants.BarcodeOption.UPCE_AS_UPCA, false);
        option.Enable(KDCConstants.BarcodeOption.REVERSE_DIRECTION, true);
        assertTrue(reader.SetBarcodeOption(option, reader.GetKDCDeviceInfo()));
        List<String> sent = fixture.scanner.received();
        assertTrue(sent.contains("Gb1"));
        // The sleep timeout goes out as GnTS, the value in lowercase hex, then #.
        assertTrue(sent.contains("GnTS" + Integer.toHexString(KDCConstants.SleepTimeout.values()[2].GetValue()) + "#"));
        // The S reply 00 00 00 08 had UPCE on, so with it cleared the set command carries eight
        // hex zeros; likewise the O reply 00 00 02 00, with UPCE_AS_UPCA cleared and
        // REVERSE_DIRECTION set, must become O00000010#.
        assertTrue(sent.contains("S00000000#"));
        assertTrue(sent.contains("O00000010#"));
    }

    @Test
    public void storedRecordsArriveWithProgress() {
        connect(ReaderFixture.FEATURES_1D);
        // N gives the record count as two bytes, 0 and 2, so two records; each is then fetched as
        // p followed by its zero-based index and #.
        fixture.scanner.reply("N", new byte[] { 0, 2 }, true)
                .reply("p0#", StandInScanner.packet(0x03, false, 0x01, "11111111".getBytes(StandardCharsets.US_ASCII), new Date()), true)
                .reply("p1#", StandInScanner.packet(0x03, false, 0x01, "22222222".getBytes(StandardCharsets.US_ASCII), new Date()), true);
        List<String> progress = new CopyOnWriteArrayList<>();
        reader.GetStoredDataSingle(new KDCProgressListener() {
            public void onStarted() { progress.add("started"); }
            public void onProgress(int total, int index) { progress.add(index + "/" + total); }
            public void onCompleted() { progress.add("completed"); }
            public void onFailed(int receivedCount) { progress.add("failed " + receivedCount); }
        });
        ReaderFixture.await(() -> progress.size() == 4);
        // Progress reports index then total, so 0/2 and 1/2 fall between started and completed,
        // with no failure.
        assertEquals(List.of("started", "0/2", "1/2", "completed"), progress);
        assertEquals("11111111", fixture.barcodes.get(0).GetData());
        assertEquals("22222222", fixture.barcodes.get(1).GetData());
    }

    @Test
    public void rawCommandAndDiagnostics() {
        connect(ReaderFixture.FEATURES_1D);
        fixture.scanner.reply("XYZ", "abc").reply("GyZSG", new byte[] { 1 }, true).reply("GoBP", "TESTDATA");
        // The raw reply must come back unchanged as bytes, with status true.
        KDCRawResult raw = reader.SendKDCCommand("XYZ".getBytes(StandardCharsets.US_ASCII), 1000, true);
        assertTrue(raw.GetStatus());
        assertArrayEquals("abc".getBytes(StandardCharsets.US_ASCII), raw.GetRawResult());
        assertTrue(reader.IsAgingTestEnabled());
        assertEquals("TESTDATA", reader.ReadTestData());
        WakeResult wake = reader.doWakeupTest(5, 500, 3);
        assertEquals(1, wake.GetTryTimestamps().size());
        assertEquals(1, wake.GetAckTimestamps().size());
    }

    @Test
    public void commandsAreRefusedWithoutAConnection() {
        // Never connected: each command gives its refusal value, false, -1, null or an empty try
        // list, instead of throwing.
        KDCReader idle = new KDCReader();
        assertFalse(idle.EnableBeepSound(true));
        assertEquals(-1, idle.IsAutoTriggerEnabled());
        assertNull(idle.SendKDCCommand("XYZ".getBytes(StandardCharsets.US_ASCII), 1000, true));
        assertEquals(0, idle.doWakeupTest(5, 10, 3).GetTryTimestamps().size());
    }
}
