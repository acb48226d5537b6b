/*
 * Collects the fields decoded from one payment-terminal reply, filled through package-private
 * setters and read through public getters. Text setters cut their bytes at the first zero byte and
 * decode them as US-ASCII, byte-array setters store a copy, and two-byte codes and counts are read
 * as unsigned values from 0 to 65535. A new instance reports result code 0, zero numbers, empty
 * text and null arrays until the setters run.
 */
package pelvatia.kdc.sdk;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * Outcome of a payment-terminal request. The result code is 0 on success, 1 when no complete
 * reply came, 3 when the reader is busy, 5 when it is not active and 514 for a bad argument; the
 * other fields are filled from a successful reply only. Text fields never return null; the
 * others return null (or 0) when the reply did not carry them.
 */
@SuppressWarnings("WeakerAccess")
public class KPOSResult
{
    private static final String STR_EMPTY = "";

    /**
     * Starts at 0, the success code, until one of the setResultCode overloads runs.
     */
    private int resultCode;
    private String serialNumber = STR_EMPTY;
    private String loaderVersion = STR_EMPTY;
    private String firmwareVersion = STR_EMPTY;
    private String applicationVersion = STR_EMPTY;
    private String bluetoothVersion = STR_EMPTY;
    private String bTName = STR_EMPTY;
    private short barcodeType;
    private short batteryStatus;
    private short cardEnableStatus;
    private short keypadMenuEntryEnabled;
    private short keytoneVolume;
    private short beepVolume;
    private short beepSoundFlag;
    private short beepOnPowerOnEvent;
    private short beepOnBarcodeScanEvent;
    private short beepOnConnectionEvent;
    private byte[] rKLSerialNumber;
    private byte[] kDCPublicKey;
    private byte[] randomNumber;
    private byte[] kICCSessionKeyBytes;
    private byte[] rKLSerialNumberSignature;
    private byte[] kDCPublicKeySignature;
    private int numOfEMVBatchData;
    private Date dateTime;
    private String ktcHWModelNumber = STR_EMPTY;
    private KPOSKeyCheckValue[] keyCheckValueList;
    private byte supportedLocales;

    public KPOSResult()
    {

    }

    /**
     * The text in bytes up to the first zero byte.
     */
    private static String toText(byte[] bytes, int offset, int end)
    {
        // Stops at the first zero byte or at end, whichever comes first: bytes 'A','B',0,'C' give
        // "AB", and a leading zero gives an empty string. Only indexes below end are read.
        int stop = offset;
        while (stop < end && bytes[stop] != 0) stop++;
        return new String(bytes, offset, stop - offset, StandardCharsets.US_ASCII);
    }

    void setResultCode(int resultCode)
    {
        this.resultCode = resultCode;
    }

    /**
     * Takes the two bytes at offset and offset+1 as a short and masks it to 16 bits, so a code of
     * 0xFFFF reads as 65535 rather than -1; raw must hold index offset+1.
     */
    void setResultCode(byte[] raw, int offset)
    {
        this.resultCode = KDCConverter.ToShort(raw[offset], raw[offset + 1]) & 0xFFFF;
    }

    public int GetResultCode()
    {
        return resultCode;
    }

    void setSerialNumber(byte[] serialNumber)
    {
        // The whole array is scanned, so a zero-padded fixed-width field loses its padding.
        this.serialNumber = toText(serialNumber, 0, serialNumber.length);
    }

    public String GetSerialNumber()
    {
        return serialNumber;
    }

    void setLoaderVersion(byte[] loaderVersion)
    {
        this.loaderVersion = toText(loaderVersion, 0, loaderVersion.length);
    }

    public String GetLoaderVersion()
    {
        return loaderVersion;
    }

    void setFirmwareVersion(byte[] firmwareVersion)
    {
        this.firmwareVersion = toText(firmwareVersion, 0, firmwareVersion.length);
    }

    public String GetFirmwareVersion()
    {
        return firmwareVersion;
    }

    void setApplicationVersion(byte[] applicationVersion)
    {
        this.applicationVersion = toText(applicationVersion, 0, applicationVersion.length);
    }

    public String GetApplicationVersion()
    {
        return applicationVersion;
    }

    void setBluetoothVersion(byte[] bluetoothVersion)
    {
        this.bluetoothVersion = toText(bluetoothVersion, 0, bluetoothVersion.length);
    }

    public String GetBluetoothVersion()
    {
        return bluetoothVersion;
    }

    void setBTName(byte[] bTName)
    {
        this.bTName = toText(bTName, 0, bTName.length);
    }

    public String GetBTName()
    {
        return bTName;
    }

    void setBarcodeType(short barcodeType)
    {
        this.barcodeType = barcodeType;
    }

    public short GetBarcodeType()
    {
        return barcodeType;
    }

    void setBatteryStatus(short batteryStatus)
    {
        this.batteryStatus = batteryStatus;
    }

    public short GetBatteryStatus()
    {
        return batteryStatus;
    }

    void setCardEnableStatus(short cardEnableStatus)
    {
        this.cardEnableStatus = cardEnableStatus;
    }

    public short GetCardEnableStatus()
    {
        return cardEnableStatus;
    }

    void setKeypadMenuEntryEnabled(short keypadMenuEntryEnabled)
    {
        this.keypadMenuEntryEnabled = keypadMenuEntryEnabled;
    }

    public short GetKeypadMenuEntryEnabled()
    {
        return keypadMenuEntryEnabled;
    }

    void setKeytoneVolume(short keytoneVolume)
    {
        this.keytoneVolume = keytoneVolume;
    }

    public short GetKeytoneVolume()
    {
        return keytoneVolume;
    }

    void setBeepVolume(short beepVolume)
    {
        this.beepVolume = beepVolume;
    }

    public short GetBeepVolume()
    {
        return beepVolume;
    }

    void setBeepSoundFlag(short beepSoundFlag)
    {
        this.beepSoundFlag = beepSoundFlag;
    }

    public short GetBeepSoundFlag()
    {
        return beepSoundFlag;
    }

    void setBeepOnPowerOnEvent(short beepOnPowerOnEvent)
    {
        this.beepOnPowerOnEvent = beepOnPowerOnEvent;
    }

    public short GetBeepOnPowerOnEvent()
    {
        return beepOnPowerOnEvent;
    }

    void setBeepOnBarcodeScanEvent(short beepOnBarcodeScanEvent)
    {
        this.beepOnBarcodeScanEvent = beepOnBarcodeScanEvent;
    }

    public short GetBeepOnBarcodeScanEvent()
    {
        return beepOnBarcodeScanEvent;
    }

    void setBeepOnConnectionEvent(short beepOnConnectionEvent)
    {
        this.beepOnConnectionEvent = beepOnConnectionEvent;
    }

    public short GetBeepOnConnectionEvent()
    {
        return beepOnConnectionEvent;
    }

    /**
     * Copies the first length bytes; a length past the array's end pads with zero bytes, and a
     * negative one throws.
     */
    void setRKLSerialNumber(byte[] rKLSerialNumber, int length)
    {
        this.rKLSerialNumber = Arrays.copyOf(rKLSerialNumber, length);
    }

    public byte[] GetRKLSerialNumber()
    {
        return rKLSerialNumber;
    }

    void setKDCPublicKey(byte[] kDCPublicKey, int length)
    {
        this.kDCPublicKey = Arrays.copyOf(kDCPublicKey, length);
    }

    public byte[] GetKDCPublicKey()
    {
        return kDCPublicKey;
    }

    void setRandomNumber(byte[] randomNumber, int length)
    {
        this.randomNumber = Arrays.copyOf(randomNumber, length);
    }

    public byte[] GetRandomNumber()
    {
        return randomNumber;
    }

    void setKICCSessionKeyBytes(byte[] kICCSessionKeyBytes, int length)
    {
        this.kICCSessionKeyBytes = Arrays.copyOf(kICCSessionKeyBytes, length);
    }

    public byte[] GetKICCSessionKeyBytes()
    {
        return kICCSessionKeyBytes;
    }

    void setRKLSerialNumberSignature(byte[] rKLSerialNumberSignature)
    {
        // clone copies the whole array, unlike the length-limited setters above.
        this.rKLSerialNumberSignature = rKLSerialNumberSignature.clone();
    }

    public byte[] GetRKLSerialNumberSignature()
    {
        return rKLSerialNumberSignature;
    }

    void setKDCPublicKeySignature(byte[] kDCPublicKeySignature)
    {
        this.kDCPublicKeySignature = kDCPublicKeySignature.clone();
    }

    public byte[] GetKDCPublicKeySignature()
    {
        return kDCPublicKeySignature;
    }

    /**
     * Read the same way as the result code: two bytes from offset, unsigned, 0 to 65535.
     */
    void setNumOfEMVBatchData(byte[] raw, int offset)
    {
        this.numOfEMVBatchData = KDCConverter.ToShort(raw[offset], raw[offset + 1]) & 0xFFFF;
    }

    public int GetNumOfEMVBatchData()
    {
        return numOfEMVBatchData;
    }

    /**
     * Takes the terminal's bytes as sent: the year less 2000 and the month from 1.
     */
    void setDateTime(int year, int month, int date, int hour, int minute, int second)
    {
        // clear zeroes every calendar field, milliseconds included, so only the six given parts
        // come from the reply; the default time zone still applies.
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        // A year byte y becomes 2000 + y, and month byte 1 becomes index 0, January, since
        // Calendar counts months from 0; Calendar is lenient by default, so out-of-range parts
        // roll over rather than throw.
        calendar.set(2000 + year, month - 1, date, hour, minute, second);
        this.dateTime = calendar.getTime();
    }

    public Date GetDateTime()
    {
        return dateTime;
    }

    /**
     * The model number is the text from offset up to a zero byte or the reply's CRC.
     */
    void setKTCHWModelNumber(byte[] raw, int offset)
    {
        // The end is the reply's length less its two CRC bytes, raised to offset when the reply is
        // shorter: with 20 bytes and offset 12, bytes 12 to 17 are read; with 13 bytes and offset
        // 12, the end becomes 12 and the text is empty.
        this.ktcHWModelNumber = toText(raw, offset, Math.max(offset, raw.length - KPOSCommand.CRC_LENGTH));
    }

    public String GetKTCHWModelNumber()
    {
        return ktcHWModelNumber;
    }

    void setKeyCheckValueList(KPOSKeyCheckValue[] keyCheckValueList)
    {
        // Stores the caller's array itself; it stays null until a key-check reply fills it.
        this.keyCheckValueList = keyCheckValueList;
    }

    public KPOSKeyCheckValue[] GetKeyCheckValueList()
    {
        return keyCheckValueList;
    }

    void setSupportedLocales(byte supportedLocales)
    {
        this.supportedLocales = supportedLocales;
    }

    /**
     * @return a bit mask, bit n set when the locale with id n is supported
     */
    public byte GetSupportedLocales()
    {
        // With ENGLISH at id 0, a mask of 0x01 means only English is supported; a locale is tested
        // with (mask >> id) & 1.
        return supportedLocales;
    }
}
