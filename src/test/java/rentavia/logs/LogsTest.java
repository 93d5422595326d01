/*
 * Writes log lines through the log route and the web view console, changes the log settings,
 * flushes, and waits for the test server to receive an upload holding the first page line. The
 * upload is decoded and checked for the page line and the settings change line. It must not hold a
 * line written after the flush, which shows the flush rolled the file at that point.
 */
package rentavia.logs;

import android.webkit.ConsoleMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.zip.Inflater;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SDK and app log lines go to the rolling file; a flush rolls it and the publisher uploads it. */
@RunWith(RobolectricTestRunner.class)
public class LogsTest {
    @Test
    public void flushedLogReachesTheUploadEndpoint() throws Exception {
        Host host = Host.launch(System.out, null);
        host.login("alice");
        assertTrue(host.await("load file:", 60_000));

        assertEquals(201, host.request("PUT", "http://pmapi/log", "{\"log\":\"hello from the page\",\"level\":\"info\"}").status);
        // a console line that is all header and no text
        shadowOf(host.webView()).getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("[Page|init] | WARN |", "file:index.html", 1, ConsoleMessage.MessageLevel.WARNING));
        // 1024 KB shows up in the upload as the 1 MB size change line. The debug level lets DEBUG
        // lines like it reach the file.
        assertEquals(200, host.request("PUT", "http://pmapi/melogs/settings", "{\"logSendSizeInKb\":1024,\"logLevel\":\"debug\"}").status);
        assertEquals(200, host.request("POST", "http://pmapi/melogs/flush", null).status);
        // Written after the flush, this line must not appear in the uploaded file.
        host.request("PUT", "http://pmapi/log", "{\"log\":\"after the flush\",\"level\":\"info\"}");

        // Uploads arrive in the background, so the host is pumped until one holds the first page
        // line or the limit passes.
        assertTrue(host.pumpUntil(() -> Host.server().logUploads.stream().anyMatch(u -> text(u).contains("hello from the page")), 40_000));
        Map<String, String> upload = Host.server().logUploads.stream().filter(u -> text(u).contains("hello from the page")).findFirst().get();
        // The upload path includes the logged-in user name.
        assertTrue(upload.get("path").startsWith("/service/logs/v1/alice/"));
        String text = text(upload);
        assertTrue(text, text.contains("INFO  null.IXNOZO - hello from the page"));
        assertTrue(text, text.contains("DEBUG rentavia.logs.LogConfig.setMaxFileSize - Log file size changed to 1 MB"));
        assertTrue(text, !text.contains("after the flush"));
    }

    /** The upload's log file, as LogPublisher sent it: zlib, then Base64, in {"logData", "compressionAlgorithm": "zip"}. */
    private static String text(Map<String, String> upload) {
        try {
            JSONObject body = new JSONObject(upload.get("body"));
            assertEquals("zip", body.getString("compressionAlgorithm"));
            // Base64 is undone first, then the zlib stream.
            return inflate(Base64.getDecoder().decode(body.getString("logData")));
        } catch (Exception e) {
            // Wrapping the error as an AssertionError lets the lambdas in pumpUntil and filter
            // call this method without handling checked exceptions.
            throw new AssertionError(e);
        }
    }

    private static String inflate(byte[] data) throws Exception {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Each inflate call fills at most the 4096-byte buffer and returns how many bytes it
        // wrote, so the loop runs until the stream's end is reached.
        while (!inflater.finished()) {
            out.write(buffer, 0, inflater.inflate(buffer));
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
