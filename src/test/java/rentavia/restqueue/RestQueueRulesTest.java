package rentavia.restqueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The queue's rules: retries with growing waits up to maxAttempts, a 307 sent again after the token refresh, 401 ends in authTokenLost, requests outlive a restart. */
@RunWith(RobolectricTestRunner.class)
public class RestQueueRulesTest {
    @Test
    public void retriesAuthLossAndRestart() throws Exception {
        Host host = Host.launch(System.out, null);
        host.login("alice");
        assertTrue(host.await("load file:", 60_000));
        List<Map<String, String>> sent = Host.server().queueRequests;
        host.request("POST", "http://pmapi/notify/events/restQueueResults", "{\"script\":\"onResults\"}");
        host.request("POST", "http://pmapi/notify/events/authTokenLost", "{\"script\":\"onLost\"}");

        // Four attempts (maxAttempts), waits of 1, 2 and 4 s; a blocking request is dropped when the channel stops.
        RestQueueTest.queue(host, "f1", "POST", "fail", null, true);
        assertTrue(host.await("js onResults({\"requestId\":\"f1\",\"statusCode\":500", 30_000));
        host.waitFor(2500);
        List<Long> times = times(sent, "/queue/fail");
        assertEquals(4, times.size());
        for (int i = 1; i < 4; i++) {
            long wait = times.get(i) - times.get(i - 1);
            assertTrue("wait " + wait, wait >= 1000L << (i - 1) && wait < (1000L << (i - 1)) + 1000);
        }
        assertTrue(RestQueueTest.pending(host).contains("\"requests\":[]"));

        // A 307 refreshes the signed-in user's token, and the request is then sent once more, in each attempt.
        host.request("POST", "http://pmapi/mobentauthentication/authenticate", "{\"username\":\"alice\",\"password\":\"pw\"}");
        RestQueueTest.queue(host, "m1", "POST", "moved", null, true);
        assertTrue(host.await("js onResults({\"requestId\":\"m1\",\"statusCode\":307", 30_000));
        assertEquals(8, times(sent, "/queue/moved").size());

        // 401: no retry, authTokenLost reaches the page, the non-blocking request stays queued.
        RestQueueTest.queue(host, "e1", "POST", "expired", null, false);
        assertTrue(host.await("js onLost(", 30_000));
        assertEquals(1, times(sent, "/queue/expired").size());
        assertTrue(RestQueueTest.pending(host).contains("\"requestId\":\"e1\""));

        // A restart of the SDK builds a new queue, which reads the request back and sends it again.
        host.request("POST", "http://pmapi/boot/restart", null);
        assertTrue(host.pumpUntil(() -> host.seen.stream().filter(l -> l.startsWith("activity AuthenticationActivity")).count() == 2, 60_000));
        host.login("alice");
        assertTrue(host.pumpUntil(() -> host.seen.stream().filter(l -> l.startsWith("load file:")).count() == 2, 60_000));
        assertTrue(RestQueueTest.pending(host).contains("\"requestId\":\"e1\""));
        host.request("POST", "http://pmapi/restqueue/process", null);
        assertTrue(host.pumpUntil(() -> times(sent, "/queue/expired").size() == 2, 30_000));
    }

    private static List<Long> times(List<Map<String, String>> sent, String path) {
        return sent.stream().filter(r -> r.get("path").equals(path)).map(r -> Long.parseLong(r.get("time"))).collect(Collectors.toList());
    }
}
