/*
 * Stand-in for the outside camera-decoder library, written from its callers in this SDK. It
 * keeps what it is told and decodes nothing; it stays out of the packaged jar.
 */
package com.honeywell.plugins;

import android.content.Context;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.view.WindowManager;

/**
 * Screen and image helpers of the decoder.
 */
public class SwiftPluginHelper {

    private SwiftPluginHelper() {
    }

    public static int getScreenRotation(Context context) {
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
    }

    public static void beep(Context context) {
        new ToneGenerator(AudioManager.STREAM_MUSIC, 100).startTone(ToneGenerator.TONE_PROP_BEEP, 150);
    }

    public static Point imgCoordToViewCoord(Point point, int viewWidth, int viewHeight, int imageWidth, int imageHeight, int rotation) {
        return imgCoordToViewCoord(point, viewWidth, viewHeight, imageWidth, imageHeight, rotation, false);
    }

    /**
     * Turns the image point by rotation quarter turns clockwise, mirrors it if asked, then scales
     * it to the view.
     */
    public static Point imgCoordToViewCoord(Point point, int viewWidth, int viewHeight, int imageWidth, int imageHeight, int rotation, boolean isMirror) {
        int x = point.x, y = point.y, width = imageWidth, height = imageHeight;
        for (int turn = 0; turn < (rotation & 3); turn++) {
            int turnedX = height - y;
            y = x;
            x = turnedX;
            int turnedWidth = height;
            height = width;
            width = turnedWidth;
        }
        if (isMirror) x = width - x;
        return new Point(x * viewWidth / width, y * viewHeight / height);
    }
}
