/*
 * Turns a JSON scan request into a BarcodeScannerConfig and fills any missing or unparseable part
 * with a default. The static block fills two shared lookup tables: symbology names to ML Kit
 * format flags, and camera names to the int the handler passes as lens facing.
 * BarcodeScannerHandler also reads the symbology table backwards to turn a detected format code
 * into a name. process parses with Jackson and falls back to empty options and labels on any
 * exception. It then derives, in turn, the resolution, camera selector, OR-ed format mask, torch
 * flag and the two screen labels.
 */
package rentavia.camera.barcode;

import android.util.Size;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.mlkit.vision.barcode.Barcode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rentavia.camera.barcode.model.BarcodeScannerConfig;
import rentavia.camera.barcode.model.ScanRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for processing configuration of barcode scanner from request.
 */

public class BarcodeScannerConfigProcessor
{
    // region constants
    public static final String DEFAULT_SYMBOLOGY_LABEL = "Format";
    public static final String DEFAULT_SCANNER_LABEL = "Barcode Scanner";
    /**
     * Same value as the "back" entry in mapOfCameraNames, so an unknown or absent camera name
     * resolves to the back camera.
     */
    public static final int DEFAULT_CAMERA = 1;
    public static final int DEFAULT_RESOLUTION_WIDTH = 1920;
    public static final int DEFAULT_RESOLUTION_HEIGHT = 1080;
    public static final boolean DEFAULT_TORCH_ENABLED = false;
    /**
     * Public and mutable, and shared by every instance and by
     * BarcodeScannerHandler.mapCodeToFormat; keys are case-sensitive.
     */
    public static final Map<String, Integer> mapOfBarcodeSymbologies = new HashMap<>();
    public static final Map<String, Integer> mapOfCameraNames = new HashMap<>();
    // end region

    private final ObjectMapper objectMapper;
    private final Logger log = LoggerFactory.getLogger(BarcodeScannerConfigProcessor.class);

    static
    {
        // BARCODE_FORMATS keeps the default enum toString, so the keys are the constant names
        // themselves, such as "QR_CODE" or "EAN_13".
        mapOfBarcodeSymbologies.put(BARCODE_FORMATS.UNKNOWN.toString(), Barcode.FORMAT_UNKNOWN);
        mapOfBarcodeSymbologies.put(BARCODE_FORMATS.CODE_128.toString(), Barcode.FORMAT_CODE_128);
        mapOfBarcodeSymbologies.put(BARCODE_FORMATS.CODE_39.toString(), Barcode.FORMAT_CODE_39);
        mapOfBarcodeSymbologies.put(BARCODE_FORMATS.CODE_93.toString(), Barcode.FORMAT_CODE_93);
        mapOfBarcodeSymbologies.put(BARCODE_FORMATS.CODABAR.toString(), Barcode.FORMAT_CODABAR);
        mapOfBarcodeSymbologies.put(BARCODE_FORMATS.DATA_MATRIX.toString(), Barcode.FORMAT_DATA_MATRIX);
        mapOfBarcodeSymbologies.put(BARCODE_FORMATS.EAN_13.toString(), Barcode.FORMAT_EAN_13);
        mapOfBarcodeSymbologies.put(BARCODE_FORMATS.EAN_8.toString(), Barcode.FORMAT_EAN_8);
        mapOfBarcodeSymbologies.put(BARCODE_FORMATS.ITF.toString(), Barcode.FORMAT_ITF);
        mapOfBarcodeSymbologies.put(BARCODE_FORMATS.QR_CODE.toString(), Barcode.FORMAT_QR_CODE);
        mapOfBarcodeSymbologies.put(BARCODE_FORMATS.UPC_A.toString(), Barcode.FORMAT_UPC_A);
        mapOfBarcodeSymbologies.put(BARCODE_FORMATS.UPC_E.toString(), Barcode.FORMAT_UPC_E);
        mapOfBarcodeSymbologies.put(BARCODE_FORMATS.PDF417.toString(), Barcode.FORMAT_PDF417);
        mapOfBarcodeSymbologies.put(BARCODE_FORMATS.AZTEC.toString(), Barcode.FORMAT_AZTEC);
        // Keys come from DEVICE_NAMES.toString, so the accepted names are exactly "front" and
        // "back".
        mapOfCameraNames.put(DEVICE_NAMES.FRONT.toString(), 0);
        mapOfCameraNames.put(DEVICE_NAMES.BACK.toString(), 1);
    }

    public BarcodeScannerConfigProcessor()
    {
        this.objectMapper = new ObjectMapper();
    }

    /**
     * Always returns a fully populated config: parse failures are logged and replaced by defaults
     * instead of being thrown.
     */
    public BarcodeScannerConfig process(String config)
    {
        BarcodeScannerConfig result = new BarcodeScannerConfig();
        ScanRequest.DeviceOptions deviceOptions;
        Map<String, String> labels;

        try
        {
            final ScanRequest request = this.objectMapper.readValue(config, ScanRequest.class);
            // readValue returns null for a body that is the JSON literal null; throwing here sends
            // that case through the same default branch as a parse error.
            if(request == null) throw new Exception();
            deviceOptions = request.getDeviceOptions();
            if(deviceOptions == null) deviceOptions = new ScanRequest.DeviceOptions();
            labels = request.getLabels();
            if(labels == null) labels = new HashMap<>();
        }
        catch (Exception e)
        {
            log.error("Could not parse config for barcode scanner, falling to default", e);
            deviceOptions = new ScanRequest.DeviceOptions();
            labels = new HashMap<>();
        }

        // Only a list of exactly two entries is used, read as width then height; a 0 in either
        // slot takes that axis's default. For example, [0, 720] gives 1920x720, while [1280] or
        // [1280, 720, 1] gives 1920x1080.
        final List<Integer> dimensions = deviceOptions.getResolution();
        if(dimensions != null && dimensions.size() == 2)
        {
            int width = dimensions.get(0) == 0 ? DEFAULT_RESOLUTION_WIDTH : dimensions.get(0);
            int height = dimensions.get(1) == 0 ? DEFAULT_RESOLUTION_HEIGHT : dimensions.get(1);
            result.setSize(new Size(width, height));
        }
        else
        {
            result.setSize(new Size(DEFAULT_RESOLUTION_WIDTH, DEFAULT_RESOLUTION_HEIGHT));
        }

        // The lookup is case-sensitive, so "Front" or "side" both fall to DEFAULT_CAMERA, the same
        // as a null or empty id.
        final String camera = deviceOptions.getDeviceId();
        if(camera != null && !camera.isEmpty())
            result.setSelector(mapOfCameraNames.getOrDefault(camera, DEFAULT_CAMERA));
        else
            result.setSelector(DEFAULT_CAMERA);

        final List<String> symbologies = deviceOptions.getSymbologies();
        // Stays 0 when no symbology is given or none of them is recognised; the mask is passed on
        // unchanged.
        int sum = 0;

        if(symbologies != null && !symbologies.isEmpty())
        {
            for(final String s : symbologies)
            {
                // An empty name is swapped for "non", which is not a key, so it is skipped the
                // same way as an unrecognised name.
                final Integer value = mapOfBarcodeSymbologies.get(s.isEmpty() ? "non" : s);
                if(value == null) continue;
                // OR merges the flags, so duplicates are harmless; for example ["QR_CODE",
                // "EAN_13", "QR_CODE"] yields FORMAT_QR_CODE | FORMAT_EAN_13.
                sum |= value;
            }
        }

        result.setSymbologies(sum);

        final Boolean torchOption = deviceOptions.getTorch();
        result.setTorch(torchOption == null ? DEFAULT_TORCH_ENABLED : torchOption);

        // getOrDefault falls back only when a key is absent; a key present with a JSON null value
        // yields null, not the default label.
        result.setBarcodeFormatLabel(labels.getOrDefault(CONFIG_KEYS.BARCODE_FORMAT_LABEL.toString(), DEFAULT_SYMBOLOGY_LABEL));
        result.setBarcodeScannerLabel(labels.getOrDefault(CONFIG_KEYS.BARCODE_SCANNER_LABEL.toString(), DEFAULT_SCANNER_LABEL));

        return result;
    }

    /**
     * JSON key names of the request; process reads only the two label keys through this enum.
     */
    public enum CONFIG_KEYS
    {
        DEVICE_OPTIONS("deviceOptions"),
        LABELS("labels"),
        // deviceOptions level keys
        DEVICE_ID("deviceId"),
        RESOLUTION("resolution"),
        SYMBOLOGIES("symbologies"),
        TORCH("torch"),
        // labels level keys
        BARCODE_SCANNER_LABEL("barcodeScannerLabel"),
        BARCODE_FORMAT_LABEL("barcodeFormatLabel");

        private final String text;

        CONFIG_KEYS(final String text) {
            this.text = text;
        }

        @Override
        public String toString()
        {
            return text;
        }
    }

    /**
     * Constant names double as the symbology strings accepted in a request and reported back after
     * a scan.
     */
    public enum BARCODE_FORMATS
    {
        UNKNOWN,
        CODE_128,
        CODE_39,
        CODE_93,
        CODABAR,
        DATA_MATRIX,
        EAN_13,
        EAN_8,
        ITF,
        QR_CODE,
        UPC_A,
        UPC_E,
        PDF417,
        AZTEC
    }

    /**
     * Lowercase camera names accepted as deviceId.
     */
    public enum DEVICE_NAMES
    {
        FRONT("front"),
        BACK("back");

        private final String text;

        DEVICE_NAMES(final String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
