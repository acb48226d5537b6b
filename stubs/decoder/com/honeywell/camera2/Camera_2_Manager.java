/*
 * Stand-in for the outside camera-decoder library, written from its callers in this SDK. It
 * keeps what it is told and decodes nothing; it stays out of the packaged jar.
 */
package com.honeywell.camera2;

import android.content.Context;

/**
 * The camera2 settings of the decoder.
 */
public class Camera_2_Manager {

    private static Camera_2_Manager instance;

    private boolean fullResolutionDecoding;

    public static synchronized Camera_2_Manager getInstance(Context context) {
        if (instance == null) instance = new Camera_2_Manager();
        return instance;
    }

    public void setFullResolutionDecoding(boolean enable) { fullResolutionDecoding = enable; }

    public boolean isFullResolutionDecoding() { return fullResolutionDecoding; }
}
