package rentavia.camera.model;

import javax.annotation.Nonnull;

/**
 * This class is a POJO used to represent a Rentavia API error response
 */
public class CameraErrorDTO {
    /**
     * The public field and the accessors expose the same value. The only constructor requires a
     * non-null message.
     */
    public String error;

    public CameraErrorDTO(@Nonnull String error) {
        this.error = error;
    }

    public String getError() {
        return error;
    }

    public void setError(@Nonnull String error) {
        this.error = error;
    }
}
