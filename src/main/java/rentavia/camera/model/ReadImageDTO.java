package rentavia.camera.model;

import javax.annotation.Nonnull;

/**
 * This class represents a data transfer object to be sent in response to a Rentavia API call or
 * microapp invocation if it requests an image
 */
public class ReadImageDTO {
    public String image_reference = "";
    public String image_data = "";

    /**
     * Both values must be non-null. The empty-string initialisers above are always overwritten
     * here, because this is the only constructor.
     */
    public ReadImageDTO(@Nonnull String image_reference, @Nonnull String image_data) {
        this.image_reference = image_reference;
        this.image_data = image_data;
    }

    public String getImage_reference() {
        return image_reference;
    }

    public void setImage_reference(@Nonnull String image_reference) {
        this.image_reference = image_reference;
    }

    public String getImage_data() {
        return image_data;
    }

    public void setImage_data(@Nonnull String image_data) {
        this.image_data = image_data;
    }

}
