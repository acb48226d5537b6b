package pelvatia.kdc.sdk;

/**
 * Constants kept out of the public surface.
 */
class KDCConstantsPrivate {

    static class KDC {

        /**
         * The reader models. A 10-character serial selects one by its 3rd character, the
         * model number; an 11-character serial gives UNVERIFIED, whose flags the reader's "IC"
         * feature string replaces. The one-character model numbers of the readers are this
         * SDK's own table; the software decoder's serials carry "z". The order is parcelled as
         * the ordinal, so new models go at the end.
         */
        enum ModelConfig {
            //          number  name            2D     MSR    GPS    NFC    UHF    CDMA   WiFi   Keypad Vib    Disp   Barcode POS   Passp. Finger BT     MSRIC
            UNKNOWN     ("",    "",             false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false),
            UNVERIFIED  ("--",  "",             false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false),
            KDC30       ("A",   "KDC30",        false, false, false, false, false, false, false, false, false, false, true,  false, false, false, true,  false),
            KDC30i      ("B",   "KDC30i",       false, false, false, false, false, false, false, false, false, false, true,  false, false, false, true,  false),
            KDC300      ("C",   "KDC300",       true,  false, false, false, false, false, false, false, false, false, true,  false, false, false, true,  false),
            KDC420      ("D",   "KDC420",       true,  false, false, false, false, false, false, false, false, false, true,  false, false, false, true,  false),
            KDC425      ("E",   "KDC425",       true,  false, false, false, false, false, false, false, false, false, true,  false, false, false, true,  false),
            KDC350C     ("F",   "KDC350C",      true,  false, false, false, false, false, false, false, false, false, true,  false, false, false, true,  false),
            KDC450      ("G",   "KDC450",       true,  false, false, false, false, false, false, false, false, false, true,  false, false, false, true,  false),
            KDC425R2    ("H",   "KDC425R2",     true,  false, false, false, false, false, false, false, false, false, true,  false, false, false, true,  false),
            KDC421      ("I",   "KDC421",       true,  false, false, false, false, false, false, false, false, false, true,  false, false, false, true,  false),
            KDC450UHF   ("J",   "KDC450UHF",    true,  false, false, false, true,  false, false, false, false, false, true,  false, false, false, true,  false),
            SKXPRO      ("K",   "SKXPRO",       true,  false, false, false, false, false, false, false, false, false, true,  false, false, false, true,  false),
            KDCSWDECODER("z",   "SoftwareDecoder", true, false, false, false, false, false, false, false, false, false, true, false, false, false, false, false);

            final String _modelNumber;
            final String _modelName;
            final boolean _is2D, _isMSR, _isGPS, _isNFC, _isUHF, _isCDMA, _isWiFi, _isKeypad, _isVib, _isDisp, _isBarcode, _isPOS, _isPassport, _isFingerPrint, _isBluetooth, _isMSRIC;

            ModelConfig(String modelNumber, String modelName, boolean is2D, boolean isMSR, boolean isGPS, boolean isNFC, boolean isUHF, boolean isCDMA, boolean isWiFi, boolean isKeypad, boolean isVib, boolean isDisp, boolean isBarcode, boolean isPOS, boolean isPassport, boolean isFingerPrint, boolean isBluetooth, boolean isMSRIC) {
                _modelNumber = modelNumber;
                _modelName = modelName;
                _is2D = is2D;
                _isMSR = isMSR;
                _isGPS = isGPS;
                _isNFC = isNFC;
                _isUHF = isUHF;
                _isCDMA = isCDMA;
                _isWiFi = isWiFi;
                _isKeypad = isKeypad;
                _isVib = isVib;
                _isDisp = isDisp;
                _isBarcode = isBarcode;
                _isPOS = isPOS;
                _isPassport = isPassport;
                _isFingerPrint = isFingerPrint;
                _isBluetooth = isBluetooth;
                _isMSRIC = isMSRIC;
            }
        }

        /**
         * The kinds of character a menu password may hold: digits and upper-case letters.
         */
        enum PasswordValue {
            DIGIT,
            LETTER;

            static PasswordValue GetPasswordValue(char value) {
                if (value >= '0' && value <= '9') return DIGIT;
                if (value >= 'A' && value <= 'Z') return LETTER;
                return null;
            }
        }
    }
}
