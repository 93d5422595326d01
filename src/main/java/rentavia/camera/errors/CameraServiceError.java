/*
 * Checked exception for camera service failures that carries only a message.
 */
package rentavia.camera.errors;

import javax.annotation.Nonnull;

public class CameraServiceError extends Exception {
    public CameraServiceError(@Nonnull String errorMessage) {
        super(errorMessage);
    }
}
