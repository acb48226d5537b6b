/*
 * Stand-in for the outside camera-decoder library, written from its callers in this SDK. It
 * keeps what it is told and decodes nothing; it stays out of the packaged jar.
 */
package com.honeywell.barcode;

import android.graphics.Point;

/**
 * Where a barcode lies in the camera image.
 */
public class BarcodeBounds {

    private final Point topLeft, topRight, bottomLeft, bottomRight;
    private final int imageWidth, imageHeight;

    public BarcodeBounds(Point topLeft, Point topRight, Point bottomLeft, Point bottomRight, int imageWidth, int imageHeight) {
        this.topLeft = topLeft;
        this.topRight = topRight;
        this.bottomLeft = bottomLeft;
        this.bottomRight = bottomRight;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
    }

    public Point getTopLeft() { return topLeft; }

    public Point getTopRight() { return topRight; }

    public Point getBottomLeft() { return bottomLeft; }

    public Point getBottomRight() { return bottomRight; }

    public int getOriginalImageWidth() { return imageWidth; }

    public int getOriginalImageHeight() { return imageHeight; }
}
