/*
 * Holds the barcode symbology selection as an 8-byte bit mask and maps each symbology to a bit, or
 * to a 3-bit OCR selector or MRZ flag in byte 7. Device data is loaded with each 4-byte group
 * reversed, and GetCommand reverses the groups back when rendering hex. Two bit layouts exist: a
 * 2D layout that indexes with GetBitC, and another that uses GetBitL. Initialize picks the layout
 * from the device model and the OCR/MRZ mode. The available list is built to match that layout,
 * and IsEnabled/Enable read and write the mask according to it.
 */
package pelvatia.kdc.sdk;

import java.util.ArrayList;

/**
 * 바코드 종류를 선택하기 위한 class<br>
 * Symbology별 활성/비활성 여부 확인 및 설정, OCR 종류 선택이 가능하다.
 */
public class KDCSymbology implements Cloneable {

    private final String TAG = "KDCSymbology";

    /**
     * The symbologies offered for the current layout. GetAvailableSymbologies returns this list
     * itself, not a copy.
     */
    private ArrayList<KDCConstants.Symbology> _symbologies;

    /**
     * The mask as used by IsEnabled/Enable: index 0 holds data[3] and index 3 holds data[0], and
     * likewise indexes 4..7 hold data[7]..data[4].
     */
    private byte[] _baDSymbology = new byte[8];
    private boolean _isSymbology2D;
    private KDCConstants.MRZMode _mrzMode = KDCConstants.MRZMode.MRZ_MODE_NONE;

    KDCSymbology(byte[] data) {
        _symbologies = new ArrayList<KDCConstants.Symbology>();

        boolean initC = false;

        // Fewer than 4 bytes, or null, leaves an all-zero mask with the non-2D layout. Between 4
        // and 7 bytes fills only the first group and zeroes the rest.
        if (null != data && data.length >= 4) {
            _baDSymbology[0] = data[3];
            _baDSymbology[1] = data[2];
            _baDSymbology[2] = data[1];
            _baDSymbology[3] = data[0];

            // Receiving the second 4-byte group is what selects the 2D layout here. Initialize
            // later chooses the layout from the device model instead.
            if (data.length >= 8) {
                initC = true;
                _baDSymbology[4] = data[7];
                _baDSymbology[5] = data[6];
                _baDSymbology[6] = data[5];
                _baDSymbology[7] = data[4];
            } else {
                _baDSymbology[4] = 0x00;
                _baDSymbology[5] = 0x00;
                _baDSymbology[6] = 0x00;
                _baDSymbology[7] = 0x00;
            }

        } else {
            _baDSymbology[0] = 0x00;
            _baDSymbology[1] = 0x00;
            _baDSymbology[2] = 0x00;
            _baDSymbology[3] = 0x00;
            _baDSymbology[4] = 0x00;
            _baDSymbology[5] = 0x00;
            _baDSymbology[6] = 0x00;
            _baDSymbology[7] = 0x00;
        }

        if (initC) {
            // _mrzMode is still MRZ_MODE_NONE at this point, so the 2D list starts with every OCR
            // entry and MRZ removed.
            this.InitBitsForC();
        } else {
            this.InitBitsForL();
        }
    }

    private void InitBitsForC() {
        _symbologies = KDCConstants.Symbology.GetAllSymbologiesBitC();
        _isSymbology2D = true;

        // OCR entries are offered only in OCR mode and MRZ only in MRZ mode, since both read the
        // low bits of byte 7.
        if (this._mrzMode != KDCConstants.MRZMode.MRZ_MODE_OCR) {
            _symbologies.remove(KDCConstants.Symbology.OCR_OFF);
            _symbologies.remove(KDCConstants.Symbology.OCR_A);
            _symbologies.remove(KDCConstants.Symbology.OCR_B);
            _symbologies.remove(KDCConstants.Symbology.OCR_US_CURRENCY);
            _symbologies.remove(KDCConstants.Symbology.OCR_MICR_E13B);
            _symbologies.remove(KDCConstants.Symbology.OCR_SEMI_FONT);
        }
        if (this._mrzMode != KDCConstants.MRZMode.MRZ_MODE_MRZ) {
            _symbologies.remove(KDCConstants.Symbology.MRZ);
        }
    }

    private void InitBitsForL() {
        _symbologies = KDCConstants.Symbology.GetAllSymbologiesBitL();
        _isSymbology2D = false;
    }

    /**
     * Only the layout and the available list change here; the mask bytes are kept. A null mode is
     * treated as MRZ_MODE_NONE.
     */
    void Initialize(KDCDeviceInfo deviceInfo, KDCConstants.MRZMode mrzMode) {
        if (null == mrzMode) {
            mrzMode = KDCConstants.MRZMode.MRZ_MODE_NONE;
        }

        this._mrzMode = mrzMode;

        if (null != deviceInfo && deviceInfo.IsModel2D()) {
            this.InitBitsForC();
        } else {
            this.InitBitsForL();
        }
    }

    String GetCommand(KDCDeviceInfo deviceInfo) {
        StringBuilder commandBuilder = new StringBuilder();
        // Bytes are written in the reverse of the load order, so the hex follows data[0] to
        // data[3] as received. The second group, after '#', is added only for a 2D model, and the
        // result is upper-cased.
        commandBuilder.append(KDCConverter.ToHexString(_baDSymbology[3]));
        commandBuilder.append(KDCConverter.ToHexString(_baDSymbology[2]));
        commandBuilder.append(KDCConverter.ToHexString(_baDSymbology[1]));
        commandBuilder.append(KDCConverter.ToHexString(_baDSymbology[0]));
        if (null != deviceInfo && deviceInfo.IsModel2D()) {
            commandBuilder.append("#");
            commandBuilder.append(KDCConverter.ToHexString(_baDSymbology[7]));
            commandBuilder.append(KDCConverter.ToHexString(_baDSymbology[6]));
            commandBuilder.append(KDCConverter.ToHexString(_baDSymbology[5]));
            commandBuilder.append(KDCConverter.ToHexString(_baDSymbology[4]));
        }

        return commandBuilder.toString().toUpperCase();
    }

    byte[] GetBytes() {
        // Returns the live array, so a caller's writes change this object's selection.
        return this._baDSymbology;
    }

    ArrayList<KDCConstants.Symbology> getSymbologyTypes(int type) {
        ArrayList<KDCConstants.Symbology> symbologies = new ArrayList<KDCConstants.Symbology>();
        // Filters only the available list by GetType; no match gives an empty list.
        for (KDCConstants.Symbology current : _symbologies) {
            if (current.GetType() == type) {
                symbologies.add(current);
            }
        }
        return symbologies;
    }

    /**
     * Symbology의 활성화 여부 반환
     *
     * @param symbology 확인할 Symbology종류
     * @return 활성화 여부 반환
     */
    public boolean IsEnabled(KDCConstants.Symbology symbology) {
        boolean bRet = true;

        switch (symbology) {
            case OCR_OFF:
            case OCR_A:
            case OCR_B:
            case OCR_US_CURRENCY:
            case OCR_MICR_E13B:
            case OCR_SEMI_FONT:
                bRet = false;
                if (_mrzMode == KDCConstants.MRZMode.MRZ_MODE_OCR) {
                    // The low 3 bits of byte 7 act as a selector, not as flags: 0 means OCR_OFF
                    // and 1 to 5 name one OCR type. For example, byte 7 = 0x0A gives 0x0A & 0x07 =
                    // 2, so only OCR_B reports enabled. Outside OCR mode every OCR entry reports
                    // false.
                    int ocr_bit = _baDSymbology[7] & 0x07;
                    if ((ocr_bit == 0x00 && symbology == KDCConstants.Symbology.OCR_OFF)
                            || (ocr_bit == 0x01 && symbology == KDCConstants.Symbology.OCR_A)
                            || (ocr_bit == 0x02 && symbology == KDCConstants.Symbology.OCR_B)
                            || (ocr_bit == 0x03 && symbology == KDCConstants.Symbology.OCR_US_CURRENCY)
                            || (ocr_bit == 0x04 && symbology == KDCConstants.Symbology.OCR_MICR_E13B)
                            || (ocr_bit == 0x05 && symbology == KDCConstants.Symbology.OCR_SEMI_FONT)) {
                        bRet = true;
                    } else {
                        bRet = false;
                    }
                }
                break;
            case MRZ:
                int mrz_bit = 0;
                if (_mrzMode == KDCConstants.MRZMode.MRZ_MODE_MRZ) {
                    // In MRZ mode bit 0 of byte 7 is the MRZ flag. In any other mode mrz_bit stays
                    // 0, so MRZ reports false.
                    mrz_bit = _baDSymbology[7] & 0x01;
                }

                if (mrz_bit != 0x01) {
                    bRet = false;
                }
                break;

            default:
                int bitNumber = 0;
                if (_isSymbology2D) {
                    bitNumber = symbology.GetBitC();
                } else {
                    bitNumber = symbology.GetBitL();
                }

                // The byte index is bitNumber / 8, so bit 10 lives in byte 1. A bit number of -1
                // means the symbology has no bit in this layout; the short-circuit check returns
                // false before the index is used.
                int significantByte = bitNumber / 8;

                if (bitNumber == -1 || KDCConverter.ByteToUnsignedInt((byte) (_baDSymbology[significantByte] & KDCConverter.MakeByteFromBitNumber(bitNumber))) <= 0) {
                    bRet = false;
                }

                break;
        }

        return bRet;
    }

    /**
     * 지정한 Symbology를 활성화 혹은 비활성화 한다.
     *
     * @param symbology 활성화/비활성화 할 Symbology
     * @param bEnable   활성화 여부
     */
    public void Enable(KDCConstants.Symbology symbology, boolean bEnable) {
        switch (symbology) {
            case OCR_OFF:
            case OCR_A:
            case OCR_B:
            case OCR_US_CURRENCY:
            case OCR_MICR_E13B:
            case OCR_SEMI_FONT:
                if (_mrzMode == KDCConstants.MRZMode.MRZ_MODE_OCR) {
                    if (bEnable) {
                        // Clearing the 3 selector bits first keeps other bits of byte 7 and makes
                        // the new OCR choice replace the old one. OCR_OFF leaves the selector at
                        // 0. A call with bEnable false leaves the bytes unchanged.
                        _baDSymbology[7] = (byte) (_baDSymbology[7] & 0xF8);

                        if (symbology == KDCConstants.Symbology.OCR_A) {
                            _baDSymbology[7] = (byte) (_baDSymbology[7] | 0x01);
                        } else if (symbology == KDCConstants.Symbology.OCR_B) {
                            _baDSymbology[7] = (byte) (_baDSymbology[7] | 0x02);
                        } else if (symbology == KDCConstants.Symbology.OCR_US_CURRENCY) {
                            _baDSymbology[7] = (byte) (_baDSymbology[7] | 0x03);
                        } else if (symbology == KDCConstants.Symbology.OCR_MICR_E13B) {
                            _baDSymbology[7] = (byte) (_baDSymbology[7] | 0x04);
                        } else if (symbology == KDCConstants.Symbology.OCR_SEMI_FONT) {
                            _baDSymbology[7] = (byte) (_baDSymbology[7] | 0x05);
                        }
                    }
                }
                break;
            case MRZ:
                // Only bit 0 of byte 7 is set or cleared, and only in MRZ mode; in other modes the
                // call changes nothing.
                if (_mrzMode == KDCConstants.MRZMode.MRZ_MODE_MRZ) {
                    if (bEnable) {
                        _baDSymbology[7] = (byte) (_baDSymbology[7] | 0x01);
                    } else {
                        _baDSymbology[7] = (byte) (_baDSymbology[7] & (~0x01));
                    }
                }

                break;
            default:

                int bitNumber = 0;
                if (_isSymbology2D) {
                    bitNumber = symbology.GetBitC();
                } else {
                    bitNumber = symbology.GetBitL();
                }

                int significantByte = bitNumber / 8;

                // Symbologies with no bit in the current layout (-1) are left untouched.
                if (bitNumber != -1) {
                    if (bEnable) {
                        _baDSymbology[significantByte] = (byte) (_baDSymbology[significantByte] | KDCConverter.MakeByteFromBitNumber(bitNumber));
                    } else {
                        _baDSymbology[significantByte] = (byte) (_baDSymbology[significantByte] & (~KDCConverter.MakeByteFromBitNumber(bitNumber)));
                    }
                }

                break;
        }
    }

    /**
     * 현재 디바이스에서 가능한 Symbology들 반환
     *
     * @return 사용 가능 <code> Symbology </code>디바이스 별로 지원되는 Symbology들 반환
     */
    public ArrayList<KDCConstants.Symbology> GetAvailableSymbologies() {
        return _symbologies;
    }

    /**
     * 현재 활성화 되어있는 Symbology들 반환
     *
     * @return 활성화 되어있는 Symbology list
     */
    public ArrayList<KDCConstants.Symbology> GetSelectedSymbologies() {
        ArrayList<KDCConstants.Symbology> selectedSymbologies = new ArrayList<KDCConstants.Symbology>();
        for (KDCConstants.Symbology current : _symbologies) {
            // The result keeps the order of the available list and holds only the entries
            // IsEnabled accepts.
            if (this.IsEnabled(current)) {
                selectedSymbologies.add(current);
            }
        }

        return selectedSymbologies;
    }

    @Override
    public KDCSymbology clone() throws CloneNotSupportedException {
        // Copies the bytes, and the mode comes from super.clone. The available list is rebuilt
        // for the layout with the same OCR/MRZ filtering as Initialize.
        KDCSymbology cloneObj = (KDCSymbology) super.clone();
        // super.clone copies only the array reference, so a new array is needed; without it both
        // objects would share one mask.
        cloneObj._baDSymbology = new byte[8];
        System.arraycopy(this._baDSymbology, 0, cloneObj._baDSymbology, 0, this._baDSymbology.length);
        cloneObj._isSymbology2D = this._isSymbology2D;
        if (cloneObj._isSymbology2D) {
            cloneObj.InitBitsForC();
        } else {
            cloneObj._symbologies = KDCConstants.Symbology.GetAllSymbologiesBitL();
        }

        return cloneObj;
    }
}
