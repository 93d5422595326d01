package androidx.camera.lifecycle;

import android.app.Activity;
import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for CameraX's ProcessCameraProvider (CameraX is a device): the process's cameras. Every
 * lens is a file camera (see Camera), which runs while its owner activity lives and until unbound.
 */
public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    private final List<Camera> cameras = new ArrayList<>();

    private ProcessCameraProvider() {
    }

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return Futures.immediateFuture(INSTANCE);
    }

    public synchronized Camera bindToLifecycle(Activity owner, CameraSelector selector, UseCase... useCases) {
        Camera camera = new Camera(owner, useCases);
        cameras.add(camera);
        return camera;
    }

    public synchronized void unbindAll() {
        for (Camera camera : cameras) {
            camera.close();
        }
        cameras.clear();
    }
}
