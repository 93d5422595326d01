/*
 * Carries the result of one scan: the decoded text, plus a nested Metadata that holds a symbology
 * name and a preferred camera id as strings. Both classes have a no-argument constructor and
 * setters alongside a full constructor, so an instance can be built at once or filled field by
 * field.
 */
package rentavia.camera.barcode.model;

public class ScanResponse {
    /**
     * Both fields are public as well as exposed through accessors, so they can be changed
     * directly; nothing here rejects null.
     */
    public String text;
    public Metadata metadata;
    public ScanResponse(String text, Metadata metadata) {
        this.text = text;
        this.metadata = metadata;
    }

    /**
     * Leaves text and metadata null until they are set.
     */
    public ScanResponse() {
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public void setMetadata(Metadata metadata) {
        this.metadata = metadata;
    }

    public static class Metadata {
        private String symbology;
        private String preferredCameraId;

        public Metadata() {
        }
        public Metadata(String symbology, String preferredCameraId) {
            this.symbology = symbology;
            this.preferredCameraId = preferredCameraId;
        }
        public String getSymbology() {
            return symbology;
        }
        public void setSymbology(String symbology) {
            this.symbology = symbology;
        }
        public String getPreferredCameraId() {
            return preferredCameraId;
        }
        public void setPreferredCameraId(String preferredCameraId) {
            this.preferredCameraId = preferredCameraId;
        }
    }
}
