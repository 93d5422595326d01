/*
 * Feeds deviceOptions JSON to the config processor and checks the scanner settings it produces:
 * the symbology mask, capture size, camera selector and torch. It also checks the defaults used
 * when the text is not JSON at all.
 */
package rentavia.camera.barcode;

import android.util.Size;

import com.google.mlkit.vision.barcode.Barcode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rentavia.camera.barcode.model.BarcodeScannerConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** How a scan request's config becomes the scanner's settings. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeScannerConfigProcessorTest {
    private static BarcodeScannerConfig process(String deviceOptions) {
        // Wraps the options in the outer object the processor parses, so each test only gives the
        // deviceOptions part.
        return new BarcodeScannerConfigProcessor().process("{\"deviceOptions\":" + deviceOptions + "}");
    }

    @Test
    public void symbologiesAreOredAndUnknownNamesSkipped() {
        // Known names are OR-ed into one bit mask, and the empty and unknown entries add nothing.
        assertEquals(Barcode.FORMAT_QR_CODE | Barcode.FORMAT_EAN_13,
                process("{\"symbologies\":[\"QR_CODE\",\"\",\"NOPE\",\"EAN_13\"]}").getSymbologies());
        // When no name is known, the mask falls back to all formats rather than zero.
        assertEquals(Barcode.FORMAT_ALL_FORMATS, process("{\"symbologies\":[\"NOPE\"]}").getSymbologies());
    }

    @Test
    public void resolutionZeroTakesTheDefaultAndOtherShapesAreIgnored() {
        // A zero entry takes the matching default dimension, 1920 here, while 720 is kept.
        assertEquals(new Size(1920, 720), process("{\"resolution\":[0,720]}").getSize());
        // A one-element array is not a width and height pair, so the default 1920 by 1080 stays.
        assertEquals(new Size(1920, 1080), process("{\"resolution\":[640]}").getSize());
    }

    @Test
    public void deviceAndTorch() {
        BarcodeScannerConfig front = process("{\"deviceId\":\"front\",\"torch\":true}");
        assertEquals(0, front.getSelector());
        assertTrue(front.getTorch());
        BarcodeScannerConfig other = process("{\"deviceId\":\"side\"}");
        // Any id other than front, such as side, gives selector 1, the same as the default.
        assertEquals(1, other.getSelector());
        assertFalse(other.getTorch());
    }

    @Test
    public void badConfigGivesDefaults() {
        BarcodeScannerConfig config = new BarcodeScannerConfigProcessor().process("not json");
        assertEquals(new Size(1920, 1080), config.getSize());
        assertEquals(1, config.getSelector());
        // Text that is not JSON leaves every setting at its default, including the two labels.
        assertEquals("Barcode Scanner", config.getBarcodeScannerLabel());
        assertEquals("Format", config.getBarcodeFormatLabel());
    }
}
