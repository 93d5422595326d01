package androidx.camera.core;

/**
 * Stand-in for CameraX's MeteringPoint (CameraX is a device): a point of the frame in normalized
 * coordinates, 0 to 1 from the top left.
 */
public final class MeteringPoint {
    private final float x;
    private final float y;

    MeteringPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
