package androidx.camera.core;

import android.media.Image;

/**
 * Stand-in for CameraX's ImageProxy (CameraX is a device): a frame handed to an analyzer. The
 * camera sends no further frame until this one is closed.
 */
public final class ImageProxy implements AutoCloseable {
    private final FileFrame image;
    private final ImageInfo imageInfo;

    ImageProxy(FileFrame image, ImageInfo imageInfo) {
        this.image = image;
        this.imageInfo = imageInfo;
    }

    public Image getImage() {
        return image;
    }

    public ImageInfo getImageInfo() {
        return imageInfo;
    }

    @Override
    public void close() {
        image.close();
    }
}
