package androidx.camera.core;

/**
 * Stand-in for CameraX's UseCase (CameraX is a device): something bound to a camera that is
 * handed each frame the camera captures.
 */
public abstract class UseCase {

    /**
     * Called on the camera's thread for each captured frame.
     */
    abstract void deliver(FileFrame frame) throws InterruptedException;
}
