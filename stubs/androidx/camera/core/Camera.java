package androidx.camera.core;

import android.app.Activity;

/**
 * Stand-in for a CameraX camera (CameraX is a device): while open and while its owner activity is
 * neither finishing nor destroyed, it reads a frame from the image file named by the system
 * property "camera.frames" every FRAME_INTERVAL_MS and hands it to its use cases. No frame is
 * taken while the property is unset or the file is not a readable image.
 */
public final class Camera {
    public static final String FRAMES_PROPERTY = "camera.frames";
    private static final long FRAME_INTERVAL_MS = 100;

    private final CameraControl cameraControl = new CameraControl();
    private final Activity owner;
    private final UseCase[] useCases;
    private final Thread thread;
    private volatile boolean open = true;

    public Camera(Activity owner, UseCase... useCases) {
        this.owner = owner;
        this.useCases = useCases.clone();
        this.thread = new Thread(this::capture, "file-camera");
        thread.setDaemon(true);
        thread.start();
    }

    public CameraControl getCameraControl() {
        return cameraControl;
    }

    public void close() {
        open = false;
        thread.interrupt();
    }

    private void capture() {
        try {
            while (open && !owner.isFinishing() && !owner.isDestroyed()) {
                FileFrame frame = FileFrame.read(System.getProperty(FRAMES_PROPERTY));
                if (frame != null) {
                    for (UseCase useCase : useCases) {
                        useCase.deliver(frame);
                    }
                }
                Thread.sleep(FRAME_INTERVAL_MS);
            }
        } catch (InterruptedException e) {
            // closed
        }
    }
}
