/*
 * Stand-in for the outside camera-decoder library, written from its callers in this SDK. It
 * keeps what it is told and decodes nothing; it stays out of the packaged jar.
 */
package com.honeywell.barcode;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The camera preview an app shows; here a plain view that remembers whether it scans.
 */
public class HSMDecodeComponent extends View {

    private boolean scanning;

    public HSMDecodeComponent(Context context) { super(context); }

    public HSMDecodeComponent(Context context, AttributeSet attrs) { super(context, attrs); }

    public HSMDecodeComponent(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    public void enableScanning(boolean enable) { scanning = enable; }

    public boolean isScanning() { return scanning; }
}
