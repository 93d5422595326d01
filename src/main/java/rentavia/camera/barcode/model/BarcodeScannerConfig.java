/*
 * Mutable holder for barcode scanner settings: an int symbology value, an android.util.Size, an
 * int selector, a torch flag and two text labels. Each value is read and written through a plain
 * getter and setter pair, and no setter checks its input.
 */
package rentavia.camera.barcode.model;

import android.util.Size;

public class BarcodeScannerConfig {
    /**
     * Java defaults apply until a setter runs: both ints start at 0, torch is false, and size and
     * both labels are null.
     */
    private int symbologies;
    private Size size;
    private int selector;
    private boolean torch;
    private String barcodeScannerLabel;
    private String barcodeFormatLabel;

    public int getSymbologies() {
        return symbologies;
    }

    public void setSymbologies(int symbologies) {
        this.symbologies = symbologies;
    }

    public Size getSize() {
        return size;
    }

    public void setSize(Size size) {
        this.size = size;
    }

    public int getSelector() {
        return selector;
    }

    public void setSelector(int selector) {
        this.selector = selector;
    }

    /**
     * Uses the get prefix rather than is, so callers must call getTorch for the flag.
     */
    public boolean getTorch() {
        return torch;
    }

    public void setTorch(boolean torch) {
        this.torch = torch;
    }

    public String getBarcodeScannerLabel() { return barcodeScannerLabel; }

    public void setBarcodeScannerLabel(String barcodeScannerLabel) { this.barcodeScannerLabel = barcodeScannerLabel; }

    public String getBarcodeFormatLabel() { return barcodeFormatLabel; }

    public void setBarcodeFormatLabel(String barcodeFormatLabel) { this.barcodeFormatLabel = barcodeFormatLabel; }
}
