package pelvatia.kdc.sdk;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Decode options of a reader, one bit each. 2D readers keep two 32-bit words (bitC 0-31 in the
 * first, bitC 32-62 in the second); other readers keep one word of bitL positions.
 */
public class KDCBarcodeOption {

    private ArrayList<KDCConstants.BarcodeOption> _options;

    private int[] _words = new int[2];
    private boolean _isOption2D;

    KDCBarcodeOption(byte[] data) {
        // Each word arrives big-endian. Fewer than 4 bytes give all zeros in the L layout.
        if (null != data && data.length >= 4) {
            _words[0] = KDCConverter.ToInt32(new byte[]{data[0], data[1], data[2], data[3]});
            if (data.length >= 8) {
                _words[1] = KDCConverter.ToInt32(new byte[]{data[4], data[5], data[6], data[7]});
            }
        }
        InitBits(null != data && data.length >= 8);
    }

    private void InitBits(boolean is2D) {
        _isOption2D = is2D;
        _options = is2D ? KDCConstants.BarcodeOption.GetAllBarcodeOptionsBitC() : KDCConstants.BarcodeOption.GetAllBarcodeOptionsBitL();
    }

    void Initialize(KDCDeviceInfo deviceInfo) {
        InitBits(null != deviceInfo && deviceInfo.IsModel2D());
    }

    String GetCommand(KDCDeviceInfo deviceInfo) {
        String command = String.format(Locale.ENGLISH, "%08X", _words[0]);
        if (null != deviceInfo && deviceInfo.IsModel2D()) {
            command += "#" + String.format(Locale.ENGLISH, "%08X", _words[1]);
        }
        return command;
    }

    /**
     * The bit of an option in this layout, or -1 when the layout does not have it.
     */
    private int GetBit(KDCConstants.BarcodeOption option) {
        return _isOption2D ? option.GetBitC() : option.GetBitL();
    }

    public boolean IsEnabled(KDCConstants.BarcodeOption option) {
        int bit = GetBit(option);
        return bit >= 0 && (_words[bit / 32] & (1 << (bit % 32))) != 0;
    }

    public void Enable(KDCConstants.BarcodeOption option, boolean bEnable) {
        int bit = GetBit(option);
        if (bit < 0) return;
        if (bEnable) {
            _words[bit / 32] |= 1 << (bit % 32);
        } else {
            _words[bit / 32] &= ~(1 << (bit % 32));
        }
    }

    public ArrayList<KDCConstants.BarcodeOption> GetAvailableBarcodeOptions() {
        return _options;
    }

    public ArrayList<KDCConstants.BarcodeOption> GetSelectedBarcodeOptions() {
        ArrayList<KDCConstants.BarcodeOption> selectedOptions = new ArrayList<KDCConstants.BarcodeOption>();
        for (KDCConstants.BarcodeOption current : _options) {
            if (this.IsEnabled(current)) {
                selectedOptions.add(current);
            }
        }
        return selectedOptions;
    }
}
