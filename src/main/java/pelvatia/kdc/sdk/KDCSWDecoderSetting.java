/*
 * Collects decoder options in a map from string keys to loosely typed values, and getSettings
 * hands that map to package code by reference. Each setter overwrites its key, except EnableSymbol
 * and DisableSymbol, which append to separate lists that grow across calls and keep duplicates.
 * The typed getters return false or null for keys that were never set. The class is Serializable,
 * so every stored value must be serializable as well.
 */
package pelvatia.kdc.sdk;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KDCSWDecoderSetting implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Value types per key: Boolean, Integer, String, byte[], int[], List<Integer>, or the
     * window-mode enum. The typed getters cast to these types, so a different type stored under a
     * key throws ClassCastException when it is read.
     */
    private Map<String, Object> settings;

    /**
     * Each key's string value is the same as its constant name.
     */
    static class Key {
        static final String ENABLE_FLASH_ON_DECODE = "ENABLE_FLASH_ON_DECODE";
        static final String ENABLE_SOUND = "ENABLE_SOUND";
        static final String ENABLE_AIMER = "ENABLE_AIMER";
        static final String AIMER_COLOR = "AIMER_COLOR";
        static final String OVERLAY_TEXT = "OVERLAY_TEXT";
        static final String OVERLAY_TEXT_COLOR = "OVERLAY_TEXT_COLOR";
        static final String ENABLE_DECODE = "ENABLE_DECODE";
        static final String ENABLE_SYMBOL = "ENABLE_SYMBOL";
        static final String DISABLE_SYMBOL = "DISABLE_SYMBOL";
        static final String SET_OCR_ACTIVE_TEMPLATE = "SET_OCR_ACTIVE_TEMPLATE";
        static final String SET_OCR_USER_TEMPLATE = "SET_OCR_USER_TEMPLATE";
        static final String SET_ACTIVE_CAMERA = "SET_ACTIVE_CAMERA";
        static final String WINDOW_RECT = "WINDOW_RECT";
        static final String WINDOW_MODE = "WINDOW_MODE";
        static final String FULL_RESOLUTION = "FULL_RESOLUTION";
    }

    public KDCSWDecoderSetting() {
        this.settings = new HashMap<>();
    }

    public void EnableFlashOnDecode(boolean isEnable) {
        this.settings.put(Key.ENABLE_FLASH_ON_DECODE, isEnable);
    }

    public void EnableSound(boolean isEnable) {
        this.settings.put(Key.ENABLE_SOUND, isEnable);
    }

    public void EnableAimer(boolean isEnable) {
        this.settings.put(Key.ENABLE_AIMER, isEnable);
    }

    public void SetAimerColor(int aimerColor) {
        this.settings.put(Key.AIMER_COLOR, aimerColor);
    }

    public void SetOverlayText(String overlayText) {
        this.settings.put(Key.OVERLAY_TEXT, overlayText);
    }

    public void SetOverlayTextColor(int overlayTextColor) {
        this.settings.put(Key.OVERLAY_TEXT_COLOR, overlayTextColor);
    }

    public void EnableDecoding(boolean isEnableDecoding) {
        this.settings.put(Key.ENABLE_DECODE, isEnableDecoding);
    }

    public void SetOCRActiveTemplate(int ocrActiveTemplateIdx) {
        this.settings.put(Key.SET_OCR_ACTIVE_TEMPLATE, ocrActiveTemplateIdx);
    }

    /**
     * The array is stored by reference, so later changes the caller makes to it show through the
     * settings.
     */
    public void SetOCRUserTemplate(byte[] ocrUserTemplateData) {
        this.settings.put(Key.SET_OCR_USER_TEMPLATE, ocrUserTemplateData);
    }

    /**
     * Appends rather than replaces: calling EnableSymbol(5) twice stores [5, 5].
     */
    public void EnableSymbol(int symbol) {

        List<Integer> enableSymbolList;

        // An existing list is changed in place, and the put stores that same list again; a new
        // list is made only for the first call.
        if (this.settings.get(Key.ENABLE_SYMBOL) != null) {
            enableSymbolList = (List<Integer>) this.settings.get(Key.ENABLE_SYMBOL);
        } else {
            enableSymbolList = new ArrayList<>();
        }

        enableSymbolList.add(symbol);

        this.settings.put(Key.ENABLE_SYMBOL, enableSymbolList);
    }

    /**
     * An empty array still stores an empty list under the key.
     */
    public void EnableSymbol(int[] symbol) {

        List<Integer> enableSymbolList;

        if (this.settings.get(Key.ENABLE_SYMBOL) != null) {
            enableSymbolList = (List<Integer>) this.settings.get(Key.ENABLE_SYMBOL);
        } else {
            enableSymbolList = new ArrayList<>();
        }

        for (int value : symbol) {
            enableSymbolList.add(value);
        }

        this.settings.put(Key.ENABLE_SYMBOL, enableSymbolList);
    }

    /**
     * Keeps its own list; nothing here removes a disabled symbol from the enable list, and
     * IsSymbologyEnabled reads only the enable list.
     */
    public void DisableSymbol(int symbol) {

        List<Integer> enableSymbolList;

        if (this.settings.get(Key.DISABLE_SYMBOL) != null) {
            enableSymbolList = (List<Integer>) this.settings.get(Key.DISABLE_SYMBOL);
        } else {
            enableSymbolList = new ArrayList<>();
        }

        enableSymbolList.add(symbol);

        this.settings.put(Key.DISABLE_SYMBOL, enableSymbolList);
    }

    public void DisableSymbol(int[] symbol) {

        List<Integer> enableSymbolList;

        if (this.settings.get(Key.DISABLE_SYMBOL) != null) {
            enableSymbolList = (List<Integer>) this.settings.get(Key.DISABLE_SYMBOL);
        } else {
            enableSymbolList = new ArrayList<>();
        }

        for (int value : symbol) {
            enableSymbolList.add(value);
        }

        this.settings.put(Key.DISABLE_SYMBOL, enableSymbolList);
    }

    public void SetActiveCameraType(KDCSWConstants.KDCSWDecoderCameraType cameraType) {
        // Stores the ordinal, not the enum, so reordering the enum's constants changes the stored
        // number.
        this.settings.put(Key.SET_ACTIVE_CAMERA, cameraType.ordinal());
    }

    public void SetWindow(int left, int right, int top, int bottom) {
        // The order is left, right, top, bottom, so readers of WINDOW_RECT must index it that way.
        int[] window = {left, right, top, bottom};
        this.settings.put(Key.WINDOW_RECT, window);
    }

    public void SetWindowMode(KDCSWConstants.KDCSWDecoderWindowMode windowMode) {
        // Stores the enum itself, unlike SetActiveCameraType, which is what GetWindowMode casts
        // back to.
        this.settings.put(Key.WINDOW_MODE, windowMode);
    }

    public void EnableFullResolutionDecoding(boolean isEnable) {
        this.settings.put(Key.FULL_RESOLUTION, isEnable);
    }

    Map<String, Object> getSettings() {
        // Returns the live map, so changes made by the caller change these settings.
        return settings;
    }

    int[] getAllSymbol(){

        // A new array is built on each call, so a caller may modify the result without affecting
        // later calls.
        int[] all_symbol = {
                436273169, 436273156, 436273157, 436277249, 436277250, 436277251, 436277254, 436277255,
                436281345, 436281347, 436281348, 436285441, 436285443, 436285444, 436285447, 436289537, 436293633,
                436289541, 436297729, 436232193, 436305921, 436310017, 436314113, 436318209, 436322305, 436326401,
                436330497, 436334593, 436338689, 436342785, 436346881, 436346882, 436346883, 436350977, 436355073,
                436359169, 436363265, 436363268, 436367361, 436371457, 436375553, 1073808386, 436379649, 436400129,
                437649409, 437653505, 436383745, 436387841, 437256193, 436391937, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12,
                13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30
        };

        return all_symbol;
    }

    String[] getAllKey(){

        // Contains each of the 15 keys defined in Key exactly once.
        String[] all_key = {
                Key.ENABLE_FLASH_ON_DECODE, Key.ENABLE_SOUND, Key.ENABLE_AIMER, Key.AIMER_COLOR, Key.OVERLAY_TEXT, Key.OVERLAY_TEXT_COLOR,
                Key.ENABLE_DECODE, Key.SET_OCR_ACTIVE_TEMPLATE, Key.SET_OCR_USER_TEMPLATE, Key.ENABLE_SYMBOL, Key.DISABLE_SYMBOL,
                Key.SET_ACTIVE_CAMERA, Key.WINDOW_RECT, Key.WINDOW_MODE, Key.FULL_RESOLUTION
        };

        return all_key;
    }

    public boolean IsFlashOnDecodeEnabled() {

        boolean bRet = false;

        if (this.settings.containsKey(Key.ENABLE_FLASH_ON_DECODE)) {
            // The setters always store a boxed boolean under this key, so the unboxing cast never
            // sees null.
            bRet = (Boolean) this.settings.get(Key.ENABLE_FLASH_ON_DECODE);
        }

        return bRet;
    }

    public boolean IsDecodingEnabled() {

        boolean bRet = false;

        if (this.settings.containsKey(Key.ENABLE_DECODE)) {
            bRet = (Boolean) this.settings.get(Key.ENABLE_DECODE);
        }

        return bRet;
    }

    /**
     * Linear scan of the enable list only: after EnableSymbol(new int[]{3, 7}), 7 gives true and 4
     * gives false, whether or not DisableSymbol was called.
     */
    public boolean IsSymbologyEnabled(int symbology) {

        boolean bRet = false;

        if (this.settings.containsKey(Key.ENABLE_SYMBOL)) {

            List<Integer> enabledSymbols;
            enabledSymbols = (List<Integer>) this.settings.get(Key.ENABLE_SYMBOL);

            for (int enabledSymbol : enabledSymbols) {
                if (enabledSymbol == symbology) {
                    bRet = true;
                    break;
                }
            }
        }

        return bRet;
    }

    public int[] GetWindow() {
        // Returns the stored array itself rather than a copy, in left, right, top, bottom order.
        return this.settings.containsKey(Key.WINDOW_RECT) ? (int[]) this.settings.get(Key.WINDOW_RECT) : null;
    }

    public KDCSWConstants.KDCSWDecoderWindowMode GetWindowMode() {
        return this.settings.containsKey(Key.WINDOW_MODE) ? (KDCSWConstants.KDCSWDecoderWindowMode) this.settings.get(Key.WINDOW_MODE) : null;
    }
}
