/*
 * Stand-in for the outside camera-decoder library, written from its callers in this SDK. It
 * keeps what it is told and decodes nothing; it stays out of the packaged jar.
 */
package com.honeywell.barcode;

/**
 * One decoded barcode.
 */
public class HSMDecodeResult {

    private final String data;
    private final int symbologyId;
    private final int symbologyIdEx;
    private final char codeId;
    private final BarcodeBounds bounds;

    public HSMDecodeResult(String data, int symbologyId, int symbologyIdEx, char codeId, BarcodeBounds bounds) {
        this.data = data;
        this.symbologyId = symbologyId;
        this.symbologyIdEx = symbologyIdEx;
        this.codeId = codeId;
        this.bounds = bounds;
    }

    public String getBarcodeData() { return data; }

    public int getBarcodeDataLength() { return data == null ? 0 : getBarcodeDataBytes().length; }

    public byte[] getBarcodeDataBytes() { return data == null ? new byte[0] : data.getBytes(); }

    public int getSymbologyId() { return symbologyId; }

    public int getSymbologyIdEx() { return symbologyIdEx; }

    public char getCodeId() { return codeId; }

    public BarcodeBounds getBarcodeBounds() { return bounds; }
}
