package rentavia.camera.model;

import java.util.List;

/**
 * This class represents the body of a request to delete images: {"images": [path, ...]}
 */
public class DeleteImagesDTO {
    private List<String> images;

    public List<String> getImages() {
        return images;
    }

    public void setImages(List<String> images) {
        this.images = images;
    }
}
