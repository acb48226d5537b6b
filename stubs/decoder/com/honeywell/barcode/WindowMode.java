/*
 * Stand-in for the outside camera-decoder library, written from its callers in this SDK. It
 * keeps what it is told and decodes nothing; it stays out of the packaged jar.
 */
package com.honeywell.barcode;

/**
 * Whether the whole image or only the window is decoded; in the order of the SDK's own modes.
 */
public enum WindowMode {
    FULL,
    WINDOW
}
