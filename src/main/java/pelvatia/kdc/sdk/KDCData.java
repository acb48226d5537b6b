package pelvatia.kdc.sdk;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import pelvatia.kdc.sdk.KDCConstants.AppDataType;
import pelvatia.kdc.sdk.KDCConstants.DataType;
import pelvatia.kdc.sdk.KDCConstants.NFCTag;
import pelvatia.kdc.sdk.KDCConstants.Symbology;

/**
 * The parsed data sent from the KDC device after a read.
 * <p>
 * <p> This object can be stored for later readout.  It also has a
 * {@link Parcelable} interface in order to be sent in an {@link android.content.Intent}.</p>
 */
@SuppressWarnings({"WeakerAccess", "SpellCheckingInspection", "unused"})
public class KDCData implements Parcelable {
    /**
     * <p>Object Constructor.</p>
     *
     * @see KDCData
     */
    KDCData() {
        super();
        //<editor-fold desc="Member initialization">
        _longitude = -1;
        _latitude = -1;
        _dataType = KDCConstants.DataType.UNKNOWN;
        _appDataType = KDCConstants.AppDataType.UNKNOWN;
        _barcodeSymbology = KDCConstants.Symbology.UNDEFINED;
        _nfcTag = KDCConstants.NFCTag.UNDEFINED;
        _uhfDataType = KDCConstants.UHFDataType.EPC;
        _uhfList = new ArrayList<>();
        _uhfRssiList = new ArrayList<>();
        _uhfFrequencyList = new ArrayList<>();
        isBarcodeMatching = true;
        //</editor-fold>
    }

    /**
     * <p>Object Constructor.</p>
     *
     * @param in A parcelable object to hold all of the encapsulated data
     * @see KDCData
     */
    KDCData(Parcel in) {
        super();
        readFromParcel(in);
    }

    //<editor-fold desc = "Static Constants">
    // Symbology mapping
    static final Symbology[] _laserSymbologyMap = new Symbology[]{
            Symbology.EAN13, Symbology.EAN8, Symbology.UPCA, Symbology.UPCE,
            Symbology.CODE39, Symbology.ITF14, Symbology.CODE128, Symbology.I2OF5,
            Symbology.CODABAR, Symbology.GS1128, Symbology.CODE93, Symbology.CODE35,
            Symbology.UNDEFINED, Symbology.UNDEFINED, Symbology.BOOKLANDEAN,
            Symbology.GS1_OMNI, Symbology.GS1_LIMITED, Symbology.GS1_EXPANDED,
            Symbology.UNDEFINED, Symbology.UNDEFINED, Symbology.SOCIAL
    };

    static final Symbology[] _cameraSymbologyMap = new Symbology[]{
            Symbology.CODE32, Symbology.TRIOPTIC, Symbology.KOREA_POST, Symbology.AUSTRALIAN_POST,
            Symbology.BRITISH_POST, Symbology.CANADIAN_POST, Symbology.EAN8, Symbology.UPCE,
            Symbology.GS1128, Symbology.JAPANESE_POST, Symbology.KIX_POST, Symbology.PLANET_CODE,
            Symbology.OCR, Symbology.POSTNET, Symbology.CHINA_POST, Symbology.MICROPDF417,
            Symbology.TLC39, Symbology.POSICODE, Symbology.CODABAR, Symbology.CODE39,
            Symbology.UPCA, Symbology.EAN13, Symbology.I2OF5, Symbology.S2OF5IATA, Symbology.MSI,
            Symbology.CODE11, Symbology.CODE93, Symbology.CODE128, Symbology.CODE49, Symbology.MATRIX2OF5,
            Symbology.PLESSEY_CODE, Symbology.CODE16K, Symbology.CODABLOCK_F, Symbology.PDF417,
            Symbology.QR_CODE, Symbology.TELEPEN, Symbology.VERICODE, Symbology.DATA_MATRIX,
            Symbology.MAXICODE, Symbology.GS1_OMNI, Symbology.GS1_LIMITED, Symbology.AZTEC_CODE,
            Symbology.GS1_EXPANDED, Symbology.HANXIN, Symbology.UNDEFINED, Symbology.DRIVER_LICENSE,
            Symbology.GS1_DATA_MATRIX, Symbology.SOCIAL
    };

    // NFC tag type mapping
    static final NFCTag[] _nfcTagType = new NFCTag[]{
            NFCTag.NDEF_TYPE1, NFCTag.NDEF_TYPE2, NFCTag.RFID, NFCTag.CALYPSO,
            NFCTag.MIFARE_4K, NFCTag.TYPE_A, NFCTag.TYPE_B, NFCTag.FELICA,
            NFCTag.JEWEL, NFCTag.MIFARE_1K, NFCTag.MIFARE_UL_C, NFCTag.MIFARE_UL,
            NFCTag.MIFARE_DESFIRE, NFCTag.ISO15693, NFCTag.UNDEFINED
    };
    //</editor-fold>

    //<editor-fold desc = "Private Constants">
    private static final String STR_EMPTY = "";
    private static final int BIT_MASK = 0xFF;

    // Data Type Constants
    private static final int _BARCODE_TYPE_MASK = 0x7F;
    private static final int _GPS_2D = 0x3E;
    private static final int _GPS_1D = 0x1E;
    private static final int _BARCODE_2D_END = 0x3D;
    private static final int _BARCODE_1D_END = 0x1D;
    private static final int _BARCODE_START = 0x00;
    private static final int _NFC_START = 0x70;
    private static final int _NFC_END = 0x7D;
    private static final int _KEY_EVENT = 0x3F;
    private static final int _APP_DATA_TYPE_MASK = 0x80;
    private static final int _APP_DATA_BARCODE_TYPE_MASK = 0x3F;
    private static final int _APP_DATA_STEP_MASK = 0xC0;
    private static final int _APP_DATA_QUANTITY_MASK = 0x7F;
    private static final int _APP_DATA_BYTE = 0xFF;
    private static final int _MSR_NON_ENCRYPTED = 0x7E;
    private static final int _MSR_ENCRYPTED = 0xFE;

    private static final String GPS_SUFFIX = "<G|P/S]";
    private static final String MSR_SUFFIX = "<M/S|R]";
    //</editor-fold>

    //<editor-fold desc = "Private Members">
    private int _appQuantity;
    private int _appStep;

    private float _longitude;
    private float _latitude;
    //</editor-fold>

    //<editor-fold desc = "Protected Members">
    boolean _isEncrypted;
    byte[] _rawData;
    String _data;
    String _gpsData;

    String _record;

    String _nfcData;
    String _nfcUID;
    String _nfcUIDReversed;
    byte[] _nfcRawData;

    byte[] _msrRawData;
    String _msrData;

    Date _timestamp;
    KDCDataBounds bounds;
    //</editor-fold>

    //<editor-fold desc = "Public Getters">
    int _dataLength;
    /**
     * Get the scanned or received data as raw bytes.
     *
     * @return The scanned or received data as raw bytes.
     */
    public byte[] GetDataBytes() {
        return _rawData;
    }

    /**
     * Get the length of the scanned or received data.
     *
     * @return The length of the scanned or received data.
     */
    public int GetDataBytesLength() {
        return _dataLength;
    }
    /**
     * Get the scanned or received data as a string.
     *
     * @return The scanned or received data as a string.
     */
    public String GetData() {
        return _data;
    }
    /**
     * Get the scanned or received barcode data.
     *
     * @return The scanned or received barcode data.
     */
    public byte[] GetBarcodeDataBytes() {
        return _rawData;
    }
    /**
     * Get the length of the scanned or received barcode data.
     *
     * @return The length of the scanned or received barcode data.
     */
    public int GetBarcodeDataBytesLength() {
        return _dataLength;
    }
    /**
     * Get the scanned or received barcode data as a string.
     *
     * @return The scanned or received barcode data as a string.
     */
    public String GetBarcodeData() {
        return _data;
    }
    /**
     * Get the MSR data raw bytes. If the data was not decrypted, these are the raw bytes as received.
     *
     * @return The MSR data raw bytes.
     */
    public byte[] GetMSRDataBytes() { return _msrRawData; }

    /**
     * Get the length of the received data.
     *
     * @return The length of the received data.
     */
    public int GetMSRDataBytesLength() {
        return _dataLength;
    }

    /**
     * Get the MSR data. If the data was not decrypted, this is the data as received.
     *
     * @return The MSR data.
     */
    public String GetMSRData() {
        return _msrData;
    }

    /**
     * Get the GPS data in lat/long format
     *
     * @return The lat/long formatted GPS data
     */
    public String GetGPSData() { return _gpsData; }

    /**
     * Get the NFC UID.
     *
     * @return The NFC UID
     */
    public String GetNFCUID() {
        return _nfcUID;
    }
    /**
     * Get the reversed NFC UID.
     *
     * @return The reversed NFC UID.
     */
    public String GetNFCUIDReversed() {
        return _nfcUIDReversed;
    }
    /**
     * Get the NFC data as a hex string
     *
     * @return The NFC data as a hex string
     */
    public String GetNFCData() {
        return _nfcData;
    }
    /**
     * Get the NFC data as raw bytes.
     *
     * @return The NFC data as raw bytes.
     */
    public byte[] GetNFCDataBytes() { return _nfcRawData; }

    /**
     * Get the length of the NFC data.
     *
     * @return The length of the NFC data, 0 when the tag sent none past its UID block.
     */
    public int GetNFCDataBytesLength() { return _nfcRawData != null ? _nfcRawData.length : 0; }

    /**
     * Get the NFC data as base64 string
     *
     * @return The NFC data as base64 string, or null when there is no NFC data.
     */
    public String GetNFCDataBase64() { return _nfcRawData != null ? Base64.encodeToString(_nfcRawData, Base64.DEFAULT) : null; }

    /**
     * Gets the raw UHF EPC list data.
     *
     * @return The raw UHF EPC list data.
     */
    public ArrayList<String> GetUHFList() { return _uhfList; }

    /**
     * Gets the associated header for the UHF EPC list data.
     *
     * @return The associated header for the UHF EPC list data.
     * @see KDCConstants.UHFDataType
     */
    public KDCConstants.UHFDataType GetUHFListDataType() {
        return _uhfDataType;
    }
    private KDCConstants.UHFDataType _uhfDataType;
    private ArrayList<String> _uhfList;

    /**
     * Gets the UHF RSSI data.
     *
     * @return The UHF RSSI data.
     */
    public ArrayList<Integer> GetUHFRssiList() { return _uhfRssiList; }
    private ArrayList<Integer> _uhfRssiList;

    /**
     * Get the date/timestamp for the data.
     *
     * @return The date/timestamp for the data.
     */
    public Date GetTimestamp() {
        return _timestamp;
    }

    /**
     * Get the symbology of the scanned barcode.
     *
     * @return The symbology of the scanned barcode.
     * @see Symbology
     */
    public Symbology GetBarcodeSymbology() {
        return _barcodeSymbology;
    }

    /**
     * Get the NFC tag type.
     *
     * @return The NFC tag type.
     * @see NFCTag
     */
    public NFCTag GetNFCTagType() {
        return _nfcTag;
    }

    /**
     * Get the record number that is included in the received data.
     *
     * @return The record number
     */
    public String GetRecord() {
        return _record;
    }

    /**
     * Get the type of data received.
     *
     * @return The type of data received.
     * @see DataType
     */
    public KDCConstants.DataType GetDataType() {
        return _dataType;
    }

    /**
     * Get the key event if key events are enabled.
     *
     * @return The key event
     */
    public String GetKeyEvent() {
        return _keyEvent;
    }

    /**
     * Get the App Step if Application data is enabled.
     *
     * @return The App Step
     */
    public int GetAppStep() {
        return _appStep;
    }

    /**
     * Get the App Data type if Application data is enabled.
     *
     * @return The App Data type
     */
    public KDCConstants.AppDataType GetAppDataType() {
        return _appDataType;
    }

    /**
     * Get the App Quantity if Application data is enabled.
     *
     * @return The App Quantity
     */
    public int GetAppQuantity() {
        return _appQuantity;
    }

    /**
     * Get the bounds of the barcode scan.
     *
     * @return The bounds of the barcode scan
     */
    public KDCDataBounds GetBounds() {
        return bounds;
    }

    /**
     * Gets a bool value indicating whether the barcode data matches one of the defined expressions.
     *
     * @return A bool value indicating whether the barcode data matches one of the defined expressions.
     */
    public boolean IsBarcodeMatching() {
        return isBarcodeMatching;
    }
    //</editor-fold>

    //<editor-fold desc = "Package Members">
    DataType _dataType;
    private AppDataType _appDataType;
    Symbology _barcodeSymbology;
    NFCTag _nfcTag;
    private String _keyEvent;
    boolean isBarcodeMatching;
    //</editor-fold>

    //<editor-fold desc = "Protected Methods">
    boolean IsBarcodeData(boolean Is2D, int type) {
        type &= BIT_MASK;
        if (Is2D) {
            if (type > _BARCODE_2D_END) {
                return false;
            }
        } else {
            if (type > _BARCODE_1D_END) {
                return false;
            }
        }

        return true;
    }

    boolean IsGPSData(boolean Is2D, int type) {
        type &= BIT_MASK;
        return (Is2D) ? type == _GPS_2D : type == _GPS_1D;
    }

    boolean IsNFCData(int type) {
        type &= BIT_MASK;
        return !(type < _NFC_START | type > _NFC_END);
    }

    boolean IsMSRNonEncrypted(int type) {
        type &= BIT_MASK;
        return type == _MSR_NON_ENCRYPTED;
    }

    boolean IsMSREncrypted(int type) {
        type &= BIT_MASK;
        return type == _MSR_ENCRYPTED;
    }

    boolean isKeyEvent(int type) {
        type &= BIT_MASK;
        return type == _KEY_EVENT;
    }

    void parseMSRData(boolean isDecryptEnabled, byte[] key) {
        boolean isDecrypted = false;

        if (_dataType == DataType.MSR) {
            if (_isEncrypted && isDecryptEnabled) {
                byte[] msrRawData = decryptMSRData(key);
                if (msrRawData != null) {
                    _msrRawData = msrRawData;
                    _msrData = new String(_msrRawData);
                    int index = _msrData.indexOf(MSR_SUFFIX);
                    if (index > 0) _msrData = _msrData.substring(0, index);
                    isDecrypted = true;
                }
            }

            if (!isDecrypted) {
                _msrRawData = _rawData;
                _msrData = _data;
            }
        }
    }

    void parseNFCData(KDCDeviceInfo kdcDeviceInfo) {
        if (kdcDeviceInfo != null && (kdcDeviceInfo.getModelConfig() == KDCConstantsPrivate.KDC.ModelConfig.KDC450UHF
                || kdcDeviceInfo.isUHFAttached())) {
            _nfcRawData = new byte[_rawData.length];
            System.arraycopy(_rawData, 0, _nfcRawData, 0, _rawData.length);
            _nfcData = convertBytesToHexString(_nfcRawData); // convert the byte array into a hex string
        } else if (_rawData != null && _rawData.length > 0) {
            int uidLength = Math.min(_rawData[0] & BIT_MASK, _rawData.length - 1);
            byte[] temp = new byte[uidLength];
            System.arraycopy(_rawData, 1, temp, 0, uidLength);
            _nfcUID = convertBytesToHexString(temp);

            reverseArray(temp);
            _nfcUIDReversed = convertBytesToHexString(temp);

            if (_rawData.length > 16) {
                _nfcRawData = new byte[_rawData.length - 16];
                System.arraycopy(_rawData, 16, _nfcRawData, 0, _rawData.length - 16);
                _nfcData = convertBytesToHexString(_nfcRawData); // convert the byte array into a hex string
            }
        }
    }

    void parseGPSData() {
        // Parse the GPS data
        String tmp;
        int gps = _data.indexOf(GPS_SUFFIX);
        if (gps > -1) {
            tmp = _data.substring(gps);
            _data = _data.substring(0, gps);

            int pos = tmp.indexOf("]") + 1;
            tmp = tmp.substring(pos);
            pos = tmp.indexOf(",");
            String latitude = tmp.substring(0, pos);
            tmp = tmp.substring(pos + 1);
            pos = tmp.indexOf(";");
            String northSouth = tmp.substring(0, pos);
            boolean isSouth = !"N".equalsIgnoreCase(northSouth);
            tmp = tmp.substring(pos + 1);
            pos = tmp.indexOf(",");
            String longitude = tmp.substring(0, pos);
            tmp = tmp.substring(pos + 1);
            pos = tmp.indexOf(";");
            String eastWest = tmp.substring(0, pos);
            boolean isWest = "W".equalsIgnoreCase(eastWest);

            calculateLocation(isSouth, isWest, latitude, longitude);

            _gpsData = String.format(Locale.US, "%f,%f", _latitude, _longitude);
        }
    }

    void parseKeyEvent() {
        if (_dataType == DataType.KEY_EVENT && _rawData != null) {
            _keyEvent = new String(_rawData);
        } else _keyEvent = null;
    }

    void parseApplicationData(boolean is2D, int type, byte[] buffer, int appDataLength) {
        if (buffer != null && buffer.length == appDataLength && (buffer[0] & _APP_DATA_BYTE) == _APP_DATA_BYTE) {
            // Parse app data
            _dataType = DataType.BARCODE;
            if (is2D) {
                _barcodeSymbology = _cameraSymbologyMap[type & _APP_DATA_BARCODE_TYPE_MASK];
            } else {
                _barcodeSymbology = _laserSymbologyMap[type & _APP_DATA_BARCODE_TYPE_MASK];
            }

            _appStep = (type & _APP_DATA_STEP_MASK) >> 6;
            _appDataType = (buffer[1] & _APP_DATA_TYPE_MASK) != 0 ? AppDataType.NONCOMPLIANT : AppDataType.COMPLIANT;
            _appQuantity = (buffer[1] & _APP_DATA_QUANTITY_MASK);
        }
    }

    void parseUHFList() {
        int pos;

        // Parse uhf list data
        if (_rawData != null) {
            pos = 0;

            if(_rawData.length >= 1) {
                //Update header with one from device
                KDCConstants.UHFDataType updatedType = KDCConstants.UHFDataType.getDataType(_rawData[pos] & BIT_MASK);
                _uhfDataType = updatedType == null ? _uhfDataType : updatedType;
                ++pos;
            }

            while (pos < _rawData.length) {
                int itemLength = _rawData[pos] - 3;
                ++pos;

                if (itemLength < 0 || pos + itemLength + 3 > _rawData.length) {
                    break;
                }
                // An RSSI byte of 0xFF is reported as 0
                int rssi = _rawData[pos] == -1 ? 0 : _rawData[pos];
                _uhfRssiList.add(rssi);
                ++pos;
                // Frequency from two unsigned bytes, high byte first
                _uhfFrequencyList.add((double) (((_rawData[pos] & BIT_MASK) << 8) + (_rawData[pos + 1] & BIT_MASK)));
                pos += 2;

                String nextTag = convertBytesToHexString(_rawData, pos, itemLength);
                _uhfList.add(nextTag == null ? STR_EMPTY : nextTag);
                pos += itemLength;
            }
        }
    }

    private ArrayList<Double> _uhfFrequencyList;
    //</editor-fold>

    //<editor-fold desc = "Private Methods">
    private void calculateLocation(boolean isSouth, boolean isWest, String latitude, String longitude) {
        _latitude = convertStringToFloat(latitude);
        _longitude = convertStringToFloat(longitude);

        if (isSouth) {
            _latitude = -_latitude;
        }

        if (isWest) {
            _longitude = -_longitude;
        }
    }

    // reverseArray - Reverse an array of bytes
    private static void reverseArray(byte[] tmp) {
        byte temp;
        int j = tmp.length - 1;
        for (int i = 0; i < j; i++, j--) {
            temp = tmp[i];
            tmp[i] = tmp[j];
            tmp[j] = temp;
        }
    }

    private static String convertBytesToHexString(byte[] bytes, int pos, int length) {
        StringBuilder sb = new StringBuilder();
        if (bytes != null && pos + length <= bytes.length) {
            for (int i = 0; i < length; ++i) {
                sb.append(String.format("%02X", bytes[pos + i] & 0xff));
            }
        }

        return sb.toString();
    }

    private static String convertBytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();

        for (byte aByte : bytes) {
            sb.append(String.format("%02X", aByte & 0xff));
        }

        return sb.toString();
    }

    // Converts a degrees-and-minutes value (DDMM.MMMM) into decimal degrees
    private float convertStringToFloat(String str) {
        float floatNum = 0;

        if (str != null) floatNum = Float.valueOf(str.trim());

        int decimal = (int) floatNum / 100;

        return decimal + (floatNum - decimal * 100) / 60;
    }

    /**
     * decryptMSRData - Decrypts the MSR data.
     *
     * @param bytes The AES key.
     * @return decrypted data.
     */
    private byte[] decryptMSRData(byte[] bytes) {
        Cipher cipher = null;
        SecretKeySpec sKeySpec = new SecretKeySpec(bytes, "AES");
        byte[] decrypted = null;

        try {
            cipher = Cipher.getInstance("AES/ECB/NoPadding");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            e.printStackTrace();
        }

        if (cipher != null) {
            try {
                cipher.init(Cipher.DECRYPT_MODE, sKeySpec);
            } catch (InvalidKeyException e1) {
                e1.printStackTrace();
            }

            try {
                decrypted = cipher.doFinal(_rawData);
            } catch (IllegalBlockSizeException | BadPaddingException e) {
                e.printStackTrace();
            }
        }

        return decrypted;
    }
    //</editor-fold>

    //<editor-fold desc = "Parcelable methods">
    /**
     * Unused.
     *
     * @return The description
     * @see Parcelable#describeContents
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Restore the class from a parcel object
     *
     * @param in The parcel object to use
     * @see Parcel
     */
    private void readFromParcel(Parcel in) {
        Bundle bundle = in.readBundle(this.getClass().getClassLoader());

        // read the value of the private member variable and set its value
        _isEncrypted = bundle.getBoolean("_isEncrypted");
        _dataLength = bundle.getInt("_dataLength");
        _rawData = bundle.getByteArray("_rawData");
        _data = bundle.getString("_data");
        _gpsData = bundle.getString("_gpsData");
        _record = bundle.getString("_record");
        _nfcUID = bundle.getString("_nfcUID");
        _nfcUIDReversed = bundle.getString("_nfcUIDReversed");
        _nfcData = bundle.getString("_nfcData");
        _nfcRawData = bundle.getByteArray("_nfcRawData");
        _msrData = bundle.getString("_msrData");
        _msrRawData = bundle.getByteArray("_msrRawData");
        _timestamp = (Date)bundle.getSerializable("_timestamp");
        _dataType = DataType.values()[bundle.getInt("_dataType")];
        _barcodeSymbology = Symbology.values()[bundle.getInt("_barcodeSymbology")];
        _nfcTag = NFCTag.values()[bundle.getInt("_nfcTag")];
        _keyEvent = bundle.getString("_keyEvent");
        _appStep = bundle.getInt("_appStep");
        _appDataType = AppDataType.values()[bundle.getInt("_appDataType")];
        _appQuantity = bundle.getInt("_appQuantity");
        _longitude = bundle.getFloat("_longitude");
        _latitude = bundle.getFloat("_latitude");
        _uhfDataType = KDCConstants.UHFDataType.values()[bundle.getInt("_uhfDataType")];
        _uhfList = bundle.getStringArrayList("_uhfList");
        _uhfRssiList = bundle.getIntegerArrayList("_uhfRssiList");
        _uhfFrequencyList = new ArrayList<>();
        double[] uhfFrequencyList = bundle.getDoubleArray("_uhfFrequencyList");
        if(uhfFrequencyList != null){
            for (int i = 0; i < uhfFrequencyList.length; ++i) {
                _uhfFrequencyList.add(uhfFrequencyList[i]);
            }
        }
        bounds = bundle.getParcelable("_bounds");
        isBarcodeMatching = bundle.getBoolean("_isBarcodeMatching");
    }

    /**
     * Parcel the object as a bundle
     *
     * @param dest The parcel instance
     * @param flags Flags used to return data
     * @see Parcel
     * @see Bundle
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle bundle = new Bundle();

        // store the value of the private member variable
        bundle.putBoolean("_isEncrypted", _isEncrypted);
        bundle.putInt("_dataLength", _dataLength);
        bundle.putByteArray("_rawData", _rawData);
        bundle.putString("_data", _data);
        bundle.putString("_gpsData", _gpsData);
        bundle.putString("_record", _record);
        bundle.putString("_nfcUID", _nfcUID);
        bundle.putString("_nfcUIDReversed", _nfcUIDReversed);
        bundle.putString("_nfcData", _nfcData);
        bundle.putByteArray("_nfcRawData", _nfcRawData);
        bundle.putString("_msrData", _msrData);
        bundle.putByteArray("_msrRawData", _msrRawData);
        bundle.putSerializable("_timestamp", _timestamp);
        bundle.putInt("_dataType", _dataType.ordinal());
        bundle.putInt("_barcodeSymbology", _barcodeSymbology.ordinal());
        bundle.putInt("_nfcTag", _nfcTag.ordinal());
        bundle.putString("_keyEvent", _keyEvent);
        bundle.putInt("_appStep", _appStep);
        bundle.putInt("_appDataType", _appDataType.ordinal());
        bundle.putInt("_appQuantity", _appQuantity);
        bundle.putFloat("_longitude", _longitude);
        bundle.putFloat("_latitude", _latitude);
        bundle.putInt("_uhfDataType", _uhfDataType.ordinal());
        bundle.putStringArrayList("_uhfList", _uhfList);
        bundle.putIntegerArrayList("_uhfRssiList", _uhfRssiList);
        if(_uhfFrequencyList.size() > 0) {
            double[] uhfFrequencyList = new double[_uhfFrequencyList.size()];
            for (int i = 0; i < _uhfFrequencyList.size(); ++i) {
                uhfFrequencyList[i] = _uhfFrequencyList.get(i);
            }
            bundle.putDoubleArray("_uhfFrequencyList", uhfFrequencyList);
        }
        bundle.putParcelable("_bounds", bounds);
        bundle.putBoolean("_isBarcodeMatching", isBarcodeMatching);

        dest.writeBundle(bundle);
    }

    /**
     * Parcelables can be created by CREATOR objects
     *
     * @see Parcelable
     */
    public static final Parcelable.Creator<KDCData> CREATOR = new Parcelable.Creator<KDCData>() {
        /**
         * A parcelable must have a creator
         *
         * @param in A parcel instance
         * @return A KDCData object
         * @see Parcel
         * @see KDCData
         */
        @Override
        public KDCData createFromParcel(Parcel in) {
            return new KDCData(in);
        }

        /**
         * Creates a new array of the KDCData object.
         *
         * @param size Size of the array.
         * @return A new array.
         */
        @Override
        public KDCData[] newArray(int size) {
            return new KDCData[size];
        }
    };
    //</editor-fold>
}
