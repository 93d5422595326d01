package com.google.mlkit.vision.common;

import android.media.Image;

import java.nio.ByteBuffer;

/**
 * Stand-in for ML Kit's InputImage (ML Kit's detectors are native code that cannot load here): the
 * luminance of a frame, copied from its first plane (Y of YUV_420_888) and turned upright.
 */
public final class InputImage {
    private final byte[] luminance;
    private final int width;
    private final int height;
    private final int rotationDegrees;

    private InputImage(byte[] luminance, int width, int height, int rotationDegrees) {
        this.luminance = luminance;
        this.width = width;
        this.height = height;
        this.rotationDegrees = rotationDegrees;
    }

    /**
     * @param rotationDegrees clockwise rotation (0, 90, 180 or 270) that makes the frame upright
     */
    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        final int w = image.getWidth();
        final int h = image.getHeight();
        final Image.Plane plane = image.getPlanes()[0];
        final ByteBuffer buffer = plane.getBuffer();
        final boolean sideways = rotationDegrees % 180 != 0;
        final byte[] upright = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                final byte value = buffer.get(y * plane.getRowStride() + x * plane.getPixelStride());
                switch (rotationDegrees) {
                    case 90: upright[x * h + (h - 1 - y)] = value; break;
                    case 180: upright[(h - 1 - y) * w + (w - 1 - x)] = value; break;
                    case 270: upright[(w - 1 - x) * h + y] = value; break;
                    default: upright[y * w + x] = value;
                }
            }
        }
        return new InputImage(upright, sideways ? h : w, sideways ? w : h, rotationDegrees);
    }

    /**
     * Upright luminance, one byte a pixel, row by row.
     */
    public byte[] getLuminance() {
        return luminance;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRotationDegrees() {
        return rotationDegrees;
    }
}
