/*
 * Checks three rules for incoming requests. A VIEW intent without a request parameter stores
 * nothing. A version 9 message is still stored but flagged against the supported maximum of 1. An
 * action holding +, & and % survives URL encoding unchanged.
 */
package rentavia.mei;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import host.Host;
import rentavia.mei.model.MeiRequest;
import rentavia.mei.model.MeiRequestState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The rules incoming requests rest on: the version check, and the request parameter. */
@RunWith(RobolectricTestRunner.class)
public class MeiRulesTest {
    @Test
    public void anUnsupportedVersionIsFlaggedAndAMissingRequestIsDropped() throws Exception {
        Host host = Host.launch(System.out, null);
        // This intent is sent first, so if it had been stored, the size check below would see two
        // requests.
        host.view("meiapp://open?other=1", null, null);
        host.view(MeiIncomingTest.request(9, "tooNew", null), null, null);
        assertTrue(host.pumpUntil(() -> !MeiRequestState.getAllMeiRequests().isEmpty(), 30_000));
        // The extra second lets any late request from the two intents arrive before they are
        // counted.
        host.waitFor(1000);

        Map<String, MeiRequest> requests = MeiRequestState.getAllMeiRequests();
        assertEquals(1, requests.size());
        MeiRequest flagged = requests.values().iterator().next();
        assertEquals("tooNew", flagged.getAction());
        assertEquals(false, flagged.getParameter("isVersionValid"));
        assertEquals(9, flagged.getParameter("meiRequestVersion"));
        assertEquals(1, flagged.getParameter("maxMeiVersion"));

        // text holding "+", "&" and "%" arrives as it was sent
        host.view(MeiIncomingTest.request(1, "a+b&c=50%", null), null, null);
        assertTrue(host.pumpUntil(() -> MeiRequestState.getAllMeiRequests().values().stream()
                .anyMatch(request -> "a+b&c=50%".equals(request.getAction())), 30_000));
    }
}
