/*
 * Acts as a connection agent that drives the shared HSMDecoder camera decoder instead of a
 * physical reader. Text commands arrive through execCommand. Symbol masks, option masks and the
 * minimum length are turned into decoder enable calls and property writes, and are also saved in
 * KDCSWDecoderConfiguration so that initialize can replay them into the decoder. A scan started by
 * the D command comes back later through onHSMDecodeResult. There each result becomes a KDCData,
 * is checked against the full or partial match string, may be stored in KDCSWDecoderDB and may be
 * passed to the listener, depending on the data-process mode. initialize must run before results
 * arrive, because record formatting reads the device info and sync options it stores.
 */
package pelvatia.kdc.sdk;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.util.SparseIntArray;

import com.honeywell.barcode.ActiveCamera;
import com.honeywell.barcode.BarcodeBounds;
import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.barcode.HSMDecoder;
import com.honeywell.barcode.WindowMode;
import com.honeywell.camera2.Camera_2_Manager;
import com.honeywell.plugins.decode.DecodeResultListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pelvatia.kdc.sdk.KDCConstants.Symbology;

/**
 * Implements both the agent contract used by KDCConnection and the decoder's result callback. The
 * same instance is registered with HSMDecoder in setAgentListener, so command handling and decode
 * callbacks share the filter and mode fields below.
 */
class KDCConnectionSWDecodeAgent implements KDCConnectionAgent, DecodeResultListener {

    /**
     * Context and listener are held weakly, so the agent does not keep them alive. Methods re-read
     * the reference each time they need it, and several skip their work when the context has been
     * collected.
     */
    private WeakReference<Context> wrContext;
    private WeakReference<KDCConnectionAgentListener> wrListener;
    private KDCConnection connection;
    private KDCDeviceInfo deviceInfo;
    private KDCSyncOptions syncOptions;
    /**
     * Created only when the constructor receives a non-null context. While it is null, results are
     * never stored and the cursor-based createKDCData returns an empty record.
     */
    private KDCSWDecoderDB decodeDB;
    /**
     * Persistent store for the symbol masks, option masks, minimum length and data-process mode;
     * execCommand writes to it and initialize reads it back.
     */
    private KDCSWDecoderConfiguration decoderConfiguration;

    /**
     * At most one of fullFilter and partialFilter is non-empty, because each setter command clears
     * the other. An empty string means that filter is off. The partial filter also needs
     * partialFilterOffset to be something other than -1 before isDecodeResultMatched uses it.
     */
    private String fullFilter = STR_EMPTY;
    private String partialFilter = STR_EMPTY;
    private int partialFilterOffset = -1;
    /**
     * When true, results that fail the filter are still delivered, with isBarcodeMatching
     * recording the outcome, instead of being dropped.
     */
    private boolean isSendAllEnabled = false;
    /**
     * Held as a DataProcess ordinal so it can be compared with the integer read back from the
     * configuration; initialize overwrites this default.
     */
    private int dataProcessMode = KDCConstants.DataProcess.WEDGE_ONLY.ordinal();

    /**
     * Lookup tables from the decoder's result identifiers to KDC symbologies. The static blocks
     * below fill them, and getKDCSymbologyFromId reads them in a fixed priority order.
     */
    private static Map<Long, Symbology> symbolMappingTable = new HashMap<Long, Symbology>();
    private static Map<Long, Symbology> symbolExMappingTable;
    private  static  Map<Character, Symbology> codeMappingTable;

    /**
     * Decoder property keys passed to HSMDecoder.getDecoderProperty and setDecoderProperty; the
     * values are the decoder's own keys and mean something only to it.
     */
    private static class Property {

        private static final int DEC_AZTEC_ENABLED                      = 0x1a027001;
        private static final int DEC_AZTEC_MIN_LENGTH                   = 0x1a027002;
        private static final int DEC_AZTEC_MAX_LENGTH                   = 0x1a027003;
        private static final int DEC_AZTEC_APPEND_ENABLED               = 0x1a027004;
        private static final int DEC_AZTEC_APPEND_STRIP_INFO            = 0x1a027005;

        private static final int DEC_CODABAR_MIN_LENGTH                 = 0x1a01f002;
        private static final int DEC_CODABAR_MAX_LENGTH                 = 0x1a01f003;
        private static final int DEC_CODABAR_CHECK_DIGIT_MODE           = 0x1a01f005;
        private static final int DEC_CODABAR_START_STOP_TRANSMIT        = 0x1a01f004;
        private static final int DEC_CODABAR_CONCAT_ENABLED             = 0x1a01f007;
        private static final int DEC_CODABAR_VESTA                      = 0xfd000007;

        private static final int DEC_CODABLOCK_F_MIN_LENGTH             = 0x1a023002;
        private static final int DEC_CODABLOCK_F_MAX_LENGTH             = 0x1a023003;
        private static final int DEC_CODABLOCK_A_MIN_LENGTH             = 0x1a030002;
        private static final int DEC_CODABLOCK_A_MAX_LENGTH             = 0x1a030003;

        private static final int DEC_CODE128_MIN_LENGTH                 = 0x1a014002;
        private static final int DEC_CODE128_MAX_LENGTH                 = 0x1a014003;
        private static final int DEC_CODE128_APPEND_ENABLED             = 0x1a014004;
        private static final int DEC_CODE128_ISBT_ENABLED               = 0x1a014005;
        private static final int DEC_CODE128_FNC1_SUBSTITUTE            = 0x1a014006;
        private static final int DEC_CODE128_FNC_TRANSMIT               = 0x1a014007;
        private static final int DEC_CODE128_PARTIAL                    = 0x40010207;

        private static final int DEC_CODE39_MIN_LENGTH                  = 0x1a016002;
        private static final int DEC_CODE39_MAX_LENGTH                  = 0x1a016003;
        private static final int DEC_CODE39_CHECK_DIGIT_MODE            = 0x1a016004;
        private static final int DEC_CODE39_START_STOP_TRANSMIT         = 0x1a016007;
        private static final int DEC_CODE39_APPEND_ENABLED              = 0x1a016005;
        private static final int DEC_CODE39_FULL_ASCII_ENALED           = 0x1a016006;
        private static final int DEC_CODE39_BASE32_ENABLED              = 0x1a016008;
        private static final int DEC_CODE39_PARTIAL                     = 0x40010309;

        private static final int DEC_CODE11_MIN_LENGTH                  = 0x1a01e002;
        private static final int DEC_CODE11_MAX_LENGTH                  = 0x1a01e003;
        private static final int DEC_CODE11_CHECK_DIGIT_MODE            = 0x40011802;

        private static final int DEC_CODE93_MIN_LENGTH                  = 0x1a01d002;
        private static final int DEC_CODE93_MAX_LENGTH                  = 0x1a01d003;
        private static final int DEC_CODE93_APPEND_ENABLED              = 0x1a01d004;
        private static final int DEC_CODE93_HIGH_DENSITY                = 0x40011104;

        private static final int DEC_COMPOSITE_ENABLED                  = 0x1a026001;

        private static final int DEC_DATAMATRIX_MIN_LENGTH              = 0x1a029002;
        private static final int DEC_DATAMATRIX_MAX_LENGTH              = 0x1a029003;
        private static final int DEC_DATAMATRIX_LOW_CONTRAST            = 0x40010414;

        private static final int DEC_EAN8_CHECK_DIGIT_TRANSMIT         = 0x1a012002;
        private static final int DEC_EAN8_2CHAR_ADDENDA_ENABLED         = 0x1a012003;
        private static final int DEC_EAN8_5CHAR_ADDENDA_ENABLED         = 0x1a012004;
        private static final int DEC_EAN8_ADDENDA_REQUIRED              = 0x1a012005;
        private static final int DEC_EAN8_ADDENDA_SEPARATOR             = 0x1a012006;

        private static final int DEC_EAN13_2CHAR_ADDENDA_ENABLED        = 0x1a013003;
        private static final int DEC_EAN13_5CHAR_ADDENDA_ENABLED        = 0x1a013004;
        private static final int DEC_EAN13_ADDENDA_REQUIRED             = 0x1a013005;
        private static final int DEC_EAN13_ADDENDA_SEPARATOR            = 0x1a013006;
        private static final int DEC_EAN13_ISBN_ENABLED                 = 0x1a013007;

        private static final int DEC_GRIDMATRIX_MIN_LENGTH              = 0x1a160002;
        private static final int DEC_GRIDMATRIX_MAX_LENGTH              = 0x1a160003;
        private static final int DEC_DOTCODE_MIN_LENGTH                 = 0x1a161002;

        private static final int DEC_HK25_ENABLED                       = 0x1a02c001;
        private static final int DEC_HK25_MIN_LENGTH                    = 0x1a02c002;
        private static final int DEC_HK25_MAX_LENGTH                    = 0x1a02c003;

        private static final int DEC_I25_MIN_LENGTH                     = 0x1a019002;
        private static final int DEC_I25_MAX_LENGTH                     = 0x1a019003;
        private static final int DEC_I25_HIGH_DENSITY                   = 0x40010507;

        private static final int DEC_IATA25_MIN_LENGTH                  = 0x1a01b002;
        private static final int DEC_IATA25_MAX_LENGTH                  = 0x1a01b003;

        private static final int DEC_KOREA_POST_ENABLED                 = 0x1a100001;
        private static final int DEC_KOREA_POST_MIN_LENGTH              = 0x1a100002;
        private static final int DEC_KOREA_POST_MAX_LENGTH              = 0x1a100003;
        private static final int DEC_KOREA_POST_CHECK_DIGIT_TRANSMIT    = 0x1a100004;

        private static final int DEC_LINEAR_DAMAGE_IMPROVEMENTS         = 0x40005025;

        private static final int DEC_M25_MIN_LENGTH                     = 0x1a01c002;
        private static final int DEC_M25_MAX_LENGTH                     = 0x1a01c003;

        private static final int DEC_MAXICODE_MIN_LENGTH                = 0x1a028002;
        private static final int DEC_MAXICODE_MAX_LENGTH                = 0x1a028003;
        private static final int DEC_MAXICODE_MESSAGE_FORMAT            = 0x40010603;

        private static final int DEC_MICROPDF_MIN_LENGTH                = 0x1a025002;
        private static final int DEC_MICROPDF_MAX_LENGTH                = 0x1a025003;

        private static final int DEC_NEC25_MIN_LENGTH                   = 0x1a02f002;
        private static final int DEC_NEC25_MAX_LENGTH                   = 0x1a02f003;

        private static final int DEC_PDF417_MIN_LENGTH                  = 0x1a024002;
        private static final int DEC_PDF417_MAX_LENGTH                  = 0x1a024003;

        private static final int DEC_QR_MIN_LENGTH                      = 0x1a02a002;
        private static final int DEC_QR_MAX_LENGTH                      = 0x1a02a003;
        private static final int DEC_QR_WITHOUT_QZ                      = 0x40010905;
        private static final int DEC_QR_USE_ALT_MICROQR_ID              = 0x1B02A003;

        private static final int DEC_GS1_128_MIN_LENGTH                 = 0x1A015002;
        private static final int DEC_GS1_128_MAX_LENGTH                 = 0x1A015003;

        private static final int DEC_RSS_EXPANDED_MIN_LENGTH            = 0x1A022004;
        private static final int DEC_RSS_EXPANDED_MAX_LENGTH            = 0x1A022005;

        private static final int DEC_S25_MIN_LENGTH                     = 0x1A01A002;
        private static final int DEC_S25_MAX_LENGTH                     = 0x1A01A003;

        private static final int DEC_TELEPEN_MIN_LENGTH                 = 0x1A020002;
        private static final int DEC_TELEPEN_MAX_LENGTH                 = 0x1A020003;

        private static final int DEC_TLC39_ENABLED                      = 0x1A017001;

        private static final int DEC_UPCA_CHECK_DIGIT_TRANSMIT          = 0x1a010002;
        private static final int DEC_UPCA_NUMBER_SYSTEM_TRANSMIT        = 0x1a010003;
        private static final int DEC_UPCA_2CHAR_ADDENDA_ENABLED         = 0x1a010004;
        private static final int DEC_UPCA_5CHAR_ADDENDA_ENABLED         = 0x1a010005;
        private static final int DEC_UPCA_ADDENDA_REQUIRED              = 0x1a010006;
        private static final int DEC_UPCA_ADDENDA_SEPARATOR             = 0x1a010007;
        private static final int DEC_UPCA_TRANSLATE_TO_EAN13            = 0x1a010001;

        private static final int DEC_UPCE0_ENABLED                      = 0x1a011001;
        private static final int DEC_UPCE1_ENABLED                      = 0x1a011002;
        private static final int DEC_UPCE_EXPAND                        = 0x1a011003;
        private static final int DEC_UPCE_CHECK_DIGIT_TRANSMIT          = 0x1a011004;
        private static final int DEC_UPCE_NUMBER_SYSTEM_TRANSMIT        = 0x1a011005;
        private static final int DEC_UPCE_2CHAR_ADDENDA_ENABLED         = 0x1a011006;
        private static final int DEC_UPCE_5CHAR_ADDENDA_ENABLED         = 0x1a011007;
        private static final int DEC_UPCE_ADDENDA_REQUIRED              = 0x1a011008;
        private static final int DEC_UPCE_ADDENDA_SEPARATOR             = 0x1a011009;

        private static final int DEC_COUPON_CODE_MODE                   = 0x1A006001;

        private static final int DEC_OCR_MODE                           = 0x1A02D001;

        private static final int DEC_HANXIN_MIN_LENGTH                  = 0x1A02B002;
        private static final int DEC_HANXIN_MAX_LENGTH                  = 0x1A02B003;

        private static final int DEC_MSI_ENABLED                        = 0x1A021001;
        private static final int DEC_MSI_MIN_LENGTH                     = 0x1A021002;
        private static final int DEC_MSI_MAX_LENGTH                     = 0x1A021003;

        private static final int DEC_POSTAL_ENABLED                     = 0x1A110001;

        private static final int DEC_POSTNET_CHECK_DIGIT_TRANSMIT       = 0x1A120001;
        private static final int DEC_PLANETCODE_CHECK_DIGIT_TRANSMIT   = 0x1A130001;

        private static final int DEC_OCR_PASSPORT_IGNORE_CHECKSUM       = 0x1B02D006;
    }

    /**
     * The first two are the values written to on/off decoder properties. DEC_RESULT_SUCCESS is the
     * return value of an accepted setDecoderProperty call, which setMinimumBarcodeLength checks.
     */
    private final int DEC_CONST_ENABLED                                 = 1;
    private final int DEC_CONST_DISABLED                                = 0;
    private final int DEC_RESULT_SUCCESS                                = 1;
    private final static String STR_EMPTY                               = "";



    //2D Symbol name bit mask
    private static final int OCR_FIELD                                  = 0x07000000;

    /**
     * The context and the decoded-barcode store are set up here; decoder settings reach the
     * shared HSMDecoder later, through initialize.
     */
    KDCConnectionSWDecodeAgent(Context context) {

        // Only a weak reference is kept, so the caller still owns the context's lifetime;
        // setContext can replace it later.
        wrContext = new WeakReference<Context>(context);
        decoderConfiguration = new KDCSWDecoderConfiguration();
        // The database opened here stays open until dispose closes it; with a null context no
        // store exists at all.
        if (context != null) decodeDB = new KDCSWDecoderDB(context);

        if(decodeDB != null) {
            decodeDB.open();
        }

    }

    @Override
    public KDCCommandResult execCommand(KDCCommand command) {
        Context context = wrContext.get();
        KDCCommandResult result = new KDCCommandResult(command);

        // Each case fills a fresh result. An unknown command string matches no case and returns
        // the result untouched, and this method never sets its status to true.
        switch (command.getCommandString()) {
            case "W":
                result.setStatus(true);
                break;
            case "M":
                // M and V answer from saved configuration strings, converted to bytes, not from
                // the decoder.
                result.setRawResult(decoderConfiguration.getString(context, KDCSWDecoderConfiguration.Key.SERIAL_NUMBER).getBytes());
                result.setStatus(true);
                break;
            case "V":
                result.setRawResult(decoderConfiguration.getString(context, KDCSWDecoderConfiguration.Key.FIRMWARE_VERSION).getBytes());
                result.setStatus(true);
                break;
            // The parameter is a serialized KDCSWDecoderSetting. A ClassCastException is caught
            // here, whether it comes from deserialization or from a wrongly typed value inside
            // setSoftwareDecoderSetting, and in that case the status is not set to true.
            case "SWdS": // set decoder setting
                try {
                    KDCSWDecoderSetting decoderSetting = KDCUtils.deserialize(command.getByteParam(), KDCSWDecoderSetting.class);
                    setSoftwareDecoderSetting(context, decoderSetting);
                    result.setStatus(true);
                } catch (ClassCastException e) {
                    e.printStackTrace();
                }
                break;
            // Returns a serialized snapshot read back from the live decoder;
            // getSoftwareDecoderSetting decides which keys are filled.
            case "SWdG": // get decoder setting
                result.setRawResult(KDCUtils.serialize(getSoftwareDecoderSetting(context)));
                result.setStatus(true);
                break;
            // Returns the saved symbol masks packed into eight bytes, first mask then second.
            case "s":
                byte symbols[] = get2DBarcodeSymbol(context);
                result.setRawResult(symbols);
                result.setStatus(true);
                break;
            // The parameter is '#'-separated hex masks; for example "12#34" gives 0x12 as the
            // first mask and 0x34 as the second. With fewer than two values nothing is applied,
            // yet success is still reported. Values after the second are ignored.
            case "S":
                String param = command.getParam();
                String paramCodes[] = param.split("#");

                ArrayList<Integer> symbols2DBarcode = new ArrayList<Integer>();
                for( String p : paramCodes ) {
                    symbols2DBarcode.add(Integer.valueOf(p, 16));
                }

                if (symbols2DBarcode.size() >= 2) {
                    set2DBarcodeSymbol(context, symbols2DBarcode.get(0), symbols2DBarcode.get(1));
                    // Saved only after being applied, so initialize replays the same masks on the
                    // next start.
                    decoderConfiguration.putInt(context, KDCSWDecoderConfiguration.Key.ONE_SYMBOL, symbols2DBarcode.get(0));
                    decoderConfiguration.putInt(context, KDCSWDecoderConfiguration.Key.TWO_SYMBOL, symbols2DBarcode.get(1));
                }
                result.setStatus(true);
                break;
            // A stored length below zero is reported as failure; any other length is returned as
            // four bytes.
            case "l":
                int length = getMinimumBarcodeLength(context);
                if (length > -1) {
                    result.setRawResult(KDCConverter.To4ByteArray(length));
                    result.setStatus(true);
                } else {
                    result.setStatus(false);
                }
                break;
            case "L":
                // The length is sent in hex, so "0A" means ten. It is saved only when
                // setMinimumBarcodeLength accepts it, which fails for a negative length or a
                // collected context.
                int minimumLength = Integer.valueOf(command.getParam(), 16);
                boolean bRet = setMinimumBarcodeLength(context, minimumLength);
                if (bRet) {
                    decoderConfiguration.putInt(context, KDCSWDecoderConfiguration.Key.MINIMUM_LENGTH, minimumLength);
                }
                result.setStatus(bRet);
                break;
            case "o":
                byte options[] = get2DBarcodeOptions(context);
                result.setRawResult(options);
                result.setStatus(true);
                break;
            // Same '#'-separated hex format and two-value rule as the S command, applied to the
            // option masks instead of the symbol masks.
            case "O":
                String param2Option = command.getParam();
                String paramCodes2Option[] = param2Option.split("#");

                ArrayList<Integer> symbols2Option = new ArrayList<Integer>();
                for( String p : paramCodes2Option ) {
                    symbols2Option.add(Integer.valueOf(p, 16));
                }

                if (symbols2Option.size() >= 2) {
                    set2DBarcodeOptions(context, symbols2Option.get(0), symbols2Option.get(1));
                    decoderConfiguration.putInt(context, KDCSWDecoderConfiguration.Key.ONE_OPTIONS, symbols2Option.get(0));
                    decoderConfiguration.putInt(context, KDCSWDecoderConfiguration.Key.TWO_OPTIONS, symbols2Option.get(1));
                }
                result.setStatus(true);
                break;
            // Sets an exact-match filter and clears the partial filter, so only one filter is
            // active at a time.
            case "SWdfmS":
                String fullMatchingString = command.getParam();

                partialFilter = STR_EMPTY;
                partialFilterOffset = -1;

                this.fullFilter = fullMatchingString;
                result.setStatus(true);
                break;
            case "SWdpmS":
                String partialMatchingStringAndOffset = command.getParam();
                // The last '#' splits the text from the offset, so the text itself may contain
                // '#': "A#B#3" gives the filter "A#B" at offset 3. The offset is hex, so "ABC#10"
                // means offset 16. An offset that does not parse stores -1, which leaves the
                // partial filter inactive.
                int lastDelimiter = partialMatchingStringAndOffset.lastIndexOf("#");
                String partialString = partialMatchingStringAndOffset.substring(0, lastDelimiter);
                String strOffset = partialMatchingStringAndOffset.substring(lastDelimiter + 1);

                fullFilter  = STR_EMPTY;
                partialFilter = partialString;
                try {
                    partialFilterOffset = Integer.parseInt(strOffset, 16);
                } catch(NumberFormatException e) {
                    partialFilterOffset = -1;
                }
                result.setStatus(true);
                break;
            // Only the decimal value 1 turns send-all on; any other number, or text that does not
            // parse, turns it off.
            case "SWdsaS":
                String strFlag = command.getParam();
                try {
                    int flag = Integer.parseInt(strFlag);
                    this.isSendAllEnabled = flag == 1;
                } catch(NumberFormatException e) {
                    this.isSendAllEnabled = false;
                }

                result.setStatus(true);
                break;
        }
        return result;
    }

    @Override
    public void execCommandNoWait(KDCCommand command) {
        Context context = wrContext.get();
        switch (command.getCommandString()) {
            // Starts a scan and returns at once. Decoded barcodes arrive later through
            // onHSMDecodeResult on this instance, once setAgentListener has registered it with the
            // decoder.
            case "D":
                HSMDecoder decoder = HSMDecoder.getInstance(context);
                decoder.scanBarcode();
                break;
        }
    }

    /**
     * The agent has no byte stream or POS channel, so this and the following command, data, signal
     * and buffer hooks return empty results or do nothing.
     */
    @Override
    public KDCCommandResult execCommandWoTerminator(KDCCommand command) {
        return new KDCCommandResult(command);
    }

    @Override
    public KPOSCommandResult execCommand(KPOSCommand command) {

        return new KPOSCommandResult(command);
    }

    @Override
    public KPOSCommandResult execDownloadCommand(KPOSCommand command) {
        return new KPOSCommandResult(command);
    }

    @Override
    public void handleReceivedKDCData(byte[] receivedBytes, int receivedBytesCount) {

    }

    @Override
    public void handleReceivedPOSData(byte[] receivedBytes, int receivedBytesCount) {

    }

    @Override
    public void setContext(Context context)
    {
        // Replaces only the reference. The decoder registration made in setAgentListener and the
        // database opened in the constructor stay as they are.
        wrContext = new WeakReference<Context>(context);
    }

    @Override
    public void setAgentListener(KDCConnectionAgentListener listener) {
        // Registers this object, not the listener, with the shared decoder, and passing null
        // unregisters it. If the context has been collected, the weak reference is still replaced
        // but the decoder registration is left as it was.
        wrListener = new WeakReference<KDCConnectionAgentListener>(listener);
        Context context = wrContext.get();
        if(context != null) {
            HSMDecoder decoder = HSMDecoder.getInstance(context);
            if(listener != null) {
                decoder.addResultListener(this);
            } else {
                decoder.removeResultListener(this);
            }
        }
    }


    @Override
    public void setConnection(KDCConnection connection) {
        this.connection = connection;
    }

    @Override
    public void initialize(KDCDeviceInfo info,KDCSyncOptions options) {
        // Replays every saved mask, option and minimum length into the decoder and restores the
        // data-process mode. makeRecord needs the device info and sync options stored here, so
        // this must run before any decode result is processed.
        this.deviceInfo = info;
        this.syncOptions = options;
        Context context = wrContext.get();
        if (context != null)
        {
            int symbol1 = decoderConfiguration.getInt(context, KDCSWDecoderConfiguration.Key.ONE_SYMBOL);
            int symbol2 = decoderConfiguration.getInt(context, KDCSWDecoderConfiguration.Key.TWO_SYMBOL);
            set2DBarcodeSymbol(context, symbol1, symbol2);
            int length = decoderConfiguration.getInt(context, KDCSWDecoderConfiguration.Key.MINIMUM_LENGTH);
            setMinimumBarcodeLength(context, length);
            int option1 =  decoderConfiguration.getInt(context, KDCSWDecoderConfiguration.Key.ONE_OPTIONS);
            int option2 =  decoderConfiguration.getInt(context, KDCSWDecoderConfiguration.Key.TWO_OPTIONS);
            set2DBarcodeOptions(context, option1, option2);

            // Kept in a field because onHSMDecodeResult checks it for every result.
            dataProcessMode = decoderConfiguration.getInt(context, KDCSWDecoderConfiguration.Key.DATA_PROCESS);
        }
    }

    @Override
    public void dispose() {
        // Unregistering first also points the listener reference at null. A callback that arrives
        // late then finds no listener, so it neither stores nor delivers anything once the
        // database is closed.
        setAgentListener(null);
        if(decodeDB != null) {
            decodeDB.close();
        }
        this.connection = null;
    }

    @Override
    public void sendSignal() {

    }

    @Override
    public boolean isBusy() {
        return false;
    }

    @Override
    public void clearBuffer() {

    }

    /**
     * Decides whether a decoded string passes the active filter. A full filter needs exact
     * equality. A partial filter needs the text at the given offset: with filter "ABC" and offset
     * 2, "XXABC9" matches and "ABC999" does not. With no active filter, or when the decoder gives
     * no string, the result counts as matching.
     */
    private boolean isDecodeResultMatched(HSMDecodeResult decodeResult) {
        String decodeResultString = decodeResult.getBarcodeData();

        if ((decodeResultString != null)) {
            if (!this.fullFilter.equals(STR_EMPTY)) {
                return decodeResultString.equals(this.fullFilter);
            } else if (!this.partialFilter.equals(STR_EMPTY) && this.partialFilterOffset != -1) {
                // startsWith returns false for a negative offset, and for an offset too close to
                // the end to fit the filter text, so such results never match.
                return decodeResultString.startsWith(this.partialFilter, this.partialFilterOffset );
            }
        }
        return true;
    }

    /**
     * Called by the decoder with one or more results. Filtering, storage and delivery happen for
     * each result in turn, in the array's order.
     */
    public void onHSMDecodeResult(HSMDecodeResult[] decodeResults) {

        // wrListener is already set when this runs, because setAgentListener assigns it before it
        // registers this object with the decoder.
        KDCConnectionAgentListener listener = wrListener.get();
        if(listener != null) {
            for (HSMDecodeResult decodeResult : decodeResults) {
                // The record is built before filtering, so makeRecord runs even for results that
                // are later dropped.
                KDCData kdcData = createKDCData(decodeResult);
                boolean isMatching = isDecodeResultMatched(decodeResult);

                // With send-all on, every result is kept and marked with its match outcome.
                // Otherwise a non-matching result is skipped before it can be stored or delivered.
                if(this.isSendAllEnabled) {
                    kdcData.isBarcodeMatching = isMatching;
                } else if(!isMatching) {
                    continue;
                }

                BarcodeBounds bounds = decodeResult.getBarcodeBounds();
                if(bounds != null) {
                    kdcData.bounds = new KDCDataBounds(bounds.getTopLeft(), bounds.getTopRight(), bounds.getBottomLeft(), bounds.getBottomRight(), bounds.getOriginalImageWidth(), bounds.getOriginalImageHeight());
                }

                // Storage is skipped for WEDGE_ONLY, for STORE_IF_NOT_SENT, and when no database
                // exists; delivery below is skipped only for STORE_ONLY. So STORE_ONLY stores
                // without sending, WEDGE_ONLY and STORE_IF_NOT_SENT send without storing, and any
                // other mode does both.
                if(this.dataProcessMode != KDCConstants.DataProcess.WEDGE_ONLY.ordinal() &&
                        this.dataProcessMode != KDCConstants.DataProcess.STORE_IF_NOT_SENT.ordinal() && decodeDB != null) {
                    // Rows keep the symbology as its enum ordinal and the timestamp in
                    // KDCConverter's date-byte form; createKDCData(int) turns both back into their
                    // original types.
                    decodeDB.insertRow(kdcData._barcodeSymbology.ordinal(), kdcData._data, KDCConverter.ToDateBytes(kdcData._timestamp));
                }

                if(this.dataProcessMode != KDCConstants.DataProcess.STORE_ONLY.ordinal()) {
                    listener.onSWDecoderDataReceived(kdcData);
                }
            }
        }
    }

    /**
     * Define symbology by mask and appropriate symbology
     */
    static {
        symbolMappingTable.put(16L, Symbology.CODE128);
        symbolMappingTable.put(17L, Symbology.CODABLOCK_F);
        symbolMappingTable.put(32L, Symbology.CODE39);
        symbolMappingTable.put(64L, Symbology.CODABAR);
        symbolMappingTable.put(268435456L, Symbology.CODE11);

        symbolMappingTable.put(8L, Symbology.AUSTRALIAN_POST);
        symbolMappingTable.put(128L, Symbology.PLANET_CODE);
        symbolMappingTable.put(256L, Symbology.DATA_MATRIX);
        symbolMappingTable.put(512L , Symbology.I2OF5);
        symbolMappingTable.put(2048L, Symbology.MAXICODE);
        symbolMappingTable.put(4096L, Symbology.PDF417);
        symbolMappingTable.put(8192L, Symbology.POSTNET);
        symbolMappingTable.put(16384L, Symbology.QR_CODE);
        symbolMappingTable.put(32768L, Symbology.GS1_OMNI);
        // Several GS1 identifiers map to the same symbology, so this table cannot be reversed
        // uniquely.
        symbolMappingTable.put(32769L, Symbology.GS1_EXPANDED);
        symbolMappingTable.put(32770L, Symbology.GS1_EXPANDED);
        symbolMappingTable.put(32772L, Symbology.GS1_LIMITED);
        symbolMappingTable.put(32776L, Symbology.GS1_OMNI);
        symbolMappingTable.put(32784L, Symbology.GS1_OMNI);
        symbolMappingTable.put(131072L, Symbology.JAPANESE_POST);
        symbolMappingTable.put(262144L, Symbology.CODE93);
        symbolMappingTable.put(524288L, Symbology.AZTEC_CODE);
        symbolMappingTable.put(2097153L, Symbology.KIX_POST);
        symbolMappingTable.put(4194304L, Symbology.S2OF5IND);
    }

    static {
        // Consulted only when the primary identifier is missing from symbolMappingTable.
        symbolExMappingTable = new HashMap<Long, Symbology>();
        // symbology_id_ex
        symbolExMappingTable.put(2L, Symbology.TELEPEN);
        symbolExMappingTable.put(8L, Symbology.TRIOPTIC);
        symbolExMappingTable.put(16384L, Symbology.KOREA_POST);
        symbolExMappingTable.put(32768L, Symbology.HANXIN);
        symbolExMappingTable.put(65536L, Symbology.CANADIAN_POST);
    }

    static {
        // Last resort, keyed by the decoder's one-character code id and used when neither numeric
        // identifier is known.
        codeMappingTable = new HashMap<Character, Symbology>();
        // code_id
        codeMappingTable.put('D', Symbology.EAN8);
        codeMappingTable.put('E', Symbology.UPCE);
        codeMappingTable.put('a', Symbology.CODABAR);
        codeMappingTable.put('b', Symbology.CODE39);
        codeMappingTable.put('c', Symbology.UPCA);
        codeMappingTable.put('d', Symbology.EAN13);
        codeMappingTable.put('h', Symbology.CODE11);
        codeMappingTable.put('i', Symbology.CODE93);
        codeMappingTable.put('j', Symbology.CODE128);
        codeMappingTable.put('s', Symbology.QR_CODE);
        codeMappingTable.put('g', Symbology.MSI);
        codeMappingTable.put('n', Symbology.PLESSEY_CODE);
        codeMappingTable.put('=', Symbology.TRIOPTIC);
        codeMappingTable.put('?', Symbology.KOREA_POST);
        codeMappingTable.put('B', Symbology.BRITISH_POST);
        codeMappingTable.put('H', Symbology.HANXIN);
        codeMappingTable.put('O', Symbology.OCR);
        codeMappingTable.put('R', Symbology.MICROPDF417);
        codeMappingTable.put('T', Symbology.TLC39);
        codeMappingTable.put('m', Symbology.MATRIX2OF5);
        codeMappingTable.put('o', Symbology.CODE16K);
        codeMappingTable.put('f', Symbology.S2OF5IND);
        codeMappingTable.put('y', Symbology.GS1_OMNI);
        codeMappingTable.put('z', Symbology.AZTEC_CODE);
    }

    /**
     * Priority is primary id, then extended id, then code id, then UNDEFINED. For example, id 32
     * gives CODE39 whatever the other two hold. An unknown id with extended id 2 gives TELEPEN.
     * Unknown numeric ids with code id 'j' give CODE128.
     */
    private KDCConstants.Symbology getKDCSymbologyFromId(long id, long idEx, char cid)  {

        Symbology retSymbol = symbolMappingTable.get(id);
        if(retSymbol == null)
        {
            // select symbology from symbol_ex
            retSymbol = symbolExMappingTable.get(idEx);
        }
        if(retSymbol == null)
        {
            // select symbology from cid
            retSymbol = codeMappingTable.get(cid);
        }
        if(retSymbol == null)
        {
            retSymbol = Symbology.UNDEFINED;
        }
        return retSymbol;
    }

    /**
     * Builds a KDCData from a live result. Any exception while copying data or formatting the
     * record leaves the object typed UNKNOWN instead of escaping into the callback loop. That
     * includes a null syncOptions or deviceInfo before initialize has run.
     */
    private KDCData createKDCData(HSMDecodeResult decodeResult) {
        KDCData kdcData = new KDCData();

        kdcData._dataType = KDCConstants.DataType.BARCODE;
        kdcData._barcodeSymbology = getKDCSymbologyFromId(decodeResult.getSymbologyId(), decodeResult.getSymbologyIdEx(), decodeResult.getCodeId());
        try {
            kdcData._dataLength = decodeResult.getBarcodeDataLength();
            kdcData._rawData = decodeResult.getBarcodeDataBytes();
            kdcData._data = decodeResult.getBarcodeData();
            // The current time goes through the same date-byte conversion used for stored rows, so
            // live and replayed records carry the timestamp in the same form.
            kdcData._timestamp = KDCConverter.FourBytesToDateTime(KDCConverter.ToDateBytes(new Date(System.currentTimeMillis())));
            makeRecord(kdcData);
        } catch(Exception e) {
            e.printStackTrace();
            kdcData._dataType = KDCConstants.DataType.UNKNOWN;
        }
        return kdcData;
    }

    /**
     * Rebuilds a KDCData from the stored row at the given zero-based cursor position. With no
     * database or no such row, the returned object holds only KDCData's defaults.
     */
    private KDCData createKDCData(int index) {
        KDCData kdcData = new KDCData();
        Cursor cursor = null;

        if(decodeDB != null) {
            cursor = decodeDB.selectRows();
        }

        if(cursor != null && cursor.moveToPosition(index)) {
            int dbSymbology = cursor.getInt(cursor.getColumnIndex(KDCSWDecoderDB.DatabaseHelper.SYMBOLOGY));
            String decodeResult = cursor.getString(cursor.getColumnIndex(KDCSWDecoderDB.DatabaseHelper.BARCODE));
            byte[] timestamp = cursor.getBlob(cursor.getColumnIndex(KDCSWDecoderDB.DatabaseHelper.TIME));
            // All three columns are read before the cursor is closed.
            cursor.close();

            kdcData._dataType = KDCConstants.DataType.BARCODE;

            // The stored ordinal is compared with each enum constant's ordinal; a value that
            // matches none leaves the symbology at KDCData's default.
            for(Symbology item : Symbology.values()) {
                if(item.ordinal() == dbSymbology) {
                    kdcData._barcodeSymbology = item;
                }
            }

            try {
                // The stored string is re-encoded with the platform default charset, so the length
                // and raw bytes describe that encoding, not the decoder's original bytes.
                kdcData._dataLength = decodeResult.getBytes().length;
                kdcData._rawData = decodeResult.getBytes();
                kdcData._data = decodeResult;
                kdcData._timestamp = KDCConverter.FourBytesToDateTime(timestamp);
                makeRecord(kdcData);
            } catch(Exception e) {
                e.printStackTrace();
                kdcData._dataType = KDCConstants.DataType.UNKNOWN;
            }
        }

        return kdcData;
    }

    /**
     * Builds the output line: optional serial number, optional symbology name, the data, optional
     * timestamp, then the record delimiter. Field delimiters appear only after or before parts
     * that are present. With only the type attached and a data delimiter of ",", the line is the
     * symbology name, a comma, the data, then the record delimiter.
     */
    private void makeRecord(KDCData kdcData) {
        StringBuilder sb = new StringBuilder();
        String fieldDelimiter = KDCReader.GetDataDelimiter(syncOptions.dataDelimiter);

        if (syncOptions.attachSerialNumber) {
            sb.append(deviceInfo.GetSerialNumber());
            sb.append(fieldDelimiter);
        }

        if (syncOptions.attachType) {
            sb.append(kdcData._barcodeSymbology);
            sb.append(fieldDelimiter);
        }

        sb.append(kdcData.GetData());

        // The timestamp part is left out when there is no timestamp, which also keeps a trailing
        // field delimiter off the line.
        if (syncOptions.attachTimestamp && kdcData._timestamp != null) {
            sb.append(fieldDelimiter);
            sb.append(kdcData._timestamp);
        }

        sb.append(KDCReader.GetRecordDelimiter(syncOptions.recordDelimiter));
        kdcData._record = sb.toString();
    }

    /**
     * Applies each entry of the setting map straight to the decoder; unknown keys reach default
     * and are ignored. Values are cast to the type each key expects, so a mismatched value throws
     * ClassCastException back to execCommand. These settings go only to the decoder and are not
     * saved in the configuration.
     */
    private void setSoftwareDecoderSetting(Context context, KDCSWDecoderSetting newDecoderSetting) {
        if(context != null && newDecoderSetting != null && newDecoderSetting.getSettings() != null) {
            HSMDecoder decoder = HSMDecoder.getInstance(context);
            Map<String, Object> settings = newDecoderSetting.getSettings();

            for(Map.Entry<String, Object> element : settings.entrySet()) {
                switch(element.getKey()) {
                    case KDCSWDecoderSetting.Key.ENABLE_FLASH_ON_DECODE:
                        decoder.enableFlashOnDecode((boolean)element.getValue());
                        break;
                    case KDCSWDecoderSetting.Key.ENABLE_SOUND:
                        decoder.enableSound((boolean)element.getValue());
                        break;
                    case KDCSWDecoderSetting.Key.ENABLE_AIMER:
                        decoder.enableAimer((boolean)element.getValue());
                        break;
                    case KDCSWDecoderSetting.Key.AIMER_COLOR:
                        decoder.setAimerColor((int)element.getValue());
                        break;
                    case KDCSWDecoderSetting.Key.OVERLAY_TEXT:
                        decoder.setOverlayText((String)element.getValue());
                        break;
                    case KDCSWDecoderSetting.Key.OVERLAY_TEXT_COLOR:
                        decoder.setOverlayTextColor((int)element.getValue());
                        break;
                    case KDCSWDecoderSetting.Key.ENABLE_DECODE:
                        decoder.enableDecoding((boolean)element.getValue());
                        break;
                    case KDCSWDecoderSetting.Key.SET_OCR_ACTIVE_TEMPLATE:
                        decoder.setOCRActiveTemplate((int)element.getValue());
                        break;
                    case KDCSWDecoderSetting.Key.SET_OCR_USER_TEMPLATE:
                        decoder.setOCRUserTemplate((byte[])element.getValue());
                        break;
                    // Each listed id is enabled or disabled on its own; ids that are not listed
                    // keep their current state.
                    case KDCSWDecoderSetting.Key.ENABLE_SYMBOL:
                        List<Integer> symbols = (List<Integer>)element.getValue();
                        for (int symbol : symbols) {
                            decoder.enableSymbology(symbol);
                        }
                        break;
                    case KDCSWDecoderSetting.Key.DISABLE_SYMBOL:
                        List<Integer> symbols_disable = (List<Integer>)element.getValue();
                        for (int symbol : symbols_disable) {
                            decoder.disableSymbology(symbol);
                        }
                        break;
                    case KDCSWDecoderSetting.Key.SET_ACTIVE_CAMERA:
                        // 0 selects the rear camera; any other value selects the front camera.
                        int camID = (int)element.getValue();
                        decoder.setActiveCamera(camID == 0 ? ActiveCamera.REAR_FACING : ActiveCamera.FRONT_FACING);
                        break;
                    case KDCSWDecoderSetting.Key.WINDOW_RECT:
                        int[] windowSize = (int[])element.getValue();
                        // Shorter arrays are ignored; only the first four entries are used.
                        if(windowSize != null && windowSize.length >= 4) {
                            decoder.setWindow(windowSize[0], windowSize[1], windowSize[2], windowSize[3]);
                        }
                        break;
                    case KDCSWDecoderSetting.Key.WINDOW_MODE:
                        KDCSWConstants.KDCSWDecoderWindowMode windowMode = (KDCSWConstants.KDCSWDecoderWindowMode)element.getValue();
                        if(windowMode != null) {
                            // The SDK window mode is matched to the decoder's by ordinal, so both
                            // enums must keep the same order.
                            for (WindowMode realMode : WindowMode.values()) {
                                if (realMode.ordinal() == windowMode.ordinal()) {
                                    decoder.setWindowMode(realMode);
                                }
                            }
                        }
                        break;
                    case KDCSWDecoderSetting.Key.FULL_RESOLUTION:
                        // Full-resolution decoding goes through the Camera2 manager, which is used
                        // only from API 21; on older systems the key is ignored.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        {
                            Camera_2_Manager c2Manager = Camera_2_Manager.getInstance(context);
                            if (c2Manager != null)
                                c2Manager.setFullResolutionDecoding((boolean)element.getValue());
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Reads a fresh setting back from the live decoder, or returns null when the context is gone.
     * Only the flash-on-decode, decoding, symbol, window rectangle and window mode keys are
     * filled. Other keys keep the defaults of a new KDCSWDecoderSetting.
     */
    private KDCSWDecoderSetting getSoftwareDecoderSetting(Context context) {

        KDCSWDecoderSetting setting = null;
        if (context == null)
            return setting;

        setting = new KDCSWDecoderSetting();
        HSMDecoder decoder = HSMDecoder.getInstance(context);
        for(String key : setting.getAllKey()) {
            switch(key) {
                case KDCSWDecoderSetting.Key.ENABLE_FLASH_ON_DECODE:
                    setting.EnableFlashOnDecode(decoder.isFlashOnDecodeEnabled());
                    break;
                case KDCSWDecoderSetting.Key.ENABLE_DECODE:
                    setting.EnableDecoding(decoder.isDecodingEnabled());
                    break;
                case KDCSWDecoderSetting.Key.ENABLE_SYMBOL:
                    for(int symbol : setting.getAllSymbol()) {
                        // Ids above 30 are asked about directly. Smaller ids are compared with the
                        // decoder's postal property, which holds one value, so at most one of them
                        // is reported as enabled.
                        if (symbol > 30) {
                            if (decoder.isSymbologyEnabled(symbol)) {
                                setting.EnableSymbol(symbol);
                            }
                        } else { //postal
                            int getPostalCode = decoder.getDecoderProperty(Property.DEC_POSTAL_ENABLED);
                            if (symbol == getPostalCode) {
                                setting.EnableSymbol(symbol);
                            }
                        }
                    }
                    break;
                case KDCSWDecoderSetting.Key.WINDOW_RECT:
                    int[] windowSize = decoder.getWindow();
                    setting.SetWindow(windowSize[0], windowSize[1], windowSize[2], windowSize[3]);
                    break;
                case KDCSWDecoderSetting.Key.WINDOW_MODE:
                    WindowMode realMode = decoder.getWindowMode();
                    // Converted back by ordinal, the reverse of the mapping in
                    // setSoftwareDecoderSetting.
                    for(KDCSWConstants.KDCSWDecoderWindowMode windowMode : KDCSWConstants.KDCSWDecoderWindowMode.values()) {
                        if(windowMode.ordinal() == realMode.ordinal())
                            setting.SetWindowMode(windowMode);
                    }
                    break;
            }
        }

        return setting;
    }

    /**
     * Reports the saved masks, not the decoder's state, as eight bytes: the first mask's four
     * bytes then the second's, in KDCConverter's byte order.
     */
    private byte[] get2DBarcodeSymbol(Context context)
    {
        if (context == null)
            return null;

        byte[] byteResult = null;

        int firstSymbol = decoderConfiguration.getInt(context, KDCSWDecoderConfiguration.Key.ONE_SYMBOL);
        int secondSymbol = decoderConfiguration.getInt(context, KDCSWDecoderConfiguration.Key.TWO_SYMBOL);
        byteResult = new byte[8];
        byte[] byteFirstSymbol = KDCConverter.To4ByteArray(firstSymbol);
        byte[] byteSecondSymbol = KDCConverter.To4ByteArray(secondSymbol);
        System.arraycopy(byteFirstSymbol, 0, byteResult, 0, byteFirstSymbol.length);
        System.arraycopy(byteSecondSymbol, 0, byteResult, 4, byteSecondSymbol.length);

        return byteResult;
    }

    /**
     * Applies the two symbol masks. A symbology counts as selected only when every bit of its mask
     * is set in the given code. Every mapping-table entry and every on/off property below is
     * written on each call, so for those a call replaces the previous selection. The first code
     * controls the linear symbologies; the second controls 2D, postal and OCR.
     */
    private void set2DBarcodeSymbol(Context context, int firstSymbolCode, int secondSymbolCode)
    {
        if (context == null)
            return;

        HSMDecoder decoder = HSMDecoder.getInstance(context);
        // Maps each KDC mask to the decoder's symbology id. The table is rebuilt on every call and
        // reused for the 2D set after clear().
        Map<Integer, Integer> symbolic2DMappingTable = new HashMap<Integer, Integer>();
        symbolic2DMappingTable.put(KDCConstants.Symbology.CODABAR.GetMask(), 0x1A01F001);
        symbolic2DMappingTable.put(KDCConstants.Symbology.CODE11.GetMask(), 0x1A01E001);
        symbolic2DMappingTable.put(KDCConstants.Symbology.CODE39.GetMask(), 0x1A016001);
        symbolic2DMappingTable.put(KDCConstants.Symbology.CODE93.GetMask(), 0x1A01D001);
        symbolic2DMappingTable.put(KDCConstants.Symbology.CODE128.GetMask(), 0x1A014001);
        symbolic2DMappingTable.put(KDCConstants.Symbology.EAN8.GetMask(), 0x1A012001);
        symbolic2DMappingTable.put(KDCConstants.Symbology.EAN13.GetMask(), 0x1A013001);
        symbolic2DMappingTable.put(KDCConstants.Symbology.I2OF5.GetMask(), 0x1A019001);
        symbolic2DMappingTable.put(KDCConstants.Symbology.MATRIX2OF5.GetMask(), 0x1A01C001);
        symbolic2DMappingTable.put(KDCConstants.Symbology.GS1_OMNI.GetMask(), 0x1A022001);
        symbolic2DMappingTable.put(KDCConstants.Symbology.GS1_LIMITED.GetMask(), 0x1A022002);
        symbolic2DMappingTable.put(KDCConstants.Symbology.GS1_EXPANDED.GetMask(), 0x1A022003);
        symbolic2DMappingTable.put(KDCConstants.Symbology.S2OF5IND.GetMask(), 0x1A01A001);
        symbolic2DMappingTable.put(KDCConstants.Symbology.S2OF5IATA.GetMask(), 0x1A01B001);
        symbolic2DMappingTable.put(KDCConstants.Symbology.TELEPEN.GetMask(), 0x1A020001);
        symbolic2DMappingTable.put(KDCConstants.Symbology.TRIOPTIC.GetMask(), 0x1A018001);
        symbolic2DMappingTable.put(KDCConstants.Symbology.UPCA.GetMask(), 0x1A010011);


        for (Map.Entry<Integer, Integer> pair : symbolic2DMappingTable.entrySet()) {
            // Comparing against the whole key means a multi-bit mask needs every one of its bits;
            // for example, a mask of 0x6 is selected by 0x7 but not by 0x2.
            if ((firstSymbolCode & pair.getKey()) == pair.getKey()) {
                decoder.enableSymbology(pair.getValue());
            }
            else {
                decoder.disableSymbology(pair.getValue());
            }
        }

        // CODE32 has no symbology id in the table; it is switched through a Code 39 property
        // instead.
        if ((firstSymbolCode & KDCConstants.Symbology.CODE32.GetMask()) == KDCConstants.Symbology.CODE32.GetMask()) {
            decoder.setDecoderProperty(Property.DEC_CODE39_BASE32_ENABLED, DEC_CONST_ENABLED);
        }
        else {
            decoder.setDecoderProperty(Property.DEC_CODE39_BASE32_ENABLED, DEC_CONST_DISABLED);
        }

        // MSI and PLESSEY_CODE share one decoder switch, so selecting either one enables it, and
        // only clearing both disables it.
        if ((firstSymbolCode & KDCConstants.Symbology.MSI.GetMask()) == KDCConstants.Symbology.MSI.GetMask() ||
                (firstSymbolCode & KDCConstants.Symbology.PLESSEY_CODE.GetMask()) == KDCConstants.Symbology.PLESSEY_CODE.GetMask()) {
            decoder.setDecoderProperty(Property.DEC_MSI_ENABLED, DEC_CONST_ENABLED);
        }
        else {
            decoder.setDecoderProperty(Property.DEC_MSI_ENABLED, DEC_CONST_DISABLED);
        }

        Map<Integer, Integer> symbolic2DMappingTableWithProperty = new HashMap<Integer, Integer>();
        symbolic2DMappingTableWithProperty.put(KDCConstants.Symbology.GS1_COMPOSIT.GetMask(), Property.DEC_COMPOSITE_ENABLED);
        symbolic2DMappingTableWithProperty.put(KDCConstants.Symbology.TLC39.GetMask(), Property.DEC_TLC39_ENABLED);
        symbolic2DMappingTableWithProperty.put(KDCConstants.Symbology.UPCE0.GetMask(), Property.DEC_UPCE0_ENABLED);
        symbolic2DMappingTableWithProperty.put(KDCConstants.Symbology.UPCE1.GetMask(), Property.DEC_UPCE1_ENABLED);

        for (Map.Entry<Integer, Integer> pair : symbolic2DMappingTableWithProperty.entrySet()) {
            if ((firstSymbolCode & pair.getKey()) == pair.getKey()) {
                decoder.setDecoderProperty(pair.getValue(), DEC_CONST_ENABLED);
            }
            else {
                decoder.setDecoderProperty(pair.getValue(), DEC_CONST_DISABLED);
            }
        }

        symbolic2DMappingTable.clear();
        symbolic2DMappingTable.put(KDCConstants.Symbology.CODABLOCK_F.GetMask(), 0x1A023001);
        symbolic2DMappingTable.put(KDCConstants.Symbology.DATA_MATRIX.GetMask(), 0x1A029001);
        symbolic2DMappingTable.put(KDCConstants.Symbology.MAXICODE.GetMask(), 0x1A028001);
        symbolic2DMappingTable.put(KDCConstants.Symbology.MICROPDF417.GetMask(), 0x1A025001);
        symbolic2DMappingTable.put(KDCConstants.Symbology.PDF417.GetMask(), 0x1A024001);
        symbolic2DMappingTable.put(KDCConstants.Symbology.QR_CODE.GetMask(), 0x1A02A001);
        symbolic2DMappingTable.put(KDCConstants.Symbology.HANXIN.GetMask(), 0x1A02B001);

        for (Map.Entry<Integer, Integer> pair : symbolic2DMappingTable.entrySet()) {
            if ((secondSymbolCode & pair.getKey()) == pair.getKey()) {
                decoder.enableSymbology(pair.getValue());
            }
            else {
                decoder.disableSymbology(pair.getValue());
            }
        }

        // set AztecRunes Enable & Disable
        if ((secondSymbolCode & KDCConstants.Symbology.AZTEC_CODE.GetMask()) == KDCConstants.Symbology.AZTEC_CODE.GetMask() ||
                (secondSymbolCode & KDCConstants.Symbology.AZTEC_RUNES.GetMask()) == KDCConstants.Symbology.AZTEC_RUNES.GetMask()) {
            // Either AZTEC_CODE or AZTEC_RUNES turns on the single Aztec property; only clearing
            // both turns it off.
            decoder.setDecoderProperty(Property.DEC_AZTEC_ENABLED, DEC_CONST_ENABLED);
        }
        else {
            decoder.setDecoderProperty(Property.DEC_AZTEC_ENABLED, DEC_CONST_DISABLED);
        }

        // set 2D Barcode postal symbols
        Map<Integer, Integer> symbolicPostMappingTable = new HashMap<Integer, Integer>();
        // Postal symbologies are switched through the decoder's postal ids, and each one is
        // written on every call like the other tables.
        symbolicPostMappingTable.put(KDCConstants.Symbology.POSTNET.GetMask(), 6);
        symbolicPostMappingTable.put(KDCConstants.Symbology.PLANET_CODE.GetMask(), 5);
        symbolicPostMappingTable.put(KDCConstants.Symbology.BRITISH_POST.GetMask(), 7);
        symbolicPostMappingTable.put(KDCConstants.Symbology.KIX_POST.GetMask(), 4);
        symbolicPostMappingTable.put(KDCConstants.Symbology.AUSTRALIAN_POST.GetMask(), 1);
        symbolicPostMappingTable.put(KDCConstants.Symbology.JAPANESE_POST.GetMask(), 3);

        for (Map.Entry<Integer, Integer> pair : symbolicPostMappingTable.entrySet()) {
            if ((secondSymbolCode & pair.getKey()) == pair.getKey()) {
                decoder.enableSymbology(pair.getValue());
            } else {
                decoder.disableSymbology(pair.getValue());
            }
        }

        // China Post
        if ((secondSymbolCode & KDCConstants.Symbology.CHINA_POST.GetMask()) == KDCConstants.Symbology.CHINA_POST.GetMask()) {
            // Selected by the CHINA_POST mask but applied through the HK25 enable property.
            decoder.setDecoderProperty(Property.DEC_HK25_ENABLED, DEC_CONST_ENABLED);
        }
        else {
            decoder.setDecoderProperty(Property.DEC_HK25_ENABLED, DEC_CONST_DISABLED);
        }

        // Korea Post
        if ((secondSymbolCode & KDCConstants.Symbology.KOREA_POST.GetMask()) == KDCConstants.Symbology.KOREA_POST.GetMask()) {
            decoder.setDecoderProperty(Property.DEC_KOREA_POST_ENABLED, DEC_CONST_ENABLED);
        }
        else {
            decoder.setDecoderProperty(Property.DEC_KOREA_POST_ENABLED, DEC_CONST_DISABLED);
        }

        // Enable OCR Symbol
        if(((secondSymbolCode & OCR_FIELD) != 0x00)) {
            // OCR is only ever switched on here. When the OCR bits are clear, the OCR mode and
            // templates keep whatever state they had.
            decoder.enableSymbology(Property.DEC_OCR_MODE);

            // The OCR bits are shifted down by the amount OCR_OFF's mask holds, which gives a
            // small selector for the template below. Selectors other than 2 to 5, including 1,
            // fall to the default case.
            int findOCRSymbol	= ((secondSymbolCode & OCR_FIELD) >> KDCConstants.Symbology.OCR_OFF.GetMask());

            switch(findOCRSymbol)
            {
                case 2:
                    decoder.setOCRActiveTemplate(1);
                    decoder.setOCRUserTemplate(new byte[]{1, 2, 7, 7, 7, 7, 7, 7, 7, 7, 0});
                    break;

                case 3:
                    decoder.setOCRActiveTemplate(2);
                    break;

                case 4:
                    decoder.setOCRActiveTemplate(16);
                    break;

                case 5:
                    decoder.setOCRActiveTemplate(1);
                    decoder.setOCRUserTemplate(new byte[]{1, 5, 7, 7, 7, 7, 7, 7, 7, 7, 0});
                    break;

                default:
                    decoder.setOCRActiveTemplate(1);
                    decoder.setOCRUserTemplate(new byte[]{1, 1, 7, 7, 7, 7, 7, 7, 7, 7, 0});
                    break;
            }
        }
    }

    private int getMinimumBarcodeLength(Context context)
    {
        // Returns the saved value, not one read from the decoder.
        return decoderConfiguration.getInt(context, KDCSWDecoderConfiguration.Key.MINIMUM_LENGTH);
    }

    private boolean setMinimumBarcodeLength(Context context, int minimumLength)
    {
        // Rejects a negative length and a collected context; any other input returns true, even if
        // the decoder refused some properties.
        if (context == null || minimumLength < 0)
            return false;

        // minimum length properties with the fallback value used when the length is rejected
        SparseIntArray symbolicLengthSL1D = new SparseIntArray();
        symbolicLengthSL1D.append(Property.DEC_AZTEC_MIN_LENGTH, 1);
        symbolicLengthSL1D.append(Property.DEC_CODABLOCK_A_MIN_LENGTH, 1);
        symbolicLengthSL1D.append(Property.DEC_CODABLOCK_F_MIN_LENGTH, 1);
        symbolicLengthSL1D.append(Property.DEC_CODE11_MIN_LENGTH, 4);
        symbolicLengthSL1D.append(Property.DEC_CODABAR_MIN_LENGTH, 4);
        symbolicLengthSL1D.append(Property.DEC_CODE128_MIN_LENGTH, 1);
        symbolicLengthSL1D.append(Property.DEC_CODE39_MIN_LENGTH, 1);
        symbolicLengthSL1D.append(Property.DEC_CODE93_MIN_LENGTH, 0);
        symbolicLengthSL1D.append(Property.DEC_HK25_MIN_LENGTH, 0);
        symbolicLengthSL1D.append(Property.DEC_I25_MIN_LENGTH, 0);
        symbolicLengthSL1D.append(Property.DEC_IATA25_MIN_LENGTH, 0);
        symbolicLengthSL1D.append(Property.DEC_KOREA_POST_MIN_LENGTH, 0);
        symbolicLengthSL1D.append(Property.DEC_M25_MIN_LENGTH, 0);
        symbolicLengthSL1D.append(Property.DEC_MICROPDF_MIN_LENGTH, 0);
        symbolicLengthSL1D.append(Property.DEC_MSI_MIN_LENGTH, 0);
        symbolicLengthSL1D.append(Property.DEC_NEC25_MIN_LENGTH, 0);
        symbolicLengthSL1D.append(Property.DEC_HANXIN_MIN_LENGTH, 0);
        symbolicLengthSL1D.append(Property.DEC_PDF417_MIN_LENGTH, 0);
        symbolicLengthSL1D.append(Property.DEC_QR_MIN_LENGTH, 0);
        symbolicLengthSL1D.append(Property.DEC_GS1_128_MIN_LENGTH, 0);
        symbolicLengthSL1D.append(Property.DEC_RSS_EXPANDED_MIN_LENGTH, 0);
        symbolicLengthSL1D.append(Property.DEC_S25_MIN_LENGTH, 0);
        symbolicLengthSL1D.append(Property.DEC_TELEPEN_MIN_LENGTH, 0);
        symbolicLengthSL1D.append(Property.DEC_DOTCODE_MIN_LENGTH, 0);
        symbolicLengthSL1D.append(Property.DEC_DATAMATRIX_MIN_LENGTH, 0);
        symbolicLengthSL1D.append(Property.DEC_MAXICODE_MIN_LENGTH, 0);
        symbolicLengthSL1D.append(Property.DEC_GRIDMATRIX_MIN_LENGTH, 0);

        HSMDecoder decoder = HSMDecoder.getInstance(context);
        // SparseIntArray keeps keys sorted, so properties are written in ascending key order
        // whatever the append order was. Each property tries the requested length first. If the
        // decoder does not return success, only that property gets its fallback: a refused Code 11
        // minimum becomes 4, while the others keep the requested length.
        for (int i = 0; i < symbolicLengthSL1D.size(); i++) {
            int iKey = symbolicLengthSL1D.keyAt(i);
            int iDefaultValue = symbolicLengthSL1D.valueAt(i);
            int iRet = decoder.setDecoderProperty(iKey, minimumLength);
            if (iRet != DEC_RESULT_SUCCESS) {
                decoder.setDecoderProperty(iKey, iDefaultValue);
            }
        }
        return true;
    }

    /**
     * Same eight-byte layout as get2DBarcodeSymbol, built from the saved option masks.
     */
    private byte[] get2DBarcodeOptions(Context context)
    {
        if (context == null)
            return null;

        byte[] byteResult = null;
        int option1 = decoderConfiguration.getInt(context, KDCSWDecoderConfiguration.Key.ONE_OPTIONS);
        int option2 = decoderConfiguration.getInt(context, KDCSWDecoderConfiguration.Key.TWO_OPTIONS);
        byteResult = new byte[8];
        byte[] byteOption1 = KDCConverter.To4ByteArray(option1);
        byte[] byteOption2 = KDCConverter.To4ByteArray(option2);
        System.arraycopy(byteOption1, 0, byteResult, 0, byteOption1.length);
        System.arraycopy(byteOption2, 0, byteResult, 4, byteOption2.length);

        return byteResult;
    }

    /**
     * Applies the two option masks. On/off options write 1 or 0 to their property, and some
     * Codabar and Code 39 options take three values. Every property named here is written on each
     * call, so clearing an option bit turns that option off.
     */
    private void set2DBarcodeOptions(Context context, int firstOptionCode, int secondOptionCode)
    {
        if (context == null)
            return;

        HSMDecoder decoder = HSMDecoder.getInstance(context);
        int iValue;
        Map<Integer, Integer> options1MappingTable = new HashMap<Integer, Integer>();

        // Bits of the first option mask that each map straight to one on/off property.
        options1MappingTable.put(KDCConstants.BarcodeOption.CODABAR_TRANSMIT_START_STOP.GetMask(), Property.DEC_CODABAR_START_STOP_TRANSMIT);
        options1MappingTable.put(KDCConstants.BarcodeOption.CODE39_TRANSMIT_START_STOP.GetMask(), Property.DEC_CODE39_START_STOP_TRANSMIT);
        options1MappingTable.put(KDCConstants.BarcodeOption.CODE39_APPEND_ON.GetMask(), Property.DEC_CODE39_APPEND_ENABLED);
        options1MappingTable.put(KDCConstants.BarcodeOption.CODE39_FULL_ASCII_ON.GetMask(), Property.DEC_CODE39_FULL_ASCII_ENALED);
        options1MappingTable.put(KDCConstants.BarcodeOption.CODE128_ISBT_CONCATENATION_ON.GetMask(), Property.DEC_CODE128_ISBT_ENABLED);

        for (Map.Entry<Integer, Integer> pair : options1MappingTable.entrySet()) {
            iValue = (firstOptionCode & pair.getKey()) == pair.getKey() ? DEC_CONST_ENABLED : DEC_CONST_DISABLED;
            decoder.setDecoderProperty(pair.getValue(), iValue);
        }

        // CODABAR_CHECK_DIGIT_VERIFY_NO_TRANSMIT
        iValue = (firstOptionCode & KDCConstants.BarcodeOption.CODABAR_CHECK_DIGIT_VERIFY_NO_TRANSMIT.GetMask()) == KDCConstants.BarcodeOption.CODABAR_CHECK_DIGIT_VERIFY_NO_TRANSMIT.GetMask() ? DEC_CONST_ENABLED :
                (firstOptionCode & KDCConstants.BarcodeOption.CODABAR_CHECK_DIGIT_VERIFY_TRANSMIT.GetMask()) == KDCConstants.BarcodeOption.CODABAR_CHECK_DIGIT_VERIFY_TRANSMIT.GetMask() ? 0x02 : DEC_CONST_DISABLED;
        // Three values: the verify-no-transmit bits give 1, otherwise the verify-transmit bits
        // give 2, otherwise 0. When both bit sets are present, 1 wins because it is tested first.
        decoder.setDecoderProperty(Property.DEC_CODABAR_CHECK_DIGIT_MODE, iValue);

        // CODABAR_CONCATENATION
        iValue = (firstOptionCode & KDCConstants.BarcodeOption.CODABAR_CONCATENATION_ON.GetMask()) == KDCConstants.BarcodeOption.CODABAR_CONCATENATION_ON.GetMask() ? DEC_CONST_ENABLED :
                (firstOptionCode & KDCConstants.BarcodeOption.CODABAR_CONCATENATION_REQUIRE.GetMask()) == KDCConstants.BarcodeOption.CODABAR_CONCATENATION_REQUIRE.GetMask() ? 0x02 : DEC_CONST_DISABLED;
        // Same pattern: concatenation on gives 1, concatenation required gives 2, neither gives 0.
        decoder.setDecoderProperty(Property.DEC_CODABAR_CONCAT_ENABLED, iValue);

        // CODE39_CHECK_DIGIT_VERIFY_NO_TRANSMIT
        iValue = (firstOptionCode & KDCConstants.BarcodeOption.CODE39_CHECK_DIGIT_VERIFY_NO_TRANSMIT.GetMask()) == KDCConstants.BarcodeOption.CODE39_CHECK_DIGIT_VERIFY_NO_TRANSMIT.GetMask() ? DEC_CONST_ENABLED :
                (firstOptionCode & KDCConstants.BarcodeOption.CODE39_CHECK_DIGIT_VERIFY_TRANSMIT.GetMask()) == KDCConstants.BarcodeOption.CODE39_CHECK_DIGIT_VERIFY_TRANSMIT.GetMask() ? 0x02 : DEC_CONST_DISABLED;
        // Same order as Codabar: verify-no-transmit gives 1, verify-transmit gives 2, anything
        // else gives 0.
        decoder.setDecoderProperty(Property.DEC_CODE39_CHECK_DIGIT_MODE, iValue);

        // CODE11_CHECK_DIGIT
        iValue = (firstOptionCode & KDCConstants.BarcodeOption.CODE11_CHECK_DIGIT.GetMask()) == KDCConstants.BarcodeOption.CODE11_CHECK_DIGIT.GetMask() ? 0 : 1;
        // Inverted compared with the other switches: a set option bit writes 0 and a clear bit
        // writes 1.
        decoder.setDecoderProperty(Property.DEC_CODE11_CHECK_DIGIT_MODE, iValue);

        Map<Integer, Integer> options2MappingTable = new HashMap<Integer, Integer>();

        options2MappingTable.put(KDCConstants.BarcodeOption.UPCA_CHECK_DIGIT_VERIFY.GetMask()          , Property.DEC_UPCA_CHECK_DIGIT_TRANSMIT);
        options2MappingTable.put(KDCConstants.BarcodeOption.UPCA_NUMBER_SYSTEM_ON.GetMask()            , Property.DEC_UPCA_NUMBER_SYSTEM_TRANSMIT);
        options2MappingTable.put(KDCConstants.BarcodeOption.UPCA_2DIGIT_ADDENDA_ON.GetMask()           , Property.DEC_UPCA_2CHAR_ADDENDA_ENABLED);
        options2MappingTable.put(KDCConstants.BarcodeOption.UPCA_5DIGIT_ADDENDA_ON.GetMask()           , Property.DEC_UPCA_5CHAR_ADDENDA_ENABLED);
        options2MappingTable.put(KDCConstants.BarcodeOption.UPCA_ADDENDA_REQUIRED.GetMask()            , Property.DEC_UPCA_ADDENDA_REQUIRED);
        options2MappingTable.put(KDCConstants.BarcodeOption.UPCA_ADDENDA_SEPARATOR_ON.GetMask()        , Property.DEC_UPCA_ADDENDA_SEPARATOR);
        options2MappingTable.put(KDCConstants.BarcodeOption.UPCA_EXTENDED_COUPON_CODE_ON.GetMask()     , Property.DEC_COUPON_CODE_MODE);
        options2MappingTable.put(KDCConstants.BarcodeOption.UPCA_AS_EAN13.GetMask()                    , Property.DEC_UPCA_TRANSLATE_TO_EAN13);
        options2MappingTable.put(KDCConstants.BarcodeOption.UPCE_EXPAND_ON.GetMask()                   , Property.DEC_UPCE_EXPAND);
        options2MappingTable.put(KDCConstants.BarcodeOption.UPCE_ADDENDA_REQUIRED.GetMask()            , Property.DEC_UPCE_ADDENDA_REQUIRED);
        options2MappingTable.put(KDCConstants.BarcodeOption.UPCE_ADDENDA_SEPARATOR_ON.GetMask()        , Property.DEC_UPCE_ADDENDA_SEPARATOR);
        options2MappingTable.put(KDCConstants.BarcodeOption.UPCE_CHECK_DIGIT_ON.GetMask()              , Property.DEC_UPCE_CHECK_DIGIT_TRANSMIT);
        options2MappingTable.put(KDCConstants.BarcodeOption.UPCE_NUMBER_SYSTEM_ON.GetMask()            , Property.DEC_UPCE_NUMBER_SYSTEM_TRANSMIT);
        options2MappingTable.put(KDCConstants.BarcodeOption.UPCE_2DIGIT_ADDENDA_ON.GetMask()           , Property.DEC_UPCE_2CHAR_ADDENDA_ENABLED);
        options2MappingTable.put(KDCConstants.BarcodeOption.UPCE_5DIGIT_ADDENDA_ON.GetMask()           , Property.DEC_UPCE_5CHAR_ADDENDA_ENABLED);
        // This entry and UPCE_EXPAND_ON write the same property, so DEC_UPCE_EXPAND is set twice
        // in one pass.
        options2MappingTable.put(KDCConstants.BarcodeOption.UPCE_AS_UPCA.GetMask()                     , Property.DEC_UPCE_EXPAND);
        options2MappingTable.put(KDCConstants.BarcodeOption.EAN13_2DIGIT_ADDENDA_ON.GetMask()          , Property.DEC_EAN13_2CHAR_ADDENDA_ENABLED);
        options2MappingTable.put(KDCConstants.BarcodeOption.EAN13_5DIGIT_ADDENDA_ON.GetMask()          , Property.DEC_EAN13_5CHAR_ADDENDA_ENABLED);
        options2MappingTable.put(KDCConstants.BarcodeOption.EAN13_ADDENDA_REQUIRED.GetMask()           , Property.DEC_EAN13_ADDENDA_REQUIRED);
        options2MappingTable.put(KDCConstants.BarcodeOption.EAN13_ADDENDA_SEPARATOR_ON.GetMask()       , Property.DEC_EAN13_ADDENDA_SEPARATOR);
        options2MappingTable.put(KDCConstants.BarcodeOption.EAN13_ISBN_TRANSLATOR_ON.GetMask()         , Property.DEC_EAN13_ISBN_ENABLED);
        options2MappingTable.put(KDCConstants.BarcodeOption.POSTNET_CHECK_DIGIT_TRANSMIT.GetMask()     , Property.DEC_POSTNET_CHECK_DIGIT_TRANSMIT);
        options2MappingTable.put(KDCConstants.BarcodeOption.PLANETCODE_CHECK_DIGIT_TRANSMIT.GetMask()  , Property.DEC_PLANETCODE_CHECK_DIGIT_TRANSMIT);
        options2MappingTable.put(KDCConstants.BarcodeOption.EAN8_VERIFY_CHECK_DIGIT.GetMask()          , Property.DEC_EAN8_CHECK_DIGIT_TRANSMIT);
        options2MappingTable.put(KDCConstants.BarcodeOption.EAN8_2DIGIT_ADDENDA_ON.GetMask()           , Property.DEC_EAN8_2CHAR_ADDENDA_ENABLED);
        options2MappingTable.put(KDCConstants.BarcodeOption.EAN8_5DIGIT_ADDENDA_ON.GetMask()           , Property.DEC_EAN8_5CHAR_ADDENDA_ENABLED);
        options2MappingTable.put(KDCConstants.BarcodeOption.EAN8_ADDENDA_REQUIRED.GetMask()            , Property.DEC_EAN8_ADDENDA_REQUIRED);
        options2MappingTable.put(KDCConstants.BarcodeOption.EAN8_ADDENDA_SEPARATOR_ON.GetMask()        , Property.DEC_EAN8_ADDENDA_SEPARATOR);

        // Bits of the second option mask each map to one property. For example, with only the
        // UPC-A check digit bits set, the UPC-A check digit property gets 1 and every other
        // property in the table gets 0.
        for (Map.Entry<Integer, Integer> pair : options2MappingTable.entrySet()) {
            iValue = (secondOptionCode & pair.getKey()) == pair.getKey() ? DEC_CONST_ENABLED : DEC_CONST_DISABLED;
            decoder.setDecoderProperty(pair.getValue(), iValue);
        }
    }
}
