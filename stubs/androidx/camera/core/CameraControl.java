package androidx.camera.core;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

/**
 * Stand-in for CameraX's CameraControl (CameraX is a device). The file camera has no flash unit
 * and a fixed focus: turning the torch on and focusing fail, turning the torch off succeeds.
 */
public final class CameraControl {

    CameraControl() {
    }

    public ListenableFuture<Void> enableTorch(boolean torch) {
        return torch ? Futures.immediateFailedFuture(new IllegalStateException("No flash unit")) : Futures.immediateFuture(null);
    }

    public ListenableFuture<Void> startFocusAndMetering(FocusMeteringAction action) {
        return Futures.immediateFailedFuture(new IllegalStateException("Fixed-focus camera"));
    }
}
