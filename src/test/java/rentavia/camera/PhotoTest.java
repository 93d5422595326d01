/*
 * Builds a JPEG whose pixels lie sideways, with an EXIF orientation tag, and feeds it to the
 * camera route once as a camera capture and once as a gallery pick. Both answers must hold the
 * picture turned upright. The test then deletes two pictures from external storage and checks that
 * a malformed image list answers 422. The host's camera and pick calls stage the file for the
 * request that follows, so each must come just before its POST.
 */
package rentavia.camera;

import android.os.Environment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import javax.imageio.ImageIO;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A photo from the camera app and from the gallery, then deleting pictures. */
@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
    private static final String CAMERA = "http://pmapi/camera/";

    @Test
    public void takesPicksAndDeletesPictures() throws Exception {
        Host host = Host.launch(System.out, null);
        host.login("alice");
        host.await("load file:", 60_000);
        // The image is 64 wide and 32 high, so upright it must be 32 wide and 64 high.
        File photo = rotatedJpeg(64, 32);

        host.camera(photo);
        // The answer to this request carries both image_data and an image_reference path.
        Host.Answer taken = host.request("POST", CAMERA, "{\"mediaType\":0,\"sourceType\":1,\"destinationType\":1}");
        assertUpright(taken);
        // the gallery keeps the picture as taken
        File saved = new File(new JSONObject(taken.text()).getString("image_reference"));
        assertEquals(64, ImageIO.read(saved).getWidth());
        host.pick(photo);
        // sourceType 0 reads the staged gallery file instead, and its answer is checked the same
        // way.
        assertUpright(host.request("POST", CAMERA, "{\"mediaType\":0,\"sourceType\":0}"));

        File pictures = Environment.getExternalStorageDirectory();
        // One-byte files are enough, since only their deletion is checked.
        File a = Files.write(new File(pictures, "a.jpg").toPath(), new byte[1]).toFile();
        File b = Files.write(new File(pictures, "b.jpg").toPath(), new byte[1]).toFile();
        String images = "{\"images\":[\"" + a + "\",\"" + b + "\"]}";
        assertEquals(200, host.request("DELETE", CAMERA, images).status);
        assertFalse(a.exists() || b.exists());
        // Giving images as a string instead of an array answers 422.
        assertEquals(422, host.request("DELETE", CAMERA, "{\"images\":\"a.jpg\"}").status);
    }

    /**
     * The answer holds the picture turned upright by its EXIF orientation: 32 wide, 64 high, its
     * red top now on the right and its blue bottom on the left.
     */
    private static void assertUpright(Host.Answer answer) throws Exception {
        // The answer text is the failure message, so a non-200 status shows the error body.
        assertEquals(answer.text(), 200, answer.status);
        byte[] jpeg = Base64.getDecoder().decode(new JSONObject(answer.text()).getString("image_data"));
        BufferedImage picture = ImageIO.read(new ByteArrayInputStream(jpeg));
        assertEquals(32, picture.getWidth());
        assertEquals(64, picture.getHeight());
        // Both sample points sit 8 pixels from the centre line x=16, away from the colour boundary
        // where JPEG blurring mixes red and blue.
        int right = picture.getRGB(24, 32);
        int left = picture.getRGB(8, 32);
        // Red means a high red byte (bits 16 to 23) and a low blue byte (bits 0 to 7). The loose
        // limits allow for JPEG compression.
        assertTrue(Integer.toHexString(right), (right >> 16 & 0xFF) > 200 && (right & 0xFF) < 60);
        assertTrue(Integer.toHexString(left), (left & 0xFF) > 200 && (left >> 16 & 0xFF) < 60);
    }

    /**
     * A JPEG of width x height, red above and blue below, whose EXIF orientation (6) says: turn it
     * 90 degrees clockwise.
     */
    private static File rotatedJpeg(int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.RED);
        // height / 2 splits the rows. For a height of 32, rows 0 to 15 are red and rows 16 to 31
        // are blue.
        graphics.fillRect(0, 0, width, height / 2);
        graphics.setColor(Color.BLUE);
        graphics.fillRect(0, height / 2, width, height / 2);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        byte[] plain = jpeg.toByteArray();
        byte[] exif = {(byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8,
                0, 1, 1, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0, 0, 0, 0, 0};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A JPEG begins with a two-byte start marker, so the EXIF segment is inserted right after
        // it and before the rest of the encoded data.
        out.write(plain, 0, 2);
        out.write(exif);
        out.write(plain, 2, plain.length - 2);
        File file = File.createTempFile("photo", ".jpg");
        Files.write(file.toPath(), out.toByteArray());
        return file;
    }
}
