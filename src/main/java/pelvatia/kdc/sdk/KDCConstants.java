/*
 * Collects the SDK's shared constants: int codes for connection states, response codes and UHF tag
 * lock and inventory settings, and enums for reader settings, symbologies, barcode options, data
 * layouts and timeouts. Most enums turn a device-side number into a constant through a static
 * lookup that scans values() and returns null when nothing matches. Some lookups match the
 * declaration ordinal and others a stored value, so reordering or inserting constants silently
 * remaps the ordinal-based ones. BarcodeOption and Symbology each carry two bit positions and
 * build a single-bit mask from whichever one is set. Most lookups are package-private, so outside
 * code sees the constants but not the number-to-constant conversions.
 */
package pelvatia.kdc.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Holds only static members. Nested enums are implicitly static, so each one is reached as
 * KDCConstants.Name without an instance.
 */
public class KDCConstants {
    // Connection State
    public static final int CONNECTION_STATE_NONE = 0;
    /**
     * Connection states are consecutive ints from 0 (CONNECTION_STATE_NONE) to 8, so a stored
     * state can be checked with a simple 0..8 range test.
     */
    public static final int CONNECTION_STATE_LISTEN = 1;
    public static final int CONNECTION_STATE_CONNECTING = 2;
    public static final int CONNECTION_STATE_CONNECTED = 3;
    public static final int CONNECTION_STATE_LOST = 4;
    public static final int CONNECTION_STATE_FAILED = 5;
    public static final int CONNECTION_STATE_CONNECTED_XP67 = 6;
    public static final int CONNECTION_STATE_INITIALIZING = 7;
    public static final int CONNECTION_STATE_INITIALIZING_FAILED = 8;

    // Common Response Code
    public static final int RCODE_NONE = 0;
    /**
     * Response codes keep their family in the high byte, so code >> 8 gives it: 0xf2 unavailable,
     * 0xf0 unknown failure, 0xf3 GATT, 0xf4 USB, 0xf5 software, 0xf6 download. RCODE_NONE is 0 and
     * falls in none of these families.
     */
    public static final int RCODE_UNAVAILABLE = 0xf200;
    public static final int RCODE_UNKNOWN_FAILED = 0xf000;

    // RCODE_DOWNLOAD
    public static final int RCODE_DOWNLOAD_ERROR = 0xf600;
    /**
     * The download family uses low bytes 0x00 to 0x02 only.
     */
    public static final int RCODE_DOWNLOAD_INVALID_STATE = 0xf601;
    public static final int RCODE_DOWNLOAD_INVALID_PARAMETER = 0xf602;

    // RCODE_GATT
    public static final int RCODE_GATT_FAILURE = 0xf300;
    /**
     * GATT codes run without a gap from 0xf300 to 0xf30d.
     */
    public static final int RCODE_GATT_INSUFFICIENT_AUTHENTICATION = 0xf301;
    public static final int RCODE_GATT_REQUEST_NOT_SUPPORTED = 0xf302;
    public static final int RCODE_GATT_INSUFFICIENT_ENCRYPTION = 0xf303;
    public static final int RCODE_GATT_INVALID_OFFSET = 0xf304;
    public static final int RCODE_GATT_INVALID_ATTRIBUTE_LENGTH = 0xf305;
    public static final int RCODE_GATT_CONNECTION_CONGESTED = 0xf306;
    public static final int RCODE_GATT_DISCOVER_SERVICE = 0xf307;
    public static final int RCODE_GATT_DISCOVER_CHARACTERISTIC = 0xf308;
    public static final int RCODE_GATT_READ_VALUE = 0xf309;
    public static final int RCODE_GATT_READ_NOT_PERMITTED = 0xf30a;
    public static final int RCODE_GATT_WRITE_VALUE = 0xf30b;
    public static final int RCODE_GATT_WRITE_NOT_PERMITTED = 0xf30c;
    public static final int RCODE_GATT_WRITE_CCCD_FAIL = 0xf30d;

    // RCODE_SW
    public static final int RCODE_SW_FAILED_UNKNOWN = 0xf500;
    /**
     * Software codes are not contiguous. There are three runs, 0xf500 to 0xf50f, 0xf532 to 0xf533
     * and 0xf565 to 0xf56b, so checking membership of the family needs the 0xf5 high byte rather
     * than one numeric range.
     */
    public static final int RCODE_SW_NOT_CREATED = 0xf501;
    public static final int RCODE_SW_INSUFFICIENT_MEMORY = 0xf502;
    public static final int RCODE_SW_ALREADY_CREATED = 0xf503;
    public static final int RCODE_SW_FOLDER_PATH_ERROR = 0xf504;
    public static final int RCODE_SW_DEVICE_ID_ERROR = 0xf505;
    public static final int RCODE_SW_DEVICE_TYPE_ERROR = 0xf506;
    public static final int RCODE_SW_CUSTOMER_ID_ERROR = 0xf507;
    public static final int RCODE_SW_DEACTIVATION_NOT_ALLOWED = 0xf508;

    /**
     * Continues the first software run with no gap: 0xf509 to 0xf50f follow 0xf508 directly.
     */
    public static final int RCODE_SW_CURL_FAIL = 0xf509;
    public static final int RCODE_SW_FLEXERA_FAIL = 0xf50a;
    public static final int RCODE_SW_INVALID_KEY = 0xf50b;
    public static final int RCODE_SW_CLOCK_WINDBACK_DETECTED = 0xf50c;
    public static final int RCODE_SW_NO_LICENSE_AVAILABLE = 0xf50d;
    public static final int RCODE_SW_FLEXERA_COM = 0xf50e;
    public static final int RCODE_SW_FLEXERA_NO_RESPONSE = 0xf50f;

    /**
     * The second and third software runs. 0xf565 to 0xf56b are declared out of numeric order, so
     * declaration order here carries no meaning.
     */
    public static final int RCODE_SW_NOT_ACTIVATED = 0xf532;
    public static final int RCODE_SW_ENCRYPTION_ERROR = 0xf533;
    public static final int RCODE_SW_DISABLED_DEVICE = 0xf56a;
    public static final int RCODE_SW_INSUFFICIENT_LICENSE = 0xf569;
    public static final int RCODE_SW_PAYMENT_ACTIVATION_ERROR = 0xf568;
    public static final int RCODE_SW_EXCEEDED_INSTALL_COUNT = 0xf567;
    public static final int RCODE_SW_EXPIRED_ACTIVATION_CODE = 0xf565;
    public static final int RCODE_SW_INVALID_ACTIVATION_CODE = 0xf566;
    public static final int RCODE_SW_INVALID_REQUEST_DATA = 0xf56b;


    /**
     * The only code in the 0xf4 family.
     */
    public static final int RCODE_USB_NO_PERMISSION = 0xf400;

    /**
     * A private constructor blocks instantiation from outside the class.
     */
    private KDCConstants() {}

    // GPS Power Settings
    public enum GPSPowerMode {
        NORMAL(0),
        SAVE(1);
        /**
         * The device-side number that GetValue returns and GetGPSPowerMode matches. It equals the
         * ordinal here, but the lookup does not rely on that.
         */
        private int _mode;
        GPSPowerMode(int mode) {
            this._mode = mode;
        }
        public int GetValue() { return _mode; }

        /**
         * Matches on the stored value, not the ordinal, and returns the first match. Any other
         * number gives null; for example 2 returns null.
         */
        static GPSPowerMode GetGPSPowerMode(int mode) {
            GPSPowerMode result = null;
            for (GPSPowerMode gpsPowerMode : GPSPowerMode.values()) {
                if (gpsPowerMode.GetValue() == mode) {
                    result = gpsPowerMode;
                    break;
                }
            }
            return result;
        }
    }

    /**
     * Not an enum. The four list names are plain String constants, and the class only groups them.
     */
    public static class DeviceListType {
        public static final String ATTACHED_USB_LIST = "AttachedUsbDevice";
        public static final String BONDED_BLUETOOTH_LIST = "BondedBluetooth";
        public static final String SCANNED_BLUETOOTH_LIST = "ScannedBluetooth";
        public static final String SOFTWARE_DECODER_LIST = "SoftwareDecoder";
    }

    /**
     * Carries no number of its own. Its ordinals run from NONE = 0 to SOFTWARE_DECODER = 5 in
     * declaration order.
     */
    public enum ConnectionMode {
        NONE,
        BLUETOOTH_CLASSIC,
        BLUETOOTH_SMART,
        EZVSP,
        USB_HOST,
        SOFTWARE_DECODER,
    }

    public enum WiFiProtocol {
        UDP,
        TCP,
        HTTP_GET,
        HTTP_POST
    }

    /**
     * Has no lookup. Its only numeric form is the ordinal, from SCAN_BUTTON_ONLY = 0 to
     * ALL_BUTTONS = 2.
     */
    public enum ButtonLockType {
        SCAN_BUTTON_ONLY,
        UP_DOWN_SCAN,
        ALL_BUTTONS,
    }

    public enum RecordDelimiter {
        NONE,
        LF,
        CR,
        TAB,
        CRnLF
        ;

        /**
         * Maps a position to the constant with that ordinal: 0 NONE, 1 LF, 2 CR, 3 TAB, 4 CRnLF.
         * Any other position, negatives included, returns null. Inserting a constant would shift
         * every mapping after it.
         */
        static RecordDelimiter GetRecordDelimiter(int position) {
            RecordDelimiter result = null;
            for (RecordDelimiter delimiter : RecordDelimiter.values()) {
                if (delimiter.ordinal() == position) {
                    result = delimiter;
                    break;
                }
            }
            return result;
        }
    }

    public enum DataDelimiter {
        NONE,
        TAB,
        SPACE,
        COMMA,
        SEMICOLON;

        /**
         * Ordinal lookup: 0 NONE, 1 TAB, 2 SPACE, 3 COMMA, 4 SEMICOLON, otherwise null.
         */
        static DataDelimiter GetDataDelimiter(int position) {
            DataDelimiter result = null;
            for (DataDelimiter delimiter : DataDelimiter.values()) {
                if (delimiter.ordinal() == position) {
                    result = delimiter;
                    break;
                }
            }
            return result;
        }
    }

    public enum AppDataType {
        UNKNOWN,
        COMPLIANT,
        NONCOMPLIANT
    }
    /**
     * Has no lookup or stored value. UNKNOWN has ordinal 0, and the POS entries come last, at 7 to
     * 9.
     */
    public enum DataType {
        UNKNOWN,
        BARCODE,
        MSR,
        NFC,
        GPS,
        KEY_EVENT,
        UHF_LIST,
        POS_MSR,
        POS_PINBLOCK,
        POS_EMV,
    }

    /**
     * Each option names a bit in one or both of two numbered bit spaces, bitC and bitL, where -1
     * means the option has no bit in that space. The first group always sets bitL, and four of its
     * options also set bitC. The second group uses the one-argument constructor, so only bitC is
     * set.
     */
    public enum BarcodeOption {

        /**
         * With bitC at -1, this option exists only in the bitL space, at bit 0.
         */
        CODABAR_NO_START_STOP_CHARS(-1, 0),
        REVERSE_DIRECTION(-1, 4),
        /**
         * Carries both positions, bitC 28 and bitL 9. GetMask prefers bitC, so its mask is 1 <<
         * 28.
         */
        UPCE_AS_UPCA(28, 9),
        EAN8_AS_EAN13(26, 10),
        UPCE_AS_EAN13(25, 11),
        RETURN_CHECK_DIGIT(-1, 12),
        VERIFY_CHECK_DIGIT(-1, 13),
        WIDE_SCAN_ANGLE(-1, 14),
        HIGH_FILTER_MODE(-1, 15),
        UPCA_AS_EAN13(27, 19),
        I2OF5_VERIFY_CHECK_DIGIT(-1, 22),
        CODE39_VERIFY_CHECK_DIGIT(-1, 23),
        I2OF5_RETURN_CHECK_DIGIT(-1, 26),
        CODE39_RETURN_CHECK_DIGIT(-1, 27),
        UPCE_RETURN_CHECK_DIGIT(-1, 28),
        UPCA_RETURN_CHECK_DIGIT(-1, 29),
        EAN8_RETURN_CHECK_DIGIT(-1, 30),
        /**
         * bitL 31 is the highest position. Its mask 1 << 31 is 0x80000000, which is negative as an
         * int.
         */
        EAN13_RETURN_CHECK_DIGIT(-1, 31),

        /**
         * From here each option passes only bitC. bitC runs up to 62, so positions of 32 and above
         * belong to a second 32-bit word that GetMask folds back down.
         */
        CODABAR_TRANSMIT_START_STOP(0),
        CODABAR_CHECK_DIGIT_VERIFY_NO_TRANSMIT(1),
        CODABAR_CHECK_DIGIT_VERIFY_TRANSMIT(2),
        CODABAR_CONCATENATION_ON(3),
        CODABAR_CONCATENATION_REQUIRE(4),
        CODE39_TRANSMIT_START_STOP(8),
        CODE39_CHECK_DIGIT_VERIFY_NO_TRANSMIT(9),
        CODE39_CHECK_DIGIT_VERIFY_TRANSMIT(10),
        CODE39_APPEND_ON(11),
        CODE39_FULL_ASCII_ON(12),
        I2OF5_CHECK_DIGIT_VERIFY_NO_TRANSMIT(16),
        I2OF5_CHECK_DIGIT_VERIFY_TRANSMIT(17),
        CODE11_CHECK_DIGIT(20),
        CODE128_ISBT_CONCATENATION_ON(21),
        TELEPEN_AIM_OUTPUT_AIM(22),
        POSI_CODE_AB_LIMITED_A_ON(30),
        POSI_CODE_AB_LIMITED_B_ON(31),
        UPCA_CHECK_DIGIT_VERIFY(32),
        UPCA_NUMBER_SYSTEM_ON(33),
        UPCA_2DIGIT_ADDENDA_ON(34),
        UPCA_5DIGIT_ADDENDA_ON(35),
        UPCA_ADDENDA_REQUIRED(36),
        UPCA_ADDENDA_SEPARATOR_ON(37),
        UPCA_EXTENDED_COUPON_CODE_ON(38),
        UPCE_EXPAND_ON(39),
        UPCE_ADDENDA_REQUIRED(40),
        UPCE_ADDENDA_SEPARATOR_ON(41),
        UPCE_CHECK_DIGIT_ON(42),
        UPCE_NUMBER_SYSTEM_ON(43),
        UPCE_2DIGIT_ADDENDA_ON(44),
        UPCE_5DIGIT_ADDENDA_ON(45),
        EAN13_CHECK_DIGIT_VERIFY(46),
        EAN13_2DIGIT_ADDENDA_ON(47),
        EAN13_5DIGIT_ADDENDA_ON(48),
        EAN13_ADDENDA_REQUIRED(49),
        EAN13_ADDENDA_SEPARATOR_ON(50),
        EAN13_ISBN_TRANSLATOR_ON(51),
        POSTNET_CHECK_DIGIT_TRANSMIT(52),
        PLANETCODE_CHECK_DIGIT_TRANSMIT(53),
        EAN8_VERIFY_CHECK_DIGIT(54),
        EAN8_2DIGIT_ADDENDA_ON(55),
        EAN8_5DIGIT_ADDENDA_ON(56),
        EAN8_ADDENDA_REQUIRED(57),
        EAN8_ADDENDA_SEPARATOR_ON(58),
        MSI_VERIFY_CHECK_CHARACTER_TRANSMIT(59),
        MSI_VERSION_ON(60),
        MSI_128_EMULATION(61),
        MSI_RSS_EMULATION(62);



        /**
         * Delegates with bitL set to -1, which marks the option as absent from the bitL space.
         */
        BarcodeOption(int _bitC) {
            this(_bitC, -1);
        }

        BarcodeOption(int _bitC, int _bitL) {
            this._bitC = _bitC;
            this._bitL = _bitL;
        }

        int GetBitC() { return _bitC; }
        int GetBitL() { return _bitL; }

        /**
         * Builds a single-bit mask from whichever position is set, preferring bitC. A bitC of 32
         * to 63 is reduced by 32, so the caller must use GetBitC to tell which word the bit is in.
         * For example, MSI_RSS_EMULATION (62) gives 1 << 30 = 0x40000000, the same mask as
         * POSI_CODE_AB_LIMITED_A_ON (30). With bitC at -1 the mask comes from bitL, so
         * REVERSE_DIRECTION gives 1 << 4 = 0x10.
         */
        int GetMask() {
            int result = 0;
            if (_bitC > -1) {
                if (_bitC < 32) {
                    result = 1 << _bitC;
                } else {
                    result = 1 << (_bitC - 32);
                }
            } else {
                result = 1 << _bitL;
            }
            return result;
        }

        /**
         * Scans in declaration order and returns the first option with that bitC, or null. Passing
         * -1 returns CODABAR_NO_START_STOP_CHARS, the first option without a bitC, rather than a
         * "none" result.
         */
        static BarcodeOption GetBarcodeOptionBitC(int bitC) {
            BarcodeOption result = null;
            for (BarcodeOption option : values()) {
                if (option.GetBitC() == bitC) {
                    result = option;
                    break;
                }
            }
            return result;
        }

        /**
         * Scans the same way on bitL. Passing -1 returns CODABAR_TRANSMIT_START_STOP, the first
         * option without a bitL. Every bitL in use is distinct, so a real bit maps to exactly one
         * option.
         */
        static BarcodeOption GetBarcodeOptionBitL(int bitL) {
            BarcodeOption result = null;
            for (BarcodeOption option : values()) {
                if (option.GetBitL() == bitL) {
                    result = option;
                    break;
                }
            }
            return result;
        }

        /**
         * Counts every constant in both groups, 66 here. This is not the number of bits in either
         * space.
         */
        static int Count() {
            return BarcodeOption.values().length;
        }

        /**
         * Returns the options that have a bitC, in declaration order. The four first-group options
         * with bitC 25 to 28 come ahead of bitC 0, so the list is not sorted by bit. Each call
         * builds a new list.
         */
        static ArrayList<BarcodeOption> GetAllBarcodeOptionsBitC() {
            ArrayList<BarcodeOption> result = new ArrayList<>();
            for (BarcodeOption option : values()) {
                if (option.GetBitC() != -1)
                    result.add(option);
            }
            return result;
        }

        /**
         * Returns the options that have a bitL, in declaration order, which here is ascending from
         * bitL 0 to 31. Each call builds a new list.
         */
        static ArrayList<BarcodeOption> GetAllBarcodeOptionsBitL() {
            ArrayList<BarcodeOption> result = new ArrayList<>();
            for (BarcodeOption option : values()) {
                if (option.GetBitL() != -1)
                    result.add(option);
            }
            return result;
        }

        /**
         * Bit positions in the two spaces. -1 means absent, and every lookup and filter above
         * tests for it.
         */
        private int _bitC;
        private int _bitL;
    }

    /**
     * Each symbology carries a bitC position, a bitL position (-1 where absent), a display name
     * and a type number from 1 to 6. GetMask uses the type to decide which 32-bit word bitC
     * belongs to.
     */
    public enum Symbology {

        /**
         * First group: these have a bitL only, with bitC at -1.
         */
        UPCE(-1, 3, "UPCE", 1),
        CODE35(-1, 11, "Code 35", 1),
        BOOKLANDEAN(-1, 12, "BooklandEAN", 1),
        EAN13WADDON(-1, 13, "EAN13wAddon", 1),
        EAN8WADDON(-1, 14, "EAN8wAddon", 1),
        UPCAWADDON(-1, 15, "UPCAwAddon", 1),
        UPCEWADDON(-1, 16, "UPCEwAddon", 1),
        GS1128(-1, 9, "GS1-128", 1),
        ITF14(-1, 5, "ITF 14", 1),

        /**
         * bitC 0 to 24 with type 1. Several also have a bitL; for example EAN13 has bitC 7 and
         * bitL 0.
         */
        CODABAR(0, 8, "Codabar", 1),
        CODE11(1, -1, "Code 11", 1),
        CODE32(2, -1, "Code 32", 1),
        CODE39(3, 4, "Code 39", 1),
        CODE93(4, 10, "Code 93", 1),
        CODE128(5, 6, "Code 128", 1),
        EAN8(6, 1, "EAN-8", 1),
        EAN13(7, 0, "EAN-13", 1),
        GS1_COMPOSIT(8, -1, "GS1 Composit", 1),
        I2OF5(9, 7, "I2of5", 1),
        MATRIX2OF5(10, -1, "Matrix 2of5", 1),
        MSI(11, -1, "MSI", 1),
        PLESSEY_CODE(12, -1, "Plessey", 1),
        POSICODE(13, -1, "PosiCode", 1),
        GS1_OMNI(14, 17, "GS1 Omni", 1),
        GS1_LIMITED(15, 18, "GS1 Limited", 1),
        GS1_EXPANDED(16, 19, "GS1 Expanded", 1),
        S2OF5IND(17, -1, "S2of5 Ind", 1),
        S2OF5IATA(18, -1, "S20f5 IATA", 1),
        TLC39(19, -1, "TLC39", 1),
        TELEPEN(20, -1, "Telepen", 1),
        TRIOPTIC(21, -1, "Trioptic", 1),
        UPCA(22, 2, "UPCA", 1),
        UPCE0(23, -1, "UPCE0", 1),
        UPCE1(24, -1, "UPCE1", 1),

        /**
         * bitC 32 to 42 with type 2, so GetMask subtracts 32: QR_CODE (41) gives 1 << 9.
         */
        AZTEC_CODE(32, -1, "Aztec Code", 2),
        AZTEC_RUNES(33, -1, "Aztec Runes", 2),
        CODABLOCK_F(34, -1, "Codablock F", 2),
        CODE16K(35, -1, "Code 16K", 2),
        CODE49(36, -1, "Code 49", 2),
        DATA_MATRIX(37, -1, "Data Matrix", 2),
        MAXICODE(38, -1, "Maxi Code", 2),
        MICROPDF417(39, -1, "MicroPDF417", 2),
        PDF417(40, -1, "PDF417", 2),
        QR_CODE(41, -1, "QR Code", 2),
        HANXIN(42, -1, "HanXin Code", 2),

        /**
         * bitC 44 to 52 with type 3: POSTNET (44) gives 1 << 12.
         */
        POSTNET(44, -1, "Postnet", 3),
        PLANET_CODE(45, -1, "Planet Code", 3),
        BRITISH_POST(46, -1, "UK Post", 3),
        CANADIAN_POST(47, -1, "Canada Post", 3),
        KIX_POST(48, -1, "KIX Post", 3),
        AUSTRALIAN_POST(49, -1, "Aus Post", 3),
        JAPANESE_POST(50, -1, "Japan Post", 3),
        CHINA_POST(51, -1, "China Post", 3),
        KOREA_POST(52, -1, "Korea Post", 3),

        /**
         * bitC 56 to 61 with type 4. OCR_OFF shares bitC 56 with MRZ further down.
         */
        OCR_OFF(56, -1, "OCR Off", 4),
        OCR_A(57, -1, "OCR A", 4),
        OCR_B(58, -1, "OCR B", 4),
        OCR_US_CURRENCY(59, -1, "OCR USC", 4),
        OCR_MICR_E13B(60, -1, "OCR MICR", 4),
        OCR_SEMI_FONT(61, -1, "OCR SEMI", 4),

        /**
         * These carry neither position, so they never appear in GetAllSymbologiesBitC or
         * GetAllSymbologiesBitL. They can still be found by name through GetSymbology.
         */
        UNDEFINED(-1, -1, "UNDEFINED", 1),
        OCR(-1, -1, "OCR", 1),
        VERICODE(-1, -1, "VeriCode", 1),
        GS1_DATABAR(-1, -1, "GS1 Databar", 1),

        NO_READ(-1, -1, "No Read", 1),

        DRIVER_LICENSE(-1, -1, "Driver License", 1),
        GS1_DATA_MATRIX(-1, -1, "GS1 Data Matrix", 1),

        /**
         * MRZ reuses bitC 56 with its own type 5. GetMask therefore gives 1 << 24 for it, exactly
         * as for OCR_OFF, and GetSymbologyBitC(56) returns OCR_OFF because it is declared first.
         */
        MRZ(56, -1, "MRZ", 5),
        SOCIAL(-1, -1, "Social", 6),

        ;

        int GetBitC() { return _bitC; }
        int GetBitL() { return _bitL; }
        int GetType() { return _type; }
        /**
         * Unlike BarcodeOption.GetMask, this picks the word by _type rather than by the size of
         * bitC: type 1 shifts by bitC, and any other type shifts by bitC - 32. For example,
         * CODE128 (5, type 1) gives 0x20, and DATA_MATRIX (37, type 2) also gives 1 << 5 = 0x20,
         * so a mask identifies a symbology only together with its type. With bitC at -1 it falls
         * back to bitL: UPCE gives 1 << 3 = 0x08.
         */
        int GetMask() {
            int result = 0;
            if (_bitC > -1) {
                if (this._type == 1)
                    result = 1 << _bitC;
                else
                    result = 1 << (_bitC - 32);
            } else {
                result = 1 << _bitL;
            }
            return result;
        }

        /**
         * Returns the display text, such as "Code 128", which is what GetSymbology matches
         * against.
         */
        public String GetName() {
            return _name;
        }

        /**
         * The name parameter shares its field's name, so the this. qualifier is what stores the
         * value into the field.
         */
        Symbology(int bitC, int bitL, String _name, int type) {
            this._bitC = bitC;
            this._bitL = bitL;
            this._name = _name;
            this._type = type;
        }





        /**
         * Returns the first symbology whose bitC equals the argument, or null. Since MRZ and
         * OCR_OFF both hold 56, an argument of 56 always yields OCR_OFF, and -1 yields UPCE, the
         * first one declared without a bitC.
         */
        static Symbology GetSymbologyBitC(int bitC) {
            Symbology result = null;
            for (Symbology symbology : Symbology.values()) {
                if (symbology.GetBitC() == bitC) {
                    result = symbology;
                    break;
                }
            }
            return result;
        }

        /**
         * Non-negative bitL values are all distinct, so each one maps to a single symbology.
         * Passing -1 returns CODE11, the first one declared without a bitL.
         */
        static Symbology GetSymbologyBitL(int bitL) {
            Symbology result = null;
            for (Symbology symbology : Symbology.values()) {
                if (symbology.GetBitL() == bitL) {
                    result = symbology;
                    break;
                }
            }
            return result;
        }

        /**
         * Matches the display name from GetName, ignoring case, not the constant name. "code 128"
         * finds CODE128 but "CODE128" does not. A null argument matches nothing and returns null,
         * because equalsIgnoreCase(null) is false.
         */
        static Symbology GetSymbology(String name) {
            Symbology result = null;
            for (Symbology symbology : Symbology.values()) {
                if (symbology.GetName().equalsIgnoreCase(name)) {
                    result = symbology;
                    break;
                }
            }
            return result;
        }

        /**
         * Returns every symbology with a bitC, in declaration order, so MRZ (56) comes last, after
         * OCR_SEMI_FONT (61). Each call builds a new list.
         */
        static ArrayList<Symbology> GetAllSymbologiesBitC() {
            ArrayList<Symbology> result = new ArrayList<>();
            for (Symbology symbology : Symbology.values()) {
                if (symbology.GetBitC() != -1)
                    result.add(symbology);
            }
            return result;
        }

        /**
         * Collects the symbologies that have a bitL, then sorts them ascending, because
         * declaration order is mixed (UPCE at 3 precedes EAN13 at 0). The result starts EAN13 (0),
         * EAN8 (1), UPCA (2), UPCE (3), and no two entries share a bitL.
         */
        static ArrayList<Symbology> GetAllSymbologiesBitL() {
            ArrayList<Symbology> result = new ArrayList<>();
            for (Symbology symbology : Symbology.values()) {
                if (symbology.GetBitL() != -1)
                    result.add(symbology);
            }
            Collections.sort(result, new Comparator<Symbology>() {
                    public int compare(Symbology obj1, Symbology obj2) {
                        return obj1.GetBitL() < obj2.GetBitL() ? -1 : (obj1.GetBitL() == obj2.GetBitL() ? 0 : 1);
                    }
                }
            );
            return result;
        }

        /**
         * Counts every constant, including the ones that have no position in either space.
         */
        static int Count() {
            return Symbology.values().length;
        }

        private int _bitC;
        private int _bitL;
        /**
         * Display name, separate from the constant name and used only for matching and display.
         */
        private String _name;
        /**
         * Type 1 to 6. Only the distinction between 1 and the rest affects GetMask.
         */
        private int _type;
    }

    /**
     * Pairs each tag kind with a raw type value. The values run consecutively from 0x70 to 0x7D,
     * with UNDEFINED at 0x00. This enum has no lookup method, and each _name equals the constant's
     * own name.
     */
    public enum NFCTag
    {
        NDEF_TYPE1(0x70, "NDEF_TYPE1"),
        NDEF_TYPE2(0x71, "NDEF_TYPE2"),
        RFID(0x72, "RFID"),
        CALYPSO(0x73, "CALYPSO"),

        MIFARE_4K(0x74, "MIFARE_4K"),
        TYPE_A(0x75, "TYPE_A"),
        TYPE_B(0x76, "TYPE_B"),
        FELICA(0x77, "FELICA"),
        JEWEL(0x78, "JEWEL"),

        MIFARE_1K(0x79, "MIFARE_1K"),
        MIFARE_UL_C(0x7A, "MIFARE_UL_C"),
        MIFARE_UL(0x7B, "MIFARE_UL"),
        MIFARE_DESFIRE(0x7C, "MIFARE_DESFIRE"),

        ISO15693(0x7D, "ISO15693"),
        UNDEFINED(0x00, "UNDEFINED"),

        ;

        /**
         * Package-private and not final, so code in the same package can read these fields
         * directly.
         */
        int _type;
        String _name;

        public int GetTypeValue() {
            return _type;
        }

        public String GetName() {
            return _name;
        }

        NFCTag(int value, String str) {
            _type = value;
            _name = str;
        }
    }

    public enum RereadDelay {
        CONTINUOUS,
        SHORT,
        MEDIUM,
        LONG,
        EXTRA_LONG,
        ;

        /**
         * Ordinal lookup: 0 CONTINUOUS through 4 EXTRA_LONG, otherwise null.
         */
        static RereadDelay GetRereadDelay(int delay) {
            RereadDelay result = null;
            for (RereadDelay rereadDelay : RereadDelay.values()) {
                if (rereadDelay.ordinal() == delay) {
                    result = rereadDelay;
                    break;
                }
            }
            return result;
        }
    }

    public enum MSRCardType {
        ISO,
        OTHER_1,
        AAMVA,
        ;

        /**
         * Ordinal lookup: 0 ISO, 1 OTHER_1, 2 AAMVA, otherwise null.
         */
        static MSRCardType GetMSRCardType(int position) {
            MSRCardType result = null;
            for (MSRCardType type : MSRCardType.values()) {
                if (type.ordinal() == position) {
                    result = type;
                    break;
                }
            }
            return result;
        }
    }

    public enum MSRDataEncryption {
        NONE,
        AES
        ;

        /**
         * Ordinal lookup: 0 NONE, 1 AES, otherwise null.
         */
        static MSRDataEncryption GetMSRDataEncryption(int position) {
            MSRDataEncryption result = null;
            for (MSRDataEncryption encryption : MSRDataEncryption.values()) {
                if (encryption.ordinal() == position) {
                    result = encryption;
                    break;
                }
            }
            return result;
        }
    }

    public enum MSRDataType {
        PAYLOAD,
        PACKET
        ;

        /**
         * Ordinal lookup: 0 PAYLOAD, 1 PACKET, otherwise null.
         */
        static MSRDataType GetMSRDataType(int position) {
            MSRDataType result = null;
            for (MSRDataType type : MSRDataType.values()) {
                if (type.ordinal() == position) {
                    result = type;
                    break;
                }
            }
            return result;
        }
    }

    public enum MSRTrackSeparator {
        NONE,
        SPACE,
        COMMA,
        SEMICOLON,
        CR,
        LF,
        CRLF,
        TAB
        ;

        /**
         * Ordinal lookup from 0 NONE through 7 TAB. Any other position returns null.
         */
        static MSRTrackSeparator GetMSRTrackSeparator(int position) {
            MSRTrackSeparator result = null;
            for (MSRTrackSeparator separator : MSRTrackSeparator.values()) {
                if (separator.ordinal() == position) {
                    result = separator;
                    break;
                }
            }
            return result;
        }
    }

    /**
     * Has no lookup. Its ordinals are 0 to 2, one below the track numbers in the names.
     */
    public enum MSRTrack {
        TRACK1,
        TRACK2,
        TRACK3
    }

    public enum DataProcess {
        WEDGE_ONLY,
        WEDGE_STORE_ALWAYS,
        STORE_ONLY,
        STORE_IF_SENT,
        STORE_IF_NOT_SENT
        ;
        /**
         * The only ordinal lookup in this class that is public: 0 WEDGE_ONLY through 4
         * STORE_IF_NOT_SENT, otherwise null.
         */
        static public DataProcess GetDataProcess(int position) {
            DataProcess result = null;
            for (DataProcess process : DataProcess.values()) {
                if (process.ordinal() == position) {
                    result = process;
                    break;
                }
            }
            return result;
        }

    }

    public enum DataFormat {
        BARCODE_ONLY,
        PACKET_DATA
        ;
        /**
         * Ordinal lookup: 0 BARCODE_ONLY, 1 PACKET_DATA, otherwise null.
         */
        static DataFormat GetDataFormat(int position) {
            DataFormat result = null;
            for (DataFormat format : DataFormat.values()) {
                if (format.ordinal() == position) {
                    result = format;
                    break;
                }
            }
            return result;
        }

    }

    public enum DataTerminator {
        NONE,
        CR,
        LF,
        CRLF,
        TAB,
        RIGHT_ARROW,
        LEFT_ARROW,
        DOWN_ARROW,
        UP_ARROW
        ;
        /**
         * Decodes the bytes with the platform default charset, then parses them as decimal text. A
         * null array throws NullPointerException from the String constructor, which runs outside
         * the catch in the String overload.
         */
        static DataTerminator GetDataTerminator(byte[] byteArray) {
            return GetDataTerminator(new String(byteArray));
        }
        /**
         * Parses a decimal number and maps it by ordinal, so "4" gives TAB. Any parse failure,
         * including a null string, surrounding spaces or a trailing CR, is swallowed and gives
         * null, the same result as an out-of-range number such as "9".
         */
        static DataTerminator GetDataTerminator(String str) {
            DataTerminator result = null;

            try {
                result = GetDataTerminator(Integer.parseInt(str));
            } catch (Exception e) {

            }

            return result;
        }
        /**
         * Ordinal lookup from 0 NONE to 8 UP_ARROW, otherwise null.
         */
        static DataTerminator GetDataTerminator(int value) {
            DataTerminator result = null;
            for (DataTerminator terminator : DataTerminator.values()) {
                if (terminator.ordinal() == value) {
                    result = terminator;
                    break;
                }
            }
            return result;
        }

    }

    public enum UHFUniqueType {
        DISABLE,
        EPC,
        TID,
        EPC_TID
        ;
    }

    /**
     * Ordinal order does not follow the power in the names: MODULE_0_5W_TYPE2 sits at 4, after
     * MODULE_1_0W_TYPE2 at 3.
     */
    public enum UHFModuleType {
        MODULE_DETACHED,
        MODULE_0_5W_TYPE1,
        MODULE_1_0W_TYPE1,
        MODULE_1_0W_TYPE2,
        MODULE_0_5W_TYPE2,
        MODULE_1_0W_TYPE3,
        MODULE_1_0W_TYPE4;

        /**
         * Returns from inside the loop on the first ordinal match, from 0 MODULE_DETACHED to 6
         * MODULE_1_0W_TYPE4. Any other position returns null.
         */
        static UHFModuleType getModuleType(int position) {
            for (UHFModuleType type : UHFModuleType.values()) {
                    if (position == type.ordinal()) {
                        return type;
                    }
            }
            return null;
        }
    }

    public enum UHFReadTagMode {
        SINGLE,
        MULTIPLE,
        ACTIVE;

        /**
         * Ordinal lookup: 0 SINGLE, 1 MULTIPLE, 2 ACTIVE, otherwise null.
         */
        static UHFReadTagMode getReadTagMode(int position) {
            UHFReadTagMode result = null;
            for (UHFReadTagMode mode : UHFReadTagMode.values()) {
                if (position == mode.ordinal()) {
                    result = mode;
                    break;
                }
            }
            return result;
        }
    }

    /**
     * Region values start at 1, not 0, so they differ from the ordinals by one.
     */
    public enum UHFRegion {
        US(1),
        KR(2),
        JP(3),
        EU(4)
        ;
        UHFRegion(int value) {
            this.value = value;
        }
        /**
         * Matches the stored value without breaking out of the loop, so the last match would win.
         * The values are distinct, so at most one matches. For example 4 gives EU, and 0 gives
         * null.
         */
        static UHFRegion getRegion(int value) {
            UHFRegion result = null;
            for (UHFRegion region : UHFRegion.values()) {
                if (value == region.GetValue()) {
                    result = region;
                }
            }
            return result;
        }

        public int GetValue() {
            return value;
        }

        /**
         * The initializer of 0 is always overwritten by the constructor.
         */
        private int value = 0;
    }

    public final static int UHF_DR_08 = 0x00;
    public final static int UHF_DR_64 = 0x01;

    /**
     * These are hex literals: UHF_CYCLE_M4 is 0x10 = 16 and UHF_CYCLE_M8 is 0x11 = 17, not 2 and
     * 3.
     */
    public final static int UHF_CYCLE_M1 = 0x00;
    public final static int UHF_CYCLE_M2 = 0x01;
    public final static int UHF_CYCLE_M4 = 0x10;
    public final static int UHF_CYCLE_M8 = 0x11;

    public final static int UHF_INVENTORY_A = 0x00;
    public final static int UHF_INVENTORY_B = 0x01;

    /**
     * Four selection values, 0 to 3, which fit in two bits.
     */
    public final static int UHF_SEL_ALL = 0x00;
    public final static int UHF_SEL_ALL_EX = 0x01;
    public final static int UHF_SEL_NOT_SL = 0x02;
    public final static int UHF_SEL_SL = 0x03;

    /**
     * Written the same way as the cycle values: UHF_SESSION_S2 is 16 and UHF_SESSION_S3 is 17.
     */
    public final static int UHF_SESSION_S0 = 0x00;
    public final static int UHF_SESSION_S1 = 0x01;
    public final static int UHF_SESSION_S2 = 0x10;
    public final static int UHF_SESSION_S3 = 0x11;

    public final static int UHF_TRUNCATE_DISABLE = 0x00;
    public final static int UHF_TRUNCATE_ENABLE = 0x01;

    public final static int UHF_TREXT_NO_PILOT = 0x00;
    public final static int UHF_TREXT_USE_PILOT = 0x01;

    /**
     * 0x0100 is bit 8 alone.
     */
    public final static int UHF_SELECTED_FLAG = 0x0100;

    /**
     * Each memory area has a MASK constant and a LOCK constant, and every MASK is its LOCK shifted
     * left by 10 (0x80 << 10 = 0x20000). The LOCK values use bits 0 to 9 and the MASK values bits
     * 10 to 19, so any set of them can be ORed into one int without overlap.
     */
    public final static int UHF_ACCESS_PWD_MASK = 0x20000;
    public final static int UHF_ACCESS_PWD_LOCK = 0x80;

    /**
     * Each PERM pair sits one bit below its plain pair: 0x40 is below 0x80, and 0x10000 is below
     * 0x20000.
     */
    public final static int UHF_ACCESS_PWD_PERM_MASK = 0x10000;
    public final static int UHF_ACCESS_PWD_PERM_LOCK = 0x40;

    public final static int UHF_KILL_PWD_MASK = 0x80000;
    public final static int UHF_KILL_PWD_LOCK = 0x200;

    public final static int UHF_KILL_PWD_PERM_MASK = 0x40000;
    public final static int UHF_KILL_PWD_PERM_LOCK = 0x100;

    /**
     * TID pair: 0x08 << 10 = 0x2000.
     */
    public final static int UHF_TID_MEMORY_MASK = 0x2000;
    public final static int UHF_TID_MEMORY_LOCK = 0x08;

    public final static int UHF_TID_MEMORY_PERM_MASK = 0x1000;
    public final static int UHF_TID_MEMORY_PERM_LOCK = 0x04;

    /**
     * EPC pair: 0x20 << 10 = 0x8000.
     */
    public final static int UHF_EPC_MEMORY_MASK = 0x8000;
    public final static int UHF_EPC_MEMORY_LOCK = 0x20;

    public final static int UHF_EPC_MEMORY_PERM_MASK = 0x4000;
    public final static int UHF_EPC_MEMORY_PERM_LOCK = 0x010;

    /**
     * USER pair: 0x02 << 10 = 0x0800.
     */
    public final static int UHF_USER_MEMORY_MASK = 0x0800;
    public final static int UHF_USER_MEMORY_LOCK = 0x02;

    public final static int UHF_USER_MEMORY_PERM_MASK = 0x0400;
    public final static int UHF_USER_MEMORY_PERM_LOCK = 0x01;


    public enum UHFMemoryBank {
        RFU,
        EPC,
        TID,
        USER
        ;

        /**
         * Ordinal lookup from 0 RFU to 3 USER, otherwise null. It has no break, but ordinals are
         * unique.
         */
        static UHFMemoryBank getMemoryBank(int value) {
            UHFMemoryBank result = null;
            for (UHFMemoryBank memoryBank : UHFMemoryBank.values()) {
                if (value == memoryBank.ordinal()) {
                    result = memoryBank;
                }
            }
            return result;
        }
    }

    public enum UHFReadMode {
        NFC_RFID,
        BARCODE
        ;
        /**
         * Ordinal lookup: 0 NFC_RFID, 1 BARCODE, otherwise null.
         */
        static UHFReadMode getReadMode(int value) {
            UHFReadMode result = null;
            for (UHFReadMode readMode : UHFReadMode.values()) {
                if (value == readMode.ordinal()) {
                    result = readMode;
                }
            }
            return result;
        }
    }

    public enum UHFDataType {
        EPC,
        PC_EPC,
        RSSI_EPC,
        RSSI_PC_EPC,
        TID,
        EPC_TID,
        PC_EPC_TID
        ;
        /**
         * Ordinal lookup from 0 EPC to 6 PC_EPC_TID, otherwise null.
         */
        static UHFDataType getDataType(int value) {
            UHFDataType result = null;
            for (UHFDataType dataType : UHFDataType.values()) {
                if (value == dataType.ordinal()) {
                    result = dataType;
                }
            }
            return result;
        }
    }

    public enum UHFPowerLevel {
        LEVEL0,
        LEVEL1,
        LEVEL2,
        LEVEL3,
        LEVEL4,
        LEVEL5,
        LEVEL6,
        LEVEL7,
        LEVEL8,
        LEVEL9,
        LEVEL10,
        LEVEL11,
        LEVEL12;
        /**
         * The ordinal equals the number in the name, so 0 to 12 map to LEVEL0 to LEVEL12, and 13
         * gives null.
         */
        static UHFPowerLevel getPowerLevel(int value) {
            UHFPowerLevel result = null;
            for (UHFPowerLevel level : UHFPowerLevel.values()) {
                if (value == level.ordinal()) {
                    result = level;
                }
            }
            return result;
        }
    }

    public enum UHFDataFormat {
        BINARY,
        HEX_DECIMAL
        ;
        /**
         * Ordinal lookup: 0 BINARY, 1 HEX_DECIMAL, otherwise null.
         */
        static UHFDataFormat getDataFormat(int value) {
            UHFDataFormat result = null;
            for (UHFDataFormat dataFormat : UHFDataFormat.values()) {
                if (value == dataFormat.ordinal())
                    result = dataFormat;
            }
            return result;
        }
    }

    public enum UHFPowerTime {
        DISABLED,
        TIME_500MS,
        TIME_1000MS,
        TIME_1500MS,
        TIME_2000MS,
        TIME_2500MS,
        TIME_3000MS,
        TIME_3500MS,
        TIME_4000MS,
        TIME_4500MS,
        TIME_5000MS
        ;
        /**
         * By ordinal, position n names n × 500 ms, so 3 gives TIME_1500MS. Position 0 is DISABLED,
         * and anything above 10 gives null.
         */
        static UHFPowerTime getPowerTime(int value) {
            UHFPowerTime result = null;
            for (UHFPowerTime powerTime : UHFPowerTime.values()) {
                if (value == powerTime.ordinal()) {
                    result = powerTime;
                }
            }
            return result;
        }
    }

    public enum USBMode {
        USB_SERIAL(0),
        USB_DISK(1),
        USB_HID(2)
        ;

        private int value = 0;

        public int GetValue() { return value; }

        USBMode(int value) {
            this.value = value;
        }
        /**
         * Matches the stored value, which equals the ordinal for all three modes. For example 2
         * gives USB_HID, and any other number gives null.
         */
        static USBMode getUSBModeByValue(int value) {
            USBMode result = null;
            for (USBMode usbMode : USBMode.values()) {
                if (value == usbMode.GetValue()) {
                    result = usbMode;
                }
            }
            return result;
        }
    }




    public enum AgingTestMode {
        /**
         * Raw values 0x01 and 0x02 are single, distinct bits.
         */
        AGING_BARCODE(0x01),
        AGING_RFID(0x02);

        int value = 0;
        public int GetValue() {
            return this.value;
        }

        AgingTestMode(int value) {
            this.value = value;
        }
        /**
         * Matches the raw value, so 0 and 3 both return null.
         */
        static AgingTestMode getAgingTestModeByRawValue(int value) {
            AgingTestMode result = null;
            for (AgingTestMode mode : AgingTestMode.values()) {
                if (value == mode.GetValue()) {
                    result = mode;
                }
            }
            return result;
        }
    }

    public enum TestDataSize {
        SIZE_10(10),
        SIZE_20(20),
        SIZE_50(50),
        SIZE_100(100),
        SIZE_200(200),
        SIZE_500(500),
        SIZE_1000(1000),
        SIZE_10000(10000);

        int size = 0;
        public int GetValue() {
            return this.size;
        }

        TestDataSize(int value) {
            this.size = value;
        }

        /**
         * Looks up by index, not by size. Index 3 gives SIZE_100, whose GetValue is 100, while 100
         * as an index gives null.
         */
        static TestDataSize getTestDataSizeByIndex(int index) {
            TestDataSize result = null;
            for (TestDataSize testDataSize : TestDataSize.values()) {
                if (index == testDataSize.ordinal()) {
                    result = testDataSize;
                }
            }
            return result;
        }
    }

    public enum SDFindingSecurity {
        SD_FINDING_SECURITY_DISABLE(0x00),
        SD_FINDING_SECURITY_FIXED_KEY(0x01),
        SD_FINDING_SECURITY_CUSTOM_KEY(0x02);

        private int value = 0;
        public int GetValue() { return value; }

        SDFindingSecurity(int value) {
            this.value = value;
        }

        /**
         * Exact match on the raw value from 0x00 to 0x02, otherwise null.
         */
        static SDFindingSecurity getSDFindingSecurityByValue(int value) {
            SDFindingSecurity result = null;
            for (SDFindingSecurity security : SDFindingSecurity.values()) {
                if (value == security.GetValue())
                    result = security;
            }
            return result;
        }
    }

    /**
     * The raw value is ten times the metres in the name; for example SD_FINDING_RANGE_3M holds
     * 0x1e = 30.
     */
    public enum SDFindingRange {
        SD_FINDING_RANGE_DISABLE(0x00),
        SD_FINDING_RANGE_1M(0x0a),
        SD_FINDING_RANGE_2M(0x14),
        SD_FINDING_RANGE_3M(0x1e),
        SD_FINDING_RANGE_4M(0x28),
        SD_FINDING_RANGE_5M(0x32),
        SD_FINDING_RANGE_6M(0x3c),
        SD_FINDING_RANGE_7M(0x46),
        SD_FINDING_RANGE_8M(0x50),
        SD_FINDING_RANGE_9M(0x5a),
        SD_FINDING_RANGE_10M(0x64);

        private int value = 0;
        public int GetValue() { return value; }

        SDFindingRange(int value) {
            this.value = value;
        }

        /**
         * Exact match only: 30 gives SD_FINDING_RANGE_3M, but 25 gives null rather than a nearest
         * range.
         */
        static SDFindingRange getSDFindingRangeByValue(int value) {
            SDFindingRange result = null;
            for (SDFindingRange range : SDFindingRange.values()) {
                if (value == range.GetValue())
                    result = range;
            }
            return result;
        }
    }

    public enum DownloadType {
        KDC_FIRMWARE,
        INTERFACE_FIRMWARE,
        POWER_DELIVERY_FIRMWARE
        ;
    }

    public enum Volume {
        NONE(0),
        LOW(1),
        HIGH(2),
        ;

        private int _volume;
        Volume(int volume) {
            this._volume = volume;
        }
        public int GetValue() { return _volume; }

        /**
         * Matches the stored level: 0 NONE, 1 LOW, 2 HIGH, otherwise null.
         */
        static Volume GetVolume(int level) {
            Volume result = null;
            for (Volume volume : Volume.values()) {
                if (volume.GetValue() == level) {
                    result = volume;
                    break;
                }
            }
            return result;
        }
        /**
         * Counts all three levels, NONE included.
         */
        static int Count() {
            return Volume.values().length;
        }
    }

    public enum DeviceProfile {
        /**
         * Stored values equal the ordinals, from SPP = 0 to HID_NORMAL = 4.
         */
        SPP(0),
        HID_iOS(1),
        iPHONE(2),
        SPP2_0(3),
        HID_NORMAL(4)
        ;

        private int value;
        DeviceProfile(int v) { this.value = v; }
        public int GetValue() { return value; }

        /**
         * Matches the stored value, so an unknown profile number returns null.
         */
        static DeviceProfile GetDeviceProfile(int v) {
            DeviceProfile result = null;
            for (DeviceProfile profile : DeviceProfile.values()) {
                if (profile.GetValue() == v) {
                    result = profile;
                    break;
                }
            }
            return result;
        }
    }

    public enum BluetoothAutoPowerOffDelay {
        MINUTE_1(1),
        MINUTES_2(2),
        MINUTES_3(3),
        MINUTES_4(4),
        MINUTES_5(5),
        MINUTES_6(6),
        MINUTES_7(7),
        MINUTES_8(8),
        MINUTES_9(9),
        MINUTES_10(10),
        MINUTES_11(11),
        MINUTES_12(12),
        MINUTES_13(13),
        MINUTES_14(14),
        MINUTES_15(15),
        MINUTES_16(16),
        MINUTES_17(17),
        MINUTES_18(18),
        MINUTES_19(19),
        MINUTES_20(20),
        MINUTES_21(21),
        MINUTES_22(22),
        MINUTES_23(23),
        MINUTES_24(24),
        MINUTES_25(25),
        MINUTES_26(26),
        MINUTES_27(27),
        MINUTES_28(28),
        MINUTES_29(29),
        MINUTES_30(30)
        ;

        private int _minutes;
        BluetoothAutoPowerOffDelay(int minutes) {
            this._minutes = minutes;
        }

        /**
         * Returns the same field as GetValue, but is package-private.
         */
        int GetMinutes() { return _minutes; }

        public int GetValue() { return _minutes; }

        /**
         * Clamps instead of returning null. Values below 1, including 0 and negatives, give
         * MINUTES_5; 1 to 30 give the exact constant, so 12 gives MINUTES_12; anything above 30,
         * such as 45, falls through the loop to MINUTES_30.
         */
        static BluetoothAutoPowerOffDelay GetBluetoothAutoPowerOffDelay(int minutes) {
            if (minutes >= 1) {
                for (BluetoothAutoPowerOffDelay delay : values()) {
                    if (delay._minutes == minutes)
                        return delay;
                }
            } else {
                return BluetoothAutoPowerOffDelay.MINUTES_5;
            }

            return BluetoothAutoPowerOffDelay.MINUTES_30;
        }
    }

    public enum BluetoothAutoPowerOnDelay {
        DISABLED,
        SECOND_1,
        SECONDS_2,
        SECONDS_3,
        SECONDS_4,
        SECONDS_5,
        SECONDS_6,
        SECONDS_7,
        SECONDS_8,
        SECONDS_9,
        SECONDS_10,
        ;

        /**
         * Clamps instead of returning null. A negative position gives DISABLED, 0 to 10 map by
         * ordinal so that the position equals the seconds (3 gives SECONDS_3), and anything above
         * 10 falls through to SECONDS_10.
         */
        static BluetoothAutoPowerOnDelay GetBluetoothAutoPowerOnDelay(int position) {
            if (position >= 0) {
                for (BluetoothAutoPowerOnDelay delay : values()) {
                    if (delay.ordinal() == position) {
                        return delay;
                    }
                }
            } else {
                return DISABLED;
            }
            return SECONDS_10;
        }
    }

    public enum HIDControlCharacter {
        DISABLE,
        ALT_NUMPAD,
        CNTL_CHAR,
        REPLACE_TO_PIPE
        ;

        /**
         * Ordinal lookup from 0 DISABLE to 3 REPLACE_TO_PIPE, otherwise null.
         */
        static HIDControlCharacter GetHIDControlCharacter(int v) {
            HIDControlCharacter result = null;
            for (HIDControlCharacter character : HIDControlCharacter.values()) {
                if (character.ordinal() == v) {
                    result = character;
                    break;
                }
            }
            return result;
        }
    }

    public enum HIDInterDelay {
        DISABLED(0),
        MSECS_10(10),
        MSECS_20(20),
        MSECS_30(30),
        MSECS_50(50),
        MSECS_100(100)
        ;

        private int value;
        HIDInterDelay(int v) {
            this.value = v;
        }

        public int GetValue() { return value; }

        /**
         * Exact match on milliseconds, so 40 gives null rather than a nearby delay.
         */
        static HIDInterDelay GetHIDInterDelay(int v) {
            HIDInterDelay result = null;
            for (HIDInterDelay delay : HIDInterDelay.values()) {
                if (delay.GetValue() == v) {
                    result = delay;
                    break;
                }
            }

            return result;
        }
    }

    public enum HIDInitialDelay {
        DISABLED(0),
        SECOND_1(1),
        SECONDS_2(2),
        SECONDS_3(3),
        SECONDS_5(5),
        SECONDS_10(10)
        ;

        private int value;
        HIDInitialDelay(int v) {
            this.value = v;
        }

        public int GetValue() { return value; }

        /**
         * Exact match on seconds; 4 gives null because there is no four-second constant.
         */
        static HIDInitialDelay GetHIDInitialDelay(int v) {
            HIDInitialDelay result = null;
            for (HIDInitialDelay delay : HIDInitialDelay.values()) {
                if (delay.GetValue() == v) {
                    result = delay;
                    break;
                }
            }

            return result;
        }
    }

    public enum HIDKeyboard {
        ENGLISH(0),
        GERMAN(1),
        ITALIAN(2),
        FRENCH(3),
        SPANISH(4)
        ;

        private int value;
        HIDKeyboard(int v) {
            this.value = v;
        }

        public int GetValue() { return value; }

        /**
         * Matches the stored value from 0 ENGLISH to 4 SPANISH, otherwise null.
         */
        static HIDKeyboard GetHIDKeyboard(int v) {
            HIDKeyboard result = null;
            for (HIDKeyboard keyboard : HIDKeyboard.values()) {
                if (keyboard.GetValue() == v) {
                    result = keyboard;
                    break;
                }
            }

            return result;
        }
    }

    public enum HIDAutoLockTime {
        DISABLED(0),
        MINUTE_1(1),
        MINUTES_2(2),
        MINUTES_3(3),
        MINUTES_4(4),
        MINUTES_5(5),
        MINUTES_10(10),
        MINUTES_15(15)
        ;

        private int value;
        HIDAutoLockTime(int v) {
            this.value = v;
        }

        public int GetValue() { return value; }

        /**
         * Exact match on minutes, so 6 gives null, and 10 and 15 are the only values above 5.
         */
        static HIDAutoLockTime GetHIDAutoLockTime(int v) {
            HIDAutoLockTime result = null;
            for (HIDAutoLockTime time : HIDAutoLockTime.values()) {
                if (time.GetValue() == v) {
                    result = time;
                    break;
                }
            }

            return result;
        }
    }

    public enum OperationMode {
        NORMAL(0),
        APPLICATION(1),
        ;

        private int _mode;
        OperationMode(int mode) {
            this._mode = mode;
        }
        int GetMode() { return _mode; }
        /**
         * Matches the stored mode: 0 NORMAL, 1 APPLICATION, otherwise null.
         */
        static OperationMode GetOperationMode(int mode) {
            OperationMode result = null;
            for (OperationMode operationMode : OperationMode.values()) {
                if (operationMode.GetMode() == mode) {
                    result = operationMode;
                    break;
                }
            }
            return result;
        }
        static int Count() { return values().length; }
    }

    public enum NFCDataFormat {
        PACKET_FORMAT,
        DATA_ONLY
        ;
        /**
         * Ordinal lookup: 0 PACKET_FORMAT, 1 DATA_ONLY, otherwise null.
         */
        static NFCDataFormat GetNFCDataFormat(int position) {
            NFCDataFormat result = null;
            for (NFCDataFormat format : NFCDataFormat.values()) {
                if (format.ordinal() == position) {
                    result = format;
                    break;
                }
            }
            return result;
        }
    }

    /**
     * Each stored value is the key length in bytes, so 0x10 = 16 for 128 bits, 24 for 192 and 32
     * for 256.
     */
    public enum AESBitLengths {
        AES_128_BITS(0x10),
        AES_192_BITS(0x18),
        AES_256_BITS(0x20)
        ;

        private int length;
        AESBitLengths(int length) {
            this.length = length;
        }

        public int GetValue() { return length; }
        /**
         * Looks up by ordinal, not by GetValue: 1 gives AES_192_BITS, whereas 24 gives null.
         */
        static AESBitLengths GetAESBitLengths(int index) {
            AESBitLengths result = null;
            for (AESBitLengths lengths : AESBitLengths.values()) {
                if (lengths.ordinal() == index) {
                    result = lengths;
                }
            }
            return result;
        }
    }

    public enum MessageTextAttribute {
        NORMAL_TEXT,
        REVERSE_TEXT
        ;
        /**
         * Ordinal lookup: 0 NORMAL_TEXT, 1 REVERSE_TEXT, otherwise null.
         */
        static MessageTextAttribute GetMessageTextAttribute(int position) {
            MessageTextAttribute result = null;
            for (MessageTextAttribute attribute : MessageTextAttribute.values()) {
                if (attribute.ordinal() == position) {
                    result = attribute;
                    break;
                }
            }
            return result;
        }
    }

    /**
     * The stored values skip 2, so FRENCH is 3 and each later language sits one above its ordinal.
     */
    public enum Language {
        DISABLE(0),
        ENGLISH(1),
        FRENCH(3),
        ITALIAN(4),
        SPANISH(5),
        KOREAN(6),
        JAPANESE(7)
        ;

        private int value;
        Language(int value) {
            this.value = value;
        }

        public int GetValue() {
            return value;
        }

        /**
         * Public lookup on the stored value. 2 gives null, and 3 gives FRENCH.
         */
        public static Language GetLanguage(int value) {
            Language result = null;
            for (Language language : Language.values()) {
                if (language.GetValue() == value) {
                    result = language;
                    break;
                }
            }
            return result;
        }
    }


    public enum BrightnessLevel {
        LEVEL0,
        LEVEL1,
        LEVEL2,
        LEVEL3,
        LEVEL4,
        LEVEL5,
        LEVEL6,
        LEVEL7,
        LEVEL8,
        LEVEL9,
        LEVEL10,
        LEVEL11,
        LEVEL12,
        LEVEL13,
        LEVEL14,
        LEVEL15,

        ;

        /**
         * The ordinal equals the number in the name: 0 to 15 give LEVEL0 to LEVEL15, and anything
         * else gives null.
         */
        static BrightnessLevel GetBrightnessLevel(int level) {
            BrightnessLevel result = null;
            for (BrightnessLevel brightnessLevel : BrightnessLevel.values()) {
                if (brightnessLevel.ordinal() == level) {
                    result = brightnessLevel;
                    break;
                }
            }
            return result;
        }
    }

    public enum LEDState {
        GREEN_LED_OFF,
        GREEN_LED_ON,
        RED_LED_OFF,
        RED_LED_ON,
        BOTH_LED_OFF,
        BOTH_LED_ON
        ;
        /**
         * Ordinal lookup from 0 GREEN_LED_OFF to 5 BOTH_LED_ON. Even ordinals are the OFF states
         * and odd ordinals the ON states.
         */
        static LEDState GetLEDState(int state) {
            LEDState result = null;
            for (LEDState ledState : LEDState.values()) {
                if (ledState.ordinal() == state) {
                    result = ledState;
                    break;
                }
            }
            return result;
        }
    }

    public enum PartialDataAction {
        ERASE,
        SELECT
        ;
        /**
         * Ordinal lookup: 0 ERASE, 1 SELECT, otherwise null.
         */
        static PartialDataAction GetActionFlag(int flag) {
            PartialDataAction result = null;
            for (PartialDataAction action : PartialDataAction.values()) {
                if (action.ordinal() == flag) {
                    result = action;
                    break;
                }
            }
            return result;
        }
    }

    public enum MRZMode {
        MRZ_MODE_NONE,
        MRZ_MODE_OCR,
        MRZ_MODE_MRZ
    }

    public enum ReadingBeep {
        NONE,
        TONE,
        SOUND,
        ;
        /**
         * Ordinal lookup: 0 NONE, 1 TONE, 2 SOUND, otherwise null.
         */
        static ReadingBeep getReadingBeepByValue(int value) {
            ReadingBeep result = null;
            for (ReadingBeep readingBeep : ReadingBeep.values()) {
                if (value == readingBeep.ordinal()) {
                    result = readingBeep;
                }
            }
            return result;
        }
    }

    public enum HibernationTimeout {
        DISABLED(0),
        MINUTES_10(10),
        MINUTES_15(15),
        MINUTES_30(30),
        MINUTES_45(45),
        MINUTES_60(60)
        ;

        private int value;
        HibernationTimeout(int value) {
            this.value = value;
        }
        public int GetValue() {
            return value;
        }

        /**
         * Exact match on minutes, so 20 gives null.
         */
        static HibernationTimeout getHibernationTimeoutByValue(int value) {
            HibernationTimeout result = null;
            for (HibernationTimeout timeout : HibernationTimeout.values()) {
                if (value == timeout.GetValue()) {
                    result = timeout;
                }
            }
            return result;
        }
    }

    public enum ChargingThreshold {
        THRESHOLD_40(40),
        THRESHOLD_50(50),
        THRESHOLD_60(60),
        THRESHOLD_70(70),
        THRESHOLD_80(80),
        THRESHOLD_90(90)
        ;

        private int value;

        ChargingThreshold(int value) {
            this.value = value;
        }

        public int GetValue() {
            return value;
        }
        /**
         * Exact match on the percentage, in steps of ten from 40 to 90. 45 and 100 give null.
         */
        static ChargingThreshold getThreshold(int value) {
            ChargingThreshold result = null;
            for (ChargingThreshold threshold : ChargingThreshold.values()) {
                if (value == threshold.GetValue()) {
                    result = threshold;
                }
            }
            return result;
        }
    }

    public enum KDCConnectionMode {
        BLUETOOTH(1),
        OTG(2)
        ;

        private int value = 0;
        KDCConnectionMode(int value) {
            this.value = value;
        }
        /**
         * Lower-case and package-private, unlike the public GetValue in most other enums here.
         */
        int getValue() {
            return  value;
        }
        /**
         * Matches 1 BLUETOOTH or 2 OTG, otherwise null; 0 is not a mode.
         */
        static KDCConnectionMode getMode(int value) {
            KDCConnectionMode result = null;
            for (KDCConnectionMode mode : KDCConnectionMode.values()) {
                if (value == mode.getValue()) {
                    result = mode;
                }
            }
            return result;
        }
    }

    /**
     * Values are in seconds, as MINUTE_1 = 60 and MINUTES_10 = 600 show.
     */
    public enum SleepTimeout {
        DISABLED(0),
        SECOND_1(1),
        SECONDS_2(2),
        SECONDS_3(3),
        SECONDS_4(4),
        SECONDS_5(5),
        SECONDS_10(10),
        SECONDS_20(20),
        SECONDS_30(30),
        MINUTE_1(60),
        MINUTES_2(120),
        MINUTES_5(300),
        MINUTES_10(600);

        private int value = 0;

        SleepTimeout(int value) {
            this.value = value;
        }

        public int GetValue() {
            return this.value;
        }

        /**
         * Exact match on seconds, so 90 gives null rather than a nearby timeout.
         */
        static SleepTimeout GetSleepTimeout(int value) {
            SleepTimeout result = null;
            for (SleepTimeout sleepTimeout : SleepTimeout.values()) {
                if (sleepTimeout.GetValue() == value) {
                    result = sleepTimeout;
                }
            }
            return result;
        }
    }

    public enum MemoryConfiguration {
        MEMORY_0P5M_3P5M(0),
        MEMORY_1M_3M(1),
        MEMORY_2M_2M(2),
        MEMORY_3M_1M(3),
        MEMORY_4M_0M(4)
        ;

        private int _memoryConfiguration;

        MemoryConfiguration(int memoryConfiguration) {
            this._memoryConfiguration = memoryConfiguration;
        }

        public int GetValue() {
            return _memoryConfiguration;
        }

        /**
         * Matches the stored value, which equals the ordinal, from 0 to 4. Otherwise it returns
         * null.
         */
        static MemoryConfiguration GetMemoryConfiguration(int level) {
            MemoryConfiguration result = null;
            for (MemoryConfiguration mode : MemoryConfiguration.values()) {
                if (mode.GetValue() == level) {
                    result = mode;
                    break;
                }
            }
            return result;
        }
    }

    public enum AIMIDStatus {
        NONE(0),
        PREFIX(1),
        SUFFIX(2),
        ;

        private int _aimIdStatus;

        AIMIDStatus(int _aimIdStatus) {
            this._aimIdStatus = _aimIdStatus;
        }

        public int GetValue() {
            return _aimIdStatus;
        }

        /**
         * The loop variable shares the enum's name, so inside the loop AIMIDStatus refers to the
         * element being checked and GetValue is called on it.
         */
        static AIMIDStatus GetAIMIDStatus(int status) {
            AIMIDStatus result = null;
            for (AIMIDStatus AIMIDStatus : AIMIDStatus.values()) {
                if (AIMIDStatus.GetValue() == status) {
                    result = AIMIDStatus;
                    break;
                }
            }
            return result;
        }

        /**
         * Here AIMIDStatus is the type again, and the result counts all three statuses, NONE
         * included.
         */
        static int Count() {
            return AIMIDStatus.values().length;
        }
    }

    public enum ScrollType {
        VERTICAL(0),
        HORIZONTAL(1),
        ALL(2)
        ;
        private int type;

        ScrollType(int type) {
            this.type = type;
        }

        public int GetValue() {
            return type;
        }

        /**
         * Matches the stored type, 0 to 2, without breaking; the values are unique, so at most one
         * matches.
         */
        static ScrollType GetScrollType(int value) {
            ScrollType result = null;
               for (ScrollType type : ScrollType.values()) {
                   if (type.GetValue() == value) {
                       result = type;
                   }
               }
               return result;
        }

    }

    public enum DisplayFormat {
        TIME_BATTERY(0),
        TYPE_TIME(1),
        TYPE_BATTERY(2),
        MEMORY(3),
        GPS(4),
        BARCODE_ONLY(5),
        GRAPHIC(6)
        ;

        private int _format;

        DisplayFormat(int format) {
            this._format = format;
        }

        public int GetValue() {
            return _format;
        }

        /**
         * Matches the stored format, from 0 TIME_BATTERY to 6 GRAPHIC, otherwise null.
         */
        static DisplayFormat GetDisplayFormat(int value) {
            DisplayFormat result = null;
            for (DisplayFormat format : DisplayFormat.values()) {
               if (format.GetValue() == value) {
                   result = format;
               }
            }
            return result;
        }
    }


    /**
     * Categories of debug output, switched on one by one with KDCReader.EnableDebug.
     */
    public enum DebugCategory {
        KDC_READER,
        KDC_READER_LOCK,
        KDC_READER_READ,
        KDC_READER_WRITE,
        KDC_READER_SW,
        KDC_DEVICE,
        KDC_BLUETOOTH,
        KDC_LE_SMART,
        KDC_USB,
        KDC_USB_READ,
        KDC_USB_WRITE,
        KDC_SERVICE,
        KDC_EZVSP
    }

    /**
     * Font size of the reader's display, sent as its ordinal.
     */
    public enum FontSize {
        /**
         * The ordinals sent are SMALL = 0, MEDIUM = 1 and LARGE = 2.
         */
        SMALL,
        MEDIUM,
        LARGE
    }
}
