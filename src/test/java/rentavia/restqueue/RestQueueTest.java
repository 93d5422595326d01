/*
 * Queues requests through pmapi/restqueue and checks them against the requests the test server
 * recorded. The checks are: they arrive in order, each carries the stored access token, results
 * reach the page's onResults, a failed non-blocking request holds the queue until it is failed by
 * id, and malformed requests are refused. queue builds one request's JSON, pending reads the
 * queue, and summary flattens each recorded request.
 */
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

/** Requests queued by the page reach the server in order; a failing one holds the channel. */
@RunWith(RobolectricTestRunner.class)
public class RestQueueTest {
    @Test
    public void queuedRequestsReachTheServerInOrder() throws Exception {
        Host host = Host.launch(System.out, null);
        host.login("alice");
        assertTrue(host.await("load file:", 60_000));
        List<Map<String, String>> sent = Host.server().queueRequests;
        host.request("POST", "http://pmapi/notify/events/restQueueResults", "{\"script\":\"onResults\"}");
        // The token stored under access_token is the one every recorded request must carry as
        // Bearer.
        host.request("POST", "http://pmapi/secstorage/", "{\"key\":\"access_token\",\"value\":\"tok-alice\"}");

        assertEquals(200, queue(host, "r1", "POST", "a", null, true).status);
        assertEquals(200, queue(host, "r2", "PUT", "b", "x=1", true).status);
        assertTrue(host.await("js onResults({\"requestId\":\"r2\",\"statusCode\":200", 30_000));
        // A missing query shows as null in the summary, because r.get returns null and string
        // concatenation prints it.
        assertEquals(List.of("POST /queue/a null {\"n\":\"r1\"}", "PUT /queue/b x=1 {\"n\":\"r2\"}"), summary(sent));
        assertTrue(sent.stream().allMatch(r -> "Bearer tok-alice".equals(r.get("authorization"))));
        assertTrue(host.seen.stream().anyMatch(line -> line.startsWith("js onResults({\"requestId\":\"r1\",\"statusCode\":200")
                && line.contains("\"response\":{\"n\":\"r1\"}")));
        assertTrue(pending(host).contains("\"requests\":[]"));

        // A non-blocking request that fails under onFail=Stop stays at the head and holds the next until failed by id.
        queue(host, "r3", "POST", "fail", null, false);
        queue(host, "r4", "POST", "c", null, false);
        assertTrue(host.await("js onResults({\"requestId\":\"r3\",\"statusCode\":500", 30_000));
        // Gives r4 time to be sent if the queue were not holding it, so the two checks below mean
        // something.
        host.waitFor(500);
        assertTrue(pending(host).matches(".*\"requestId\":\"r3\".*\"requestId\":\"r4\".*"));
        assertTrue(summary(sent).stream().noneMatch(s -> s.startsWith("POST /queue/c")));
        // onFail=Fail with failRequestId=r3 drops r3 from the head, after which r4 goes out.
        assertEquals(200, host.request("POST", "http://pmapi/restqueue/process?onFail=Fail&failRequestId=r3", null).status);
        assertTrue(host.pumpUntil(() -> summary(sent).contains("POST /queue/c null {\"n\":\"r4\"}"), 10_000));
        host.waitFor(500);
        assertTrue(pending(host).contains("\"requests\":[]"));

        // RQ-0001 answers a host that is not a URL; RQ-0002 answers JSON that does not parse.
        Host.Answer badUrl = host.request("POST", "http://pmapi/restqueue", "{\"requestId\":\"r5\",\"host\":\"not a url\",\"verb\":\"GET\"}");
        assertEquals(400, badUrl.status);
        assertTrue(badUrl.text().contains("RQ-0001"));
        Host.Answer badJson = host.request("POST", "http://pmapi/restqueue", "{\"requestId\":");
        assertEquals(400, badJson.status);
        assertTrue(badJson.text().contains("RQ-0002"));
    }

    static Host.Answer queue(Host host, String id, String verb, String path, String query, boolean blocking) throws Exception {
        // data is {"n":id}, so each recorded body names its request; query is left out when null.
        return host.request("POST", "http://pmapi/restqueue", "{\"requestId\":\"" + id + "\",\"blocking\":" + blocking
                + ",\"verb\":\"" + verb + "\",\"service\":\"/queue\",\"path\":\"" + path + "\""
                + (query == null ? "" : ",\"query\":\"" + query + "\"") + ",\"data\":{\"n\":\"" + id + "\"}}");
    }

    static String pending(Host host) throws Exception {
        return host.request("GET", "http://pmapi/restqueue/pendingRequests", null).text();
    }

    static List<String> summary(List<Map<String, String>> sent) {
        // Each recorded request becomes method, path, query and body on one line, in the order the
        // list holds them.
        return sent.stream().map(r -> r.get("method") + " " + r.get("path") + " " + r.get("query") + " " + r.get("body"))
                .collect(Collectors.toList());
    }
}
