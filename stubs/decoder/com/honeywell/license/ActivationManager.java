/*
 * Stand-in for the outside camera-decoder library, written from its callers in this SDK. It
 * keeps what it is told and decodes nothing; it stays out of the packaged jar.
 */
package com.honeywell.license;

import android.content.Context;

/**
 * The decoder's licence. This stand-in holds no licence and refuses every key.
 */
public class ActivationManager {

    private ActivationManager() {
    }

    public static boolean isActivated(Context context) {
        return false;
    }

    public static ActivationResult activate(Context context, String licenceKey) {
        return ActivationResult.FAILED_INVALID_KEY;
    }
}
