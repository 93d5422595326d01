package androidx.camera.core;

import android.graphics.ImageFormat;
import android.media.Image;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

/**
 * Part of the CameraX stand-in: one frame of the file camera, read from an image file and
 * converted to YUV_420_888 (BT.601 full range, chroma taken from the top-left pixel of each 2x2
 * block). Closing it tells the camera the frame is released.
 */
final class FileFrame extends Image {
    final int[] argb;
    private final int width;
    private final int height;
    private final long timestamp;
    private final Plane[] planes;
    private final CountDownLatch released = new CountDownLatch(1);

    private FileFrame(BufferedImage picture) {
        width = picture.getWidth();
        height = picture.getHeight();
        timestamp = System.nanoTime();
        argb = picture.getRGB(0, 0, width, height, null, 0, width);
        int chromaWidth = (width + 1) / 2;
        byte[] y = new byte[width * height];
        byte[] u = new byte[chromaWidth * ((height + 1) / 2)];
        byte[] v = new byte[u.length];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int pixel = argb[row * width + col];
                int r = (pixel >> 16) & 0xff, g = (pixel >> 8) & 0xff, b = pixel & 0xff;
                y[row * width + col] = (byte) Math.round(0.299 * r + 0.587 * g + 0.114 * b);
                if (row % 2 == 0 && col % 2 == 0) {
                    int c = (row / 2) * chromaWidth + col / 2;
                    u[c] = (byte) Math.round(128 - 0.168736 * r - 0.331264 * g + 0.5 * b);
                    v[c] = (byte) Math.round(128 + 0.5 * r - 0.418688 * g - 0.081312 * b);
                }
            }
        }
        planes = new Plane[]{new FramePlane(y, width), new FramePlane(u, chromaWidth), new FramePlane(v, chromaWidth)};
    }

    /**
     * Reads the file at path; null when there is no path or no readable image there.
     */
    static FileFrame read(String path) {
        if (path == null) return null;
        try {
            BufferedImage picture = ImageIO.read(new File(path));
            return picture == null ? null : new FileFrame(picture);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Blocks until the frame is closed.
     */
    void awaitRelease() throws InterruptedException {
        released.await();
    }

    @Override
    public int getFormat() {
        return ImageFormat.YUV_420_888;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    /** The frame is stored upright, untransformed. */
    @Override
    public int getTransform() {
        return 0;
    }

    /** The frame is not scaled. */
    @Override
    public int getScalingMode() {
        return 0;
    }

    @Override
    public Plane[] getPlanes() {
        return planes;
    }

    @Override
    public void close() {
        released.countDown();
    }

    private static final class FramePlane extends Plane {
        private final byte[] data;
        private final int rowStride;

        FramePlane(byte[] data, int rowStride) {
            this.data = data;
            this.rowStride = rowStride;
        }

        @Override
        public int getRowStride() {
            return rowStride;
        }

        @Override
        public int getPixelStride() {
            return 1;
        }

        @Override
        public ByteBuffer getBuffer() {
            return ByteBuffer.wrap(data).asReadOnlyBuffer();
        }
    }
}
