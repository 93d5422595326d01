/*
 * Stages barcode images made with ZXing for the host's scanner, posts a scan config to the scanner
 * route, and checks the decoded text and symbology. A QR code and an EAN-13 code are read, and a
 * back press answers empty text and symbology. Denying the camera permission makes the route
 * answer 500 with a permissions code. Each scan call stages what the next request sees.
 */
package rentavia.camera.barcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import host.Host;

import static org.junit.Assert.assertEquals;

/** The scanner reads what its camera sees; back answers empty strings; no camera: 500. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeScanTest {
    private static final String SCANNER = "http://pmapi/camera/scanner";
    /**
     * Asks for QR and EAN-13 only, and sets the two label texts of the scanning screen.
     */
    private static final String CONFIG = "{\"deviceOptions\":{\"symbologies\":[\"QR_CODE\",\"EAN_13\"]},"
            + "\"labels\":{\"barcodeScannerLabel\":\"Scan\",\"barcodeFormatLabel\":\"Type\"}}";

    @Test
    public void scansQrAndEanCodes() throws Exception {
        Host host = Host.launch(System.out, null);
        host.login("alice");
        host.await("load file:", 60_000);

        host.scan(png(BarcodeFormat.QR_CODE, "hello camera", 200, 200));
        assertScan(host.request("POST", SCANNER, CONFIG), "hello camera", "QR_CODE");
        // The EAN-13 writer checks the thirteenth digit as a checksum, so the text must be a valid
        // code. The wide, short size suits a linear code.
        host.scan(png(BarcodeFormat.EAN_13, "4006381333931", 300, 120));
        assertScan(host.request("POST", SCANNER, CONFIG), "4006381333931", "EAN_13");
        // Staging back instead of an image stands for leaving the scanner, which answers empty
        // strings.
        host.scan("back");
        assertScan(host.request("POST", SCANNER, CONFIG), "", "");

        host.deny("CAMERA");
        Host.Answer denied = host.request("POST", SCANNER, CONFIG);
        assertEquals(500, denied.status);
        assertEquals("PERMISSIONS_NOT_GRANTED", new JSONObject(denied.text()).getString("code"));
    }

    private static void assertScan(Host.Answer answer, String text, String symbology) throws Exception {
        // The answer text is the failure message, so a non-200 status shows the error body.
        assertEquals(answer.text(), 200, answer.status);
        JSONObject scan = new JSONObject(answer.text());
        assertEquals(text, scan.getString("text"));
        assertEquals(symbology, scan.getJSONObject("metadata").getString("symbology"));
    }

    private static String png(BarcodeFormat format, String text, int width, int height) throws Exception {
        // The picture is sized from the matrix rather than the requested size, since the writer
        // may return different dimensions.
        BitMatrix code = new MultiFormatWriter().encode(text, format, width, height);
        BufferedImage picture = new BufferedImage(code.getWidth(), code.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                // Set bits become black (0) and clear bits white (0xffffff), giving dark bars on a
                // light ground.
                picture.setRGB(x, y, code.get(x, y) ? 0 : 0xffffff);
            }
        }
        File file = File.createTempFile("code", ".png");
        ImageIO.write(picture, "png", file);
        return file.getPath();
    }
}
