/*
 * Runs the authentication routes against the host's test server in one ordered session. It shows
 * and dismisses the internal login page, checks authentication state before and after a password
 * sign-in, and checks that a token refresh extends the session time. It then covers refused
 * credentials, a login configuration lookup and secure storage. Later checks rely on earlier
 * state: session time is 0 only before authenticate, and refreshToken answers 401 only then.
 */
package rentavia.authentication;

import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;
import ixnozo.ge.com.referenceapplication.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RentaviaAuthenticationServiceTest {
    private Host host;

    /**
     * Joins the status and body with a space, so an empty body still reads as, for example, "401
     * ".
     */
    private String get(String path) throws Exception {
        Host.Answer answer = host.request("GET", "http://pmapi/mobentauthentication/" + path, null);
        return answer.status + " " + answer.text();
    }

    /**
     * Reads the value field as a long. It is 0 before sign-in and later than the current clock
     * afterwards.
     */
    private long sessionTime() throws Exception {
        return new JSONObject(host.request("GET", "http://pmapi/mobentauthentication/sessiontime", null).text()).getLong("value");
    }

    @Test
    public void appSignInThroughTheServer() throws Exception {
        host = Host.launch(System.out, null);
        host.login("alice");
        assertTrue(host.await("load file:", 60_000));
        String url = "http://pmapi/mobentauthentication/";

        get("login?hidden=false");
        assertTrue(host.await("load https://" + Host.server().authority() + "/pg/session/create", 5_000));
        View page = host.main.get().findViewById(R.id.internalLoginPage);
        assertEquals(View.VISIBLE, page.getVisibility());
        // The status subscription must be in place before the DELETE so that the success status
        // reaches loginStatus.
        host.request("POST", "http://pmapi/notify/events/internalLoginPageStatus", "{\"script\":\"loginStatus\"}");
        assertEquals(200, host.request("DELETE", url + "login?status=success", null).status);
        assertTrue(host.await("js loginStatus({\"status\":\"success\"})", 5_000));
        assertEquals(View.INVISIBLE, page.getVisibility());
        // A DELETE without a status parameter answers 400.
        assertEquals(400, host.request("DELETE", url + "login", null).status);

        assertEquals("200 {\"value\":false}", get("isuserauthenticated"));
        assertEquals("401 ", get("refreshToken"));
        assertEquals(0, sessionTime());
        assertEquals(200, host.request("POST", url + "authenticate", "{\"username\":\"alice\",\"password\":\"pw\"}").status);
        assertEquals("200 {\"value\":true}", get("isuserauthenticated"));
        long expiry = sessionTime();
        // The expiry is compared with System.currentTimeMillis, so session time is in epoch
        // milliseconds.
        assertTrue(expiry > System.currentTimeMillis());
        assertEquals("200 ", get("refreshToken"));
        assertEquals("200 {\"value\":true}", get("isuserauthenticated"));
        // A refresh moves the session time past the expiry read before it.
        assertTrue(sessionTime() > expiry);
        // The server's refusal is passed on; a body without a password never reaches it.
        assertEquals(401, host.request("POST", url + "authenticate", "{\"username\":\"alice\",\"password\":\"\"}").status);
        assertEquals(500, host.request("POST", url + "authenticate", "{\"username\":\"alice\"}").status);

        // The property value carries its own JSON quotes, so the answer shows the string Welcome
        // under its key.
        Host.server().configuration.setProperty("login.banner", "\"Welcome\"");
        assertEquals("200 {\"login.banner\":\"Welcome\"}", get("loginConfiguration?key=login.banner"));
        assertEquals(404, host.request("GET", url + "loginConfiguration?key=unknown", null).status);

        assertEquals(201, host.request("POST", url + "secstorage?key=badge&value=42", null).status);
        // The value stored through this service is read back, through the separate secstorage
        // route, as the string "42".
        assertEquals("{\"value\":\"42\"}", host.request("GET", "http://pmapi/secstorage/badge", null).text());
        // A POST without a value answers 400.
        assertEquals(400, host.request("POST", url + "secstorage?key=badge", null).status);
    }
}
