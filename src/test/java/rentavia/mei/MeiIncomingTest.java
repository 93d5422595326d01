package rentavia.mei;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Requests other apps send with VIEW intents, at launch and while running. */
@RunWith(RobolectricTestRunner.class)
public class MeiIncomingTest {
    /** A VIEW intent URI for the app's scheme carrying a version 1 message with item d1. */
    static String request(int version, String action, String value) throws Exception {
        // The version is spliced in as a bare number. With value null, the d1 item has no value
        // field, and the running case supplies its data through host.view instead.
        String json = "{\"version\":" + version + ",\"request\":{\"sourceScheme\":\"otherapp://\",\"interfaceName\":\"work\","
                + "\"action\":\"" + action + "\",\"destinationScheme\":\"meiapp://\",\"parameters\":{\"userId\":\"alice\"}},"
                + "\"additionalData\":[{\"id\":\"d1\",\"type\":\"Byte\"" + (value == null ? "" : ",\"value\":\"" + value + "\"") + "}]}";
        // URLEncoder escapes the JSON's quotes, braces and slashes and turns spaces into +, so the
        // whole message fits in one query parameter.
        return "meiapp://open?request=" + URLEncoder.encode(json, "UTF-8");
    }

    /** The requestId of the meiRequest notification the page got for action. */
    private static String requestId(Host host, String action) {
        String js = "js onMei({\"request\":{\"sourceScheme\":\"otherapp:\\/\\/\",\"interfaceName\":\"work\",\"action\":\"" + action;
        assertTrue(host.await(js, 30_000));
        // findFirst takes the earliest matching line, and the group captures everything up to the
        // next quote.
        Matcher id = Pattern.compile("\"requestId\":\"([^\"]+)\"").matcher(host.seen.stream().filter(line -> line.startsWith(js)).findFirst().get());
        assertTrue(id.find());
        return id.group(1);
    }

    @Test
    public void requestsReachThePageWithTheirData() throws Exception {
        // The request comes with the launch itself, before sign-in and before the page subscribes
        // to meiRequest, yet it is still counted and still reaches onMei below.
        Host host = Host.launch(System.out, new Intent(Intent.ACTION_VIEW, Uri.parse(request(1, "launch", "aGVsbG8="))));
        host.login("alice");
        assertTrue(host.await("load file:", 60_000));
        assertEquals(201, host.request("POST", "http://pmapi/notify/events/meiRequest", "{\"script\":\"onMei\"}").status);
        assertTrue(host.request("GET", "http://pmapi/mei/notify", null).text().contains("\"numRequests\":1"));
        String launched = requestId(host, "launch");
        assertEquals("{\"additionalDataItems\":[{\"id\":\"d1\",\"type\":\"Byte\"}]}",
                host.request("GET", "http://pmapi/mei/data/" + launched, null).text());
        // The item sent as aGVsbG8= comes back as hello, not as the string that was sent.
        assertEquals("hello", host.request("GET", "http://pmapi/mei/data/" + launched + "?dataId=d1&mimeType=text/plain", null).text());
        // the launching app's version is kept, so an answer to it carries the message
        host.request("POST", "http://pmapi/mei/meiRequest", "{\"version\":1,\"request\":{\"interfaceName\":\"work\",\"action\":\"reply\","
                + "\"destinationScheme\":\"otherapp://\"}}");
        assertTrue(host.await("intent otherapp://?request=", 5_000));

        host.view(request(1, "running", null), "d1", "bytes");
        String running = requestId(host, "running");
        assertEquals("bytes", host.request("GET", "http://pmapi/mei/data/" + running + "?dataId=d1&mimeType=text/plain", null).text());
        assertEquals(200, host.request("GET", "http://pmapi/mei/status", null).status);

        // Deleting the launch request by id leaves only the running one, so the count is 1;
        // deleting all of them then brings it to 0.
        host.request("DELETE", "http://pmapi/mei/meiRequest/" + launched, null);
        assertTrue(host.request("GET", "http://pmapi/mei/notify", null).text().contains("\"numRequests\":1"));
        host.request("DELETE", "http://pmapi/mei/meiRequests", null);
        assertTrue(host.request("GET", "http://pmapi/mei/notify", null).text().contains("\"numRequests\":0"));
    }
}
