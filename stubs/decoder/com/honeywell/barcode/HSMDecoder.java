/*
 * Stand-in for the outside camera-decoder library, written from its callers in this SDK. It
 * keeps what it is told and decodes nothing; it stays out of the packaged jar.
 */
package com.honeywell.barcode;

import android.content.Context;

import com.honeywell.plugins.decode.DecodeResultListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The process-wide decoder. Results reach the listeners only when a caller feeds them.
 */
public class HSMDecoder {

    public static final int DEC_RESULT_SUCCESS = 1;

    private static HSMDecoder instance;

    private final List<DecodeResultListener> listeners = new CopyOnWriteArrayList<>();
    private final Set<Integer> symbologies = new HashSet<>();
    private final Map<Integer, Integer> properties = new HashMap<>();
    private int[] window = new int[4];
    private WindowMode windowMode = WindowMode.values()[0];
    private ActiveCamera activeCamera = ActiveCamera.REAR_FACING;
    private boolean flashOnDecode, sound, aimer, decoding = true, scanning;
    private int aimerColor, overlayTextColor, ocrActiveTemplate;
    private String overlayText;
    private byte[] ocrUserTemplate;

    private HSMDecoder() {
    }

    public static synchronized HSMDecoder getInstance(Context context) {
        if (instance == null) instance = new HSMDecoder();
        return instance;
    }

    public static synchronized void disposeInstance() {
        instance = null;
    }

    /**
     * In this stub scanBarcode only sets the flag and opens no camera, unlike the library, which
     * starts a camera scan; results arrive only through feedResults.
     */
    public void scanBarcode() {
        scanning = true;
    }

    /**
     * Hands decoded results to the listeners, as the camera would after scanBarcode.
     */
    public void feedResults(HSMDecodeResult... results) {
        scanning = false;
        if (!decoding) return;
        for (DecodeResultListener listener : listeners) listener.onHSMDecodeResult(results);
    }

    public boolean isScanning() { return scanning; }

    public void addResultListener(DecodeResultListener listener) { listeners.add(listener); }

    public void removeResultListener(DecodeResultListener listener) { listeners.remove(listener); }

    public void enableFlashOnDecode(boolean enable) { flashOnDecode = enable; }

    public boolean isFlashOnDecodeEnabled() { return flashOnDecode; }

    public void enableSound(boolean enable) { sound = enable; }

    public void enableAimer(boolean enable) { aimer = enable; }

    public void setAimerColor(int color) { aimerColor = color; }

    public void setOverlayText(String text) { overlayText = text; }

    public void setOverlayTextColor(int color) { overlayTextColor = color; }

    public void enableDecoding(boolean enable) { decoding = enable; }

    public boolean isDecodingEnabled() { return decoding; }

    public void setOCRActiveTemplate(int template) { ocrActiveTemplate = template; }

    public void setOCRUserTemplate(byte[] template) { ocrUserTemplate = template; }

    public void enableSymbology(int id) { symbologies.add(id); }

    public void disableSymbology(int id) { symbologies.remove(id); }

    public boolean isSymbologyEnabled(int id) { return symbologies.contains(id); }

    public int setDecoderProperty(int id, int value) {
        properties.put(id, value);
        return DEC_RESULT_SUCCESS;
    }

    public int getDecoderProperty(int id) {
        Integer value = properties.get(id);
        return value == null ? 0 : value;
    }

    public void setWindow(int left, int right, int top, int bottom) { window = new int[] { left, right, top, bottom }; }

    public int[] getWindow() { return window.clone(); }

    public void setWindowMode(WindowMode mode) { windowMode = mode; }

    public WindowMode getWindowMode() { return windowMode; }

    public void setActiveCamera(ActiveCamera camera) { activeCamera = camera; }
}
