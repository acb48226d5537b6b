package pelvatia.kdc.sdk;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

/**
 * A class which describes the details of the KDC non-BLE device.
 */
public class KDCDeviceInfo implements Parcelable{

    private static final String TAG = "KDCDeviceInfo";

    private static final String STR_EMPTY = "";
    private static final String STR_FEATURE_DELIMETER = ",";

    /**
     * Marker byte written before each nullable string to say whether a string follows. The same
     * 0/1 values also encode booleans, which read back true only for 1.
     */
    private static final byte NULL = 0;
    private static final byte NOT_NULL = 1;

    /*KDC Connection parameters*/
    private String _firmwareVersion;
    private String _serialNumber;
    private String _btName;
    private String _btAddress;
    private String _btFirmware;
    private KDCConstants.DataFormat _dataFormat;
    private KDCConstantsPrivate.KDC.ModelConfig _connectKDC;
    private boolean isUHFAttached;
    private boolean isMSRICAttached;

    /*KDC Model Features*/
    private String modelName;
    private boolean is2D, isMSR, isGPS, isNFC, isUHF, isCDMA;
    private boolean isWiFi, isKeypad, isVibrator, isDisplay, isBarcode, isPos;
    private boolean isPassport, isFingerPrint, isBluetooth, isMSRIC;
    private boolean isSamePacketFormat;

    /**
     * A 10-character serial carries the model number in its third character. An 11-character
     * serial maps to ModelConfig.UNVERIFIED.
     */
    private static final int SERIAL_NUMBER_LENGTH = 10;
    private static final int NEW_MODEL_SERIAL_NUMBER_LENGTH = 11;
    private static final int DEFAULT_MODEL_FEATURE_LENGTH = 18;

    /**
     * A null serial or one of any other length is not stored. The object then keeps the
     * initialize() defaults: serial "", model UNKNOWN, empty model name and all feature flags
     * false.
     */
    KDCDeviceInfo(String serial_number)
    {
        initialize();
        if(serial_number != null && (serial_number.length() == SERIAL_NUMBER_LENGTH
                || serial_number.length() == NEW_MODEL_SERIAL_NUMBER_LENGTH)) {
            this._serialNumber = serial_number;
            if(serial_number.length() == SERIAL_NUMBER_LENGTH) {
                // For example, the serial "ABCDEFGHIJ" gives the model number "C".
                String modelNum = this._serialNumber.substring(2, 3);
                // If no ModelConfig has this model number, _connectKDC stays UNKNOWN from
                // initialize(), and the flags below are copied from UNKNOWN.
                for (KDCConstantsPrivate.KDC.ModelConfig model : KDCConstantsPrivate.KDC.ModelConfig.values()) {
                    if (model._modelNumber.equals(modelNum)) {
                        _connectKDC = model;
                        break;
                    }
                }
            }else{
                _connectKDC = KDCConstantsPrivate.KDC.ModelConfig.UNVERIFIED;
            }

            // Feature flags start from the model table. parseModelFeatureStr may later overwrite
            // them with values reported by the device.
            this.modelName = _connectKDC._modelName;
            this.is2D = _connectKDC._is2D;
            this.isMSR = _connectKDC._isMSR;
            this.isGPS = _connectKDC._isGPS;
            this.isNFC = _connectKDC._isNFC;
            this.isUHF = _connectKDC._isUHF;
            this.isCDMA = _connectKDC._isCDMA;
            this.isWiFi = _connectKDC._isWiFi;
            this.isKeypad = _connectKDC._isKeypad;
            this.isVibrator = _connectKDC._isVib;
            this.isDisplay = _connectKDC._isDisp;
            this.isBarcode = _connectKDC._isBarcode;
            this.isPos = _connectKDC._isPOS;
            this.isPassport = _connectKDC._isPassport;
            this.isFingerPrint = _connectKDC._isFingerPrint;
            this.isBluetooth = _connectKDC._isBluetooth;
            this.isMSRIC = _connectKDC._isMSRIC;
            this.isSamePacketFormat = false;

            Log.d(TAG,"KDCDeviceInfo:Found model "+modelName);
        }else{
            Log.d(TAG,"KDCDeviceInfo:Invalid Serial Number: "+serial_number);
        }
    }

    /**
     * Strings reset to "" rather than null. The Parcel constructor calls this first, so a string
     * marked NULL in the parcel reads back as "".
     */
    private void initialize(){
        _serialNumber = STR_EMPTY;
        _firmwareVersion = STR_EMPTY;
        _btName = STR_EMPTY;
        _btAddress = STR_EMPTY;
        _btFirmware = STR_EMPTY;
        _dataFormat = KDCConstants.DataFormat.PACKET_DATA;
        _connectKDC = KDCConstantsPrivate.KDC.ModelConfig.UNKNOWN;
        isUHFAttached = false;
        isMSRICAttached = false;

        modelName = STR_EMPTY;
    }

    /**
     * Parses Model Features
     * @param strModelFeatures
     * @return Indicates whether successfully parsed
     */
    boolean parseModelFeatureStr(String strModelFeatures) {
        // Expects a comma-separated list: model name, then 17 integer flags in the order assigned
        // below, and only the value 1 means true. For example,
        // "NAME,1,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,1" sets is2D and isSamePacketFormat. "01" also
        // counts as 1, but " 1" with a space fails parsing. Fields beyond the 18th are ignored.
        boolean bRet = false;
        if(strModelFeatures != null) {
            // String.split drops trailing empty fields, so a string ending in commas can fall
            // below the required count.
            String[] modelInfo = strModelFeatures.split(STR_FEATURE_DELIMETER);
            // The count check comes first so indexing up to [17] cannot go out of bounds. A null
            // or short string returns false and changes nothing.
            if (modelInfo.length >= DEFAULT_MODEL_FEATURE_LENGTH) {
                modelName = modelInfo[0];
                try {
                    is2D = Integer.parseInt(modelInfo[1]) == 1 ? true : false;
                    isMSR = Integer.parseInt(modelInfo[2]) == 1 ? true : false;
                    isGPS = Integer.parseInt(modelInfo[3]) == 1 ? true : false;
                    isNFC = Integer.parseInt(modelInfo[4]) == 1 ? true : false;
                    isUHF = Integer.parseInt(modelInfo[5]) == 1 ? true : false;
                    isCDMA = Integer.parseInt(modelInfo[6]) == 1 ? true : false;
                    isWiFi = Integer.parseInt(modelInfo[7]) == 1 ? true : false;
                    isKeypad = Integer.parseInt(modelInfo[8]) == 1 ? true : false;
                    isVibrator = Integer.parseInt(modelInfo[9]) == 1 ? true : false;
                    isDisplay = Integer.parseInt(modelInfo[10]) == 1 ? true : false;
                    isBarcode = Integer.parseInt(modelInfo[11]) == 1 ? true : false;
                    isPos = Integer.parseInt(modelInfo[12]) == 1 ? true : false;
                    isPassport = Integer.parseInt(modelInfo[13]) == 1 ? true : false;
                    isFingerPrint = Integer.parseInt(modelInfo[14]) == 1 ? true : false;
                    isBluetooth = Integer.parseInt(modelInfo[15]) == 1 ? true : false;
                    isMSRIC = Integer.parseInt(modelInfo[16]) == 1 ? true : false;
                    isSamePacketFormat = Integer.parseInt(modelInfo[17]) == 1 ? true : false;
                    bRet = true;
                }catch (NumberFormatException e){
                    e.printStackTrace();
                }
            }
        }
        return bRet;
    }

    // Public getter methods

    /**
     * Gets the model name of the KDC non-BLE device.
     * @return Model name
     */
    public String GetModelName()
    {
        return this.modelName;
    }

    /**
     * @exclude Gets the KDC model configuration of the KDC non-BLE device.
     * @return Model configuration of the non-BLE device
     */
    KDCConstantsPrivate.KDC.ModelConfig getModelConfig()
    {
        return this._connectKDC;
    }

    /**
     * Gets the firmware version of the non-BLE device.
     * @return Firmware version of the non-BLE device
     */
    public String GetFirmwareVersion()
    {
        return this._firmwareVersion;
    }

    /**
     * Gets the serial number of the non-BLE device.
     * @return Serial number of the devices
     */
    public String GetSerialNumber()
    {
        return this._serialNumber;
    }

    /**
     * Gets the Bluetooth name of the KDC device.
     * @return Bluetooth name of the KDC device or null.
     *
     */
    public String GetBluetoothName()
    {
        return this._btName;
    }

    /**
     * Gets the Bluetooth address of the KDC device.
     * @return Bluetooth address of the KDC device or null.
     *
     */
    public String GetBluetoothAddress()
    {
        return this._btAddress;
    }

    /**
     * Gets the Bluetooth firmware version of the KDC device.
     * @return Bluetooth firmware version.
     *
     */
    public String GetBluetoothFirmware()
    {
        return this._btFirmware;
    }

    /**
     * @exclude Gets the data format currently being used with the KDC device.
     * @return Data format of the device.
     *
     */
    public KDCConstants.DataFormat GetDataFormat()
    {
        return this._dataFormat;
    }

    // Setter methods

    void setFirmwareVersion(String firmwareVersion)
    {
        this._firmwareVersion = firmwareVersion;
    }

    void setSerialNumber(String serialNumber)
    {
        this._serialNumber = serialNumber;
    }

    void setBluetoothName(String bluetoothName)
    {
        _btName = bluetoothName;
    }

    void setBluetoothAddress(String bluetoothAddress)
    {
        _btAddress = bluetoothAddress;
    }

    void setBluetoothFirmware(String bluetoothFirmware)
    {
        _btFirmware = bluetoothFirmware;
    }

    void setDataFormat(KDCConstants.DataFormat dataFormat)
    {
        this._dataFormat = dataFormat;
    }

    void setUHFAttached(boolean isUHFAttached)
    {
        this.isUHFAttached = isUHFAttached;
    }

    boolean isUHFAttached()
    {
        return this.isUHFAttached;
    }

    void setMSRICAttached(boolean isMSRICAttached)
    {
        this.isMSRICAttached = isMSRICAttached;
    }

    boolean isMSRICAttached()
    {
        return this.isMSRICAttached;
    }

    // Model feature getter methods

    /**
     * Tests if the KDC device is a Flash memory device.
     * @return true if the device was identified as a Flash memory device.
     * false otherwise.
     *
     */
    public boolean IsFlash()
    {
        // A firmware version starting with "3" counts as Flash. Null or "" gives false.
        if (this._firmwareVersion != null && this._firmwareVersion.startsWith("3"))
        {
            return true;
        }

        return false;
    }

    /**
     * Tests if the KDC device is a 2D imager device.
     * @return true if the device was identified as a 2D imager.
     * false otherwise.
     *
     */
    public boolean IsModel2D()
    {
        return this.is2D;
    }

    /**
     * Tests if the KDC device is an MSR capable device.
     * @return true if the device was identified as a MSR capable.
     * false otherwise.
     *
     */
    public boolean IsMSR()
    {
        return this.isMSR;
    }

    /**
     * Tests if the KDC device is an NFC capable device.
     * @return true if the device was identified as a NFC capable.
     * false otherwise.
     *
     */
    public boolean IsNFC()
    {
        return this.isNFC;
    }

    /**
     * Tests if the KDC device is a GPS capable device.
     * @return true if the device was identified as a GPS capable.
     * false otherwise.
     *
     */
    public boolean IsGPS()
    {
        return this.isGPS;
    }

    /**
     * Tests if the KDC device is a UHF capable device.
     * @return true if the device was identified as a UHF capable.
     * false otherwise.
     *
     */
    public boolean IsUHF()
    {
        return this.isUHF;
    }

    /**
     * Tests if the KDC device is a CDMA capable device.
     * @return true if the device was identified as a CDMA capable.
     * false otherwise.
     *
     */
    public boolean IsCDMA()
    {
        return this.isCDMA;
    }

    /**
     * Tests if the KDC device is a WiFi capable device.
     * @return true if the device was identified as a WiFi capable.
     * false otherwise.
     *
     */
    public boolean IsWiFi()
    {
        return this.isWiFi;
    }

    /**
     * Tests if the KDC device has a keypad.
     * @return true if the device was identified as having a keypad.
     * false otherwise.
     *
     */
    public boolean IsKeypad()
    {
        return this.isKeypad;
    }

    /**
     * Tests if the KDC device has vibration notification.
     * @return true if the device was identified as having vibration notification.
     * false otherwise.
     *
     */
    public boolean IsVib()
    {
        return this.isVibrator;
    }

    /**
     * Tests if the KDC device is capable of showing custom status alerts.
     * @return true if the device was identified as hving the capability of showing alerts.
     * false otherwise.
     *
     */
    public boolean IsDisp()
    {
        return this.isDisplay;
    }

    /**
     * Tests if the KDC device has a barcode scanner.
     * @return true if the device was identified as having a barcode scanner.
     * false otherwise.
     *
     */
    public boolean IsBarcode()
    {
        return this.isBarcode;
    }

    /**
     * Tests if the KDC device has a POS interface.
     * @return true if the device was identified as having a POS interface.
     * false otherwise.
     *
     */
    public boolean IsPOS()
    {
        return this.isPos;
    }

    /**
     * Tests if the KDC device has a passport reader interface.
     * @return true if the device was identified as having a passport reader interface.
     * false otherwise.
     *
     */
    public boolean IsPassportReader()
    {
        return this.isPassport;
    }

    /**
     * Tests if the KDC device has a finger print reader interface.
     * @return true if the device was identified as having a finger print reader interface.
     * false otherwise.
     *
     */
    public boolean IsFingerPrint()
    {
        return this.isFingerPrint;
    }

    /**
     * Tests if the KDC device has a BlueTooth interface.
     * @return true if the device was identified as having a BlueTooth interface.
     * false otherwise.
     *
     */
    public boolean IsBluetooth()
    {
        return this.isBluetooth;
    }

    /**
     * Tests if the KDC device has an smart card reader interface.
     * @return true if the device was identified as having a smart card reader interface.
     * false otherwise.
     *
     */
    public boolean IsMSRIC()
    {
        return this.isMSRIC;
    }

    boolean IsSamePacketFormat() {
        return this.isSamePacketFormat;
    }

    /**
     * Tests if the KDC device firmware version contains S. V's with S and above have additional features.
     * @return true if the device firmware version contains S.
     * false otherwise.
     *
     */
    public boolean IsFirmwareVersionS()
    {
        // The firmware string must be non-null and at least 2 characters long. When the second
        // character is "2" it must be at least 10 characters; when it is "3", at least 4.
        // Otherwise substring throws. Characters are compared by code: with "2", index 9 from "S"
        // upward (including lowercase) passes, e.g. "x2xxxxxxxS". With "3", index 3 of "6" to "9"
        // or any letter passes.
        return (this._firmwareVersion.substring(1,2).equals("2") &&
                (this._firmwareVersion.substring(9,10).compareTo("S") >= 0)) ||
                (this._firmwareVersion.substring(1,2).equals("3") &&
                        (this._firmwareVersion.substring(3,4).compareTo("6") >= 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must mirror the Parcel constructor exactly. It is five strings, the two
        // attached flags, two enum ordinals, the model name, 16 feature flags, then the
        // same-packet-format flag.
        if(this._serialNumber != null) {
            dest.writeByte(NOT_NULL);
            dest.writeString(this._serialNumber);
        }else{
            dest.writeByte(NULL);
        }
        if(this._firmwareVersion != null) {
            dest.writeByte(NOT_NULL);
            dest.writeString(this._firmwareVersion);
        }else{
            dest.writeByte(NULL);
        }
        if(this._btName != null) {
            dest.writeByte(NOT_NULL);
            dest.writeString(this._btName);
        }else{
            dest.writeByte(NULL);
        }
        if(this._btAddress != null) {
            dest.writeByte(NOT_NULL);
            dest.writeString(this._btAddress);
        }else{
            dest.writeByte(NULL);
        }
        if(this._btFirmware != null) {
            dest.writeByte(NOT_NULL);
            dest.writeString(this._btFirmware);
        }else{
            dest.writeByte(NULL);
        }
        dest.writeByte((byte) (this.isUHFAttached ? 1 : 0));
        dest.writeByte((byte) (this.isMSRICAttached ? 1 : 0));
        // Enums travel as ordinals, so inserting or reordering constants in DataFormat or
        // ModelConfig changes what an existing parcel decodes to. Both fields must be non-null
        // here.
        dest.writeInt(this._dataFormat.ordinal());
        dest.writeInt(this._connectKDC.ordinal());
        if(this.modelName != null) {
            dest.writeByte(NOT_NULL);
            dest.writeString(this.modelName);
        }else{
            dest.writeByte(NULL);
        }
        dest.writeByte((byte) (this.is2D ? 1 : 0));
        dest.writeByte((byte) (this.isMSR ? 1 : 0));
        dest.writeByte((byte) (this.isGPS ? 1 : 0));
        dest.writeByte((byte) (this.isNFC ? 1 : 0));
        dest.writeByte((byte) (this.isUHF ? 1 : 0));
        dest.writeByte((byte) (this.isCDMA ? 1 : 0));
        dest.writeByte((byte) (this.isWiFi ? 1 : 0));
        dest.writeByte((byte) (this.isKeypad ? 1 : 0));
        dest.writeByte((byte) (this.isVibrator ? 1 : 0));
        dest.writeByte((byte) (this.isDisplay ? 1 : 0));
        dest.writeByte((byte) (this.isBarcode ? 1 : 0));
        dest.writeByte((byte) (this.isPos ? 1 : 0));
        dest.writeByte((byte) (this.isPassport ? 1 : 0));
        dest.writeByte((byte) (this.isFingerPrint ? 1 : 0));
        dest.writeByte((byte) (this.isBluetooth ? 1 : 0));
        dest.writeByte((byte) (this.isMSRIC ? 1 : 0));
        dest.writeByte((byte) (this.isSamePacketFormat ? 1 : 0));
    }

    protected KDCDeviceInfo(Parcel in) {
        // Runs first so strings marked NULL end up "" instead of null.
        initialize();

        if(in.readByte() == NOT_NULL) {
            this._serialNumber = in.readString();
        }
        if(in.readByte() == NOT_NULL) {
            this._firmwareVersion = in.readString();
        }
        if(in.readByte() == NOT_NULL) {
            this._btName = in.readString();
        }
        if(in.readByte() == NOT_NULL) {
            this._btAddress = in.readString();
        }
        if(in.readByte() == NOT_NULL) {
            this._btFirmware = in.readString();
        }
        this.isUHFAttached = in.readByte() == NOT_NULL;
        this.isMSRICAttached = in.readByte() == NOT_NULL;
        // An ordinal outside the current enum range throws ArrayIndexOutOfBoundsException.
        this._dataFormat = KDCConstants.DataFormat.values()[in.readInt()];
        this._connectKDC = KDCConstantsPrivate.KDC.ModelConfig.values()[in.readInt()];
        if(in.readByte() == NOT_NULL) {
            this.modelName = in.readString();
        }
        this.is2D = in.readByte() == NOT_NULL;
        this.isMSR = in.readByte() == NOT_NULL;
        this.isGPS = in.readByte() == NOT_NULL;
        this.isNFC = in.readByte() == NOT_NULL;
        this.isUHF = in.readByte() == NOT_NULL;
        this.isCDMA = in.readByte() == NOT_NULL;
        this.isWiFi = in.readByte() == NOT_NULL;
        this.isKeypad = in.readByte() == NOT_NULL;
        this.isVibrator = in.readByte() == NOT_NULL;
        this.isDisplay = in.readByte() == NOT_NULL;
        this.isBarcode = in.readByte() == NOT_NULL;
        this.isPos = in.readByte() == NOT_NULL;
        this.isPassport = in.readByte() == NOT_NULL;
        this.isFingerPrint = in.readByte() == NOT_NULL;
        this.isBluetooth = in.readByte() == NOT_NULL;
        this.isMSRIC = in.readByte() == NOT_NULL;
        this.isSamePacketFormat = in.readByte() == NOT_NULL;
    }

    public static final Parcelable.Creator<KDCDeviceInfo> CREATOR = new Parcelable.Creator<KDCDeviceInfo>() {
        @Override
        public KDCDeviceInfo createFromParcel(Parcel source) {
            return new KDCDeviceInfo(source);
        }

        @Override
        public KDCDeviceInfo[] newArray(int size) {
            return new KDCDeviceInfo[size];
        }
    };
}
