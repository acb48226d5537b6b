/*
 * Stand-in for the outside camera-decoder library, written from its callers in this SDK. It
 * keeps what it is told and decodes nothing; it stays out of the packaged jar.
 */
package com.honeywell.barcode;

public enum ActiveCamera {
    REAR_FACING,
    FRONT_FACING
}
