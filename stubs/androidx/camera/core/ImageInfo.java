package androidx.camera.core;

/**
 * Stand-in for CameraX's ImageInfo (CameraX is a device): metadata of a delivered frame.
 */
public final class ImageInfo {
    private final int rotationDegrees;

    ImageInfo(int rotationDegrees) {
        this.rotationDegrees = rotationDegrees;
    }

    /**
     * Clockwise rotation that makes the frame upright.
     */
    public int getRotationDegrees() {
        return rotationDegrees;
    }
}
