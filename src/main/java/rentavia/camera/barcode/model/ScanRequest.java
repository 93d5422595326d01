/*
 * Plain mutable holder for a barcode scan request: the outer object keeps a nested DeviceOptions
 * for the camera and a string-to-string labels map, and the nested class keeps the camera fields.
 * Every setter stores the reference it is given and every getter returns it as is, so changing a
 * returned list or map changes the request itself.
 */
package rentavia.camera.barcode.model;

import java.util.List;
import java.util.Map;

/**
 * Body of a barcode scan request. Property names are the wire names of
 * BarcodeScannerConfigProcessor.CONFIG_KEYS; absent values stay null.
 */
public class ScanRequest {
    private DeviceOptions deviceOptions;
    /**
     * Both keys and values are strings; nothing here limits which label keys are used.
     */
    private Map<String, String> labels;

    public DeviceOptions getDeviceOptions() {
        return deviceOptions;
    }

    public void setDeviceOptions(DeviceOptions deviceOptions) {
        this.deviceOptions = deviceOptions;
    }

    public Map<String, String> getLabels() {
        return labels;
    }

    public void setLabels(Map<String, String> labels) {
        this.labels = labels;
    }

    /**
     * Camera settings: camera name ("front" or "back"), [width, height], format names and torch.
     */
    public static class DeviceOptions {
        private String deviceId;
        /**
         * The list is kept as passed; the getter returns the same list object.
         */
        private List<Integer> resolution;
        private List<String> symbologies;
        /**
         * A Boolean rather than a boolean, so an unset torch (null) stays distinct from false.
         */
        private Boolean torch;

        public String getDeviceId() {
            return deviceId;
        }

        public void setDeviceId(String deviceId) {
            this.deviceId = deviceId;
        }

        public List<Integer> getResolution() {
            return resolution;
        }

        public void setResolution(List<Integer> resolution) {
            this.resolution = resolution;
        }

        public List<String> getSymbologies() {
            return symbologies;
        }

        public void setSymbologies(List<String> symbologies) {
            this.symbologies = symbologies;
        }

        public Boolean getTorch() {
            return torch;
        }

        public void setTorch(Boolean torch) {
            this.torch = torch;
        }
    }
}
