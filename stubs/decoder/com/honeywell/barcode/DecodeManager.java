/*
 * Stand-in for the outside camera-decoder library, written from its callers in this SDK. It
 * keeps what it is told and decodes nothing; it stays out of the packaged jar.
 */
package com.honeywell.barcode;

/**
 * Owner of the decoding engine behind the decoder.
 */
public class DecodeManager {

    private DecodeManager() {
    }

    /**
     * Releases the engine, and with it the decoder.
     */
    public static void destroyInstance() {
        HSMDecoder.disposeInstance();
    }
}
