package androidx.camera.core;

import android.graphics.Bitmap;
import android.util.Size;

/**
 * Stand-in for CameraX's Preview (CameraX is a device): hands each frame, as a bitmap, to the
 * surface provider that shows it.
 */
public final class Preview extends UseCase {
    private volatile SurfaceProvider surfaceProvider;

    private Preview() {
    }

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        this.surfaceProvider = surfaceProvider;
    }

    @Override
    void deliver(FileFrame frame) {
        SurfaceProvider provider = surfaceProvider;
        if (provider != null) {
            provider.onFrame(Bitmap.createBitmap(frame.argb, frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888));
        }
    }

    /**
     * Receives the frames to show, on the camera's thread.
     */
    public interface SurfaceProvider {
        void onFrame(Bitmap frame);
    }

    public static final class Builder {

        /**
         * The file camera has a single resolution, the file's, which is what it delivers.
         */
        public Builder setTargetResolution(Size resolution) {
            return this;
        }

        public Preview build() {
            return new Preview();
        }
    }
}
