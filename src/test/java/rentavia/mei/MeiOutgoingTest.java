/*
 * Sends requests from the page to other apps and checks which intents the app starts. It then asks
 * which of two packages are installed and reads the device id twice. An incoming request is
 * received and awaited in MeiRequestState before anything is sent.
 */
package rentavia.mei;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Requests to other apps, and what the page learns of the device and its apps. */
@RunWith(RobolectricTestRunner.class)
public class MeiOutgoingTest {
    @Test
    public void requestsStartTheOtherAppsIntents() throws Exception {
        Host host = Host.launch(System.out, null);
        host.login("alice");
        assertTrue(host.await("load file:", 60_000));
        host.view(MeiIncomingTest.request(1, "hello", null), null, null);
        assertTrue(host.pumpUntil(() -> !rentavia.mei.model.MeiRequestState.getAllMeiRequests().isEmpty(), 30_000));

        host.request("POST", "http://pmapi/mei/meiRequest", "{\"version\":1,\"request\":{\"destinationScheme\":\"Native://\","
                + "\"parameters\":{\"uri\":\"https://example.com/x\",\"configuration\":{\"androidIntentAction\":\"android.intent.action.VIEW\"}}}}");
        assertTrue(host.await("intent https://example.com/x", 5_000));
        host.request("POST", "http://pmapi/mei/meiRequest", "{\"version\":1,\"request\":{\"interfaceName\":\"work\",\"action\":\"reply\","
                + "\"destinationScheme\":\"otherapp://\"}}");
        assertTrue(host.await("intent otherapp://?request=%7B%22version%22%3A1%2C%22request%22%3A%7B%22sourceScheme%22%3A%22meiapp%3A%2F%2F%22", 5_000));
        assertTrue(host.seen.stream().anyMatch(line -> line.startsWith("intent otherapp:") && line.contains("package=com.example.otherapp;")));

        host.install("com.example.otherapp");
        // Only the installed package comes back; com.example.absent is dropped from the list.
        assertEquals("[{\"androidIntentPackage\":\"com.example.otherapp\"}]", host.request("POST", "http://pmapi/deviceinfo/filterpresentapps",
                "[{\"androidIntentPackage\":\"com.example.otherapp\"},{\"androidIntentPackage\":\"com.example.absent\"}]").text());
        String id = host.request("GET", "http://pmapi/deviceinfo/deviceid", null).text();
        assertTrue(id.startsWith("{\"device_id\":\""));
        // Two reads return the same id, so it stays stable within the run.
        assertEquals(id, host.request("GET", "http://pmapi/deviceinfo/deviceid", null).text());
    }
}
