package com.google.mlkit.vision.barcode;

/**
 * Stand-in for ML Kit's BarcodeScanning (ML Kit's detectors are native code that cannot load
 * here): makes scanners.
 */
public final class BarcodeScanning {

    private BarcodeScanning() {
    }

    public static BarcodeScanner getClient(BarcodeScannerOptions options) {
        return new BarcodeScanner(options.formats);
    }
}
