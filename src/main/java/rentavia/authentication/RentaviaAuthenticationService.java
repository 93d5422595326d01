/*
 * Exposes local request handlers under one route prefix that drive login for an embedded login
 * page and a remote authentication server. Some handlers call the server over HTTPS, using host,
 * paths and timeout from the properties object, and turn its reply into a status code or small
 * JSON body. Others read and write secure storage or show and hide the login page. The session
 * expiration time is cached in a static field shared by every instance: it is loaded from storage
 * when the first instance is built, then only raised by the session time handler.
 */
package rentavia.authentication;

import com.ge.dig.sws.grid.annotations.RequestCompleteOnReturn;
import com.ge.dig.sws.grid.annotations.RequestMapping;
import com.ge.dig.sws.grid.annotations.RequestParam;
import com.ge.dig.sws.grid.core.NotificationBus;
import com.ge.dig.sws.grid.core.IxnozoMobileConfiguration;
import com.ge.dig.sws.grid.enums.ParamLocation;
import com.ge.dig.sws.grid.enums.RequestMethod;
import com.ge.dig.sws.grid.network.ServiceSession;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import rentavia.common.HttpClient;
import rentavia.common.HttpConnectionBuilder;
import rentavia.common.RentaviaProperties;
import rentavia.common.SecureStorage;
import rentavia.notification.LoginStatusNotification;
import rentavia.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ixnozo.ge.com.referenceapplication.InternalLoginPageHandler;
import ixnozo.ge.com.referenceapplication.MainActivity;

/**
 * The class-level mapping prefixes every method route, so the method mapped to "login" answers at
 * /mobentauthentication/login.
 */
@RequestMapping("mobentauthentication")
public class RentaviaAuthenticationService {

    private static final Logger log = LoggerFactory.getLogger(RentaviaAuthenticationService.class);
    /**
     * Shared by all instances: null until the first instance is constructed, then the largest
     * expiration value known, or 0 if none was stored.
     */
    static Long CURRENT_SESSION_TIME = null;

    private SecureStorage secureStorageService;
    private RentaviaProperties rentaviaProperties;
    private InternalLoginPageHandler internalLoginPageHandler;
    private NotificationBus notificationBus;

    public RentaviaAuthenticationService() {
        // The no-argument constructor used for routing pulls the process-wide singletons; the
        // package-private one below accepts the same collaborators directly.
        this(SecureStorage.create(), RentaviaProperties.instance(), MainActivity.instance, NotificationBus.defaultInstance());
    }

    RentaviaAuthenticationService(SecureStorage secureStorageService, RentaviaProperties rentaviaProperties, InternalLoginPageHandler internalLoginPageHandler, NotificationBus notificationBus) {
        this.secureStorageService = secureStorageService;
        this.rentaviaProperties = rentaviaProperties;
        this.internalLoginPageHandler = internalLoginPageHandler;
        this.notificationBus = notificationBus;
        // Only the first instance loads the stored value; later instances reuse the static cache,
        // even if storage changed since then.
        if (CURRENT_SESSION_TIME == null) {
            initCurrentSessionTime();
        }
    }

    private void initCurrentSessionTime() {
        String storedSessionTime = this.secureStorageService.getStringValueFromSecureStorage("session.expiration.time");

        if (storedSessionTime != null) {
            // The stored string must be a plain decimal long; it is written as such by
            // sessionTime.
            CURRENT_SESSION_TIME = Long.parseLong(storedSessionTime);
        } else {
            CURRENT_SESSION_TIME = 0L;
        }
    }

    /*
     * GET /mobentauthentication/sessiontime
     *
     * Response:
     * 200 = success, return JSON # for cookie timeout
     * 500 = backend error occured
     *
     */
    @RequestMapping(method = RequestMethod.GET, value = "sessiontime")
    @RequestCompleteOnReturn
    public void sessionTime(ServiceSession serviceSession) {
        try {
            // Requires the default CookieHandler to be a CookieManager, since getCookieMap casts
            // it; the expiry cookie takes priority over the stored token expiry.
            HttpCookie cookie = getCookieMap().get("oauth-expiry");
            Long sessionStartTime = 0L;

            if (cookie != null) {
                sessionStartTime = getSessionTimeFromCookie(cookie);
            } else {
                String tokenExpiry = this.secureStorageService.getStringValueFromSecureStorage("access_token_expiry");
                if (tokenExpiry != null) {
                    sessionStartTime = Long.parseLong(tokenExpiry);
                }
            }

            // Only a larger value replaces the cache. Example: cache 1000, cookie 1500 gives a
            // write, and the cache becomes 1500 only if storage returns 201; cookie 900 leaves
            // 1000, which is then returned.
            if (sessionStartTime != null && sessionStartTime > CURRENT_SESSION_TIME) {
                int code = this.secureStorageService.writeToSecureStorage("session.expiration.time", Long.toString(sessionStartTime));
                if (code == HttpURLConnection.HTTP_CREATED) {
                    CURRENT_SESSION_TIME = sessionStartTime;
                } else {
                    log.error("Unable to write the session time to secure storage");
                }
            }

            // The reply is always the cached value, so a failed storage write still answers with
            // the older time.
            serviceSession.respondWithStatusCodeAndJSON(HttpURLConnection.HTTP_OK, new JSONObject() {
                {
                    put("value", CURRENT_SESSION_TIME);
                }
            });
        } catch (JSONException e) {
            serviceSession.respondWithStatusCode(HttpURLConnection.HTTP_INTERNAL_ERROR);
            log.error("Unable to build the response object for session time", e);
        }

        // Runs on both the success and the JSON error path, after the status has been set.
        serviceSession.completeSession();
    }

    /**
     * Indexes the stored cookies by name only; if two cookies share a name, for example for
     * different paths, the one iterated later overwrites the earlier.
     */
    private Map<String, HttpCookie> getCookieMap() {
        CookieManager cookieManager = (CookieManager)CookieHandler.getDefault();
        Map<String, HttpCookie> cookieMap = new HashMap<>();

        for (HttpCookie cookie : cookieManager.getCookieStore().getCookies()) {
            cookieMap.put(cookie.getName(), cookie);
        }

        return cookieMap;
    }

    private Long getSessionTimeFromCookie(HttpCookie cookie) {
        // The cookie value is read as a decimal long, such as "1700000000".
        return Long.parseLong(cookie.getValue());
    }

    /*
     * DELETE /mobentauthentication/login?status=[failure/success]
     *
     * hides the internal login page and fires a notification as to the authentication status
     */
    @RequestMapping(method = RequestMethod.DELETE, value = "login")
    @RequestCompleteOnReturn
    public void hideLogin(@RequestParam(value = "status") String status) {
        // The page is hidden before the notification is posted, so observers of the login status
        // see it already closed.
        this.internalLoginPageHandler.hideInternalLoginPage();
        // The status text is passed through unchecked as the single "status" entry of the
        // notification.
        this.notificationBus.postNotification(new LoginStatusNotification(Collections.singletonMap("status", status)));
    }

    /*
     * GET /mobentauthentication/login?hidden=[true/false]
     *
     * Builds the login url with the server authority, and loads the internal login page
     */
    @RequestMapping(value = "login")
    @RequestCompleteOnReturn
    public void login(@RequestParam(value = "hidden") String hidden) {
        // Plain concatenation, so the authority is expected without a trailing slash when the path
        // starts with one.
        String completeUrl = rentaviaProperties.getServerAuthority() + IxnozoMobileConfiguration.loginURLPath;
        // Boolean.parseBoolean yields true only for "true" in any letter case; a missing or other
        // value gives false, so the page is shown.
        this.internalLoginPageHandler.loadInternalLoginPage(completeUrl, Boolean.parseBoolean(hidden));
    }

    /*
     * GET /mobentauthentication/isuserauthenticated
     *
     * Hits the token-present endpoint on the backend server and returns if the user is currently authenticated
     */
    @RequestMapping(method = RequestMethod.GET, value = "isuserauthenticated")
    @RequestCompleteOnReturn
    public void isUserAuthenticated(ServiceSession serviceSession) {
        // The client is closed by try-with-resources on every path, including the thrown
        // IOException below.
        try (HttpClient client = new HttpClient(
                HttpConnectionBuilder.create()
                        .setScheme("https")
                        .setHostname(RentaviaProperties.instance().getServerAuthority())
                        .setMethod(RequestMethod.GET)
                        .setPath(RentaviaProperties.instance().getIsTokenPresentEndpoint())
                        .setUrlTimeoutMs(RentaviaProperties.instance().getUrlTimeoutInMilliseconds())
                        .build()
        )) {

            int statusCode = client.getStatusCode();

            if (statusCode == HttpURLConnection.HTTP_OK) {
                JSONObject resJSON = client.getResponseAsJsonObj();
                if (resJSON != null) {
                    // getBoolean throws JSONException if the field is absent or not boolean; the
                    // general catch turns that into 500.
                    Boolean tokenIsPresent = resJSON.getBoolean("tokenIsPresent");
                    serviceSession.respondWithStatusCodeAndJSON(statusCode, new JSONObject(Collections.singletonMap("value", tokenIsPresent)));
                } else {
                    // Thrown so the null body takes the same 500 path as any other failure in the
                    // catch below.
                    throw new IOException("Response is null");
                }
            } else if (statusCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
                log.error("The socket timed out, unable to determine if the user is authenticated");
                serviceSession.respondWithStatusCodeAndCompleteSession(statusCode);
            } else {
                log.error("Received a {} status code from the server for {}", statusCode, client.getUrl());
                serviceSession.respondWithStatusCodeAndCompleteSession(statusCode);
            }
        } catch (Exception e1) {
            log.error("Unable to determine if the user is authenticated", e1);
            serviceSession.respondWithStatusCodeAndCompleteSession(HttpURLConnection.HTTP_INTERNAL_ERROR);
        }
    }

    /*
     * POST /mobentauthentication/authenticate
     *
     * Retrieves the credentials from the request body and posts to the built backend url
     */
    @RequestMapping(method = RequestMethod.POST, value = "authenticate")
    @RequestCompleteOnReturn
    public void authenticate(final ServiceSession serviceSession) {
        try (
                HttpClient client = new HttpClient(
                        HttpConnectionBuilder.create()
                                .setScheme("https")
                                .setHostname(RentaviaProperties.instance().getServerAuthority())
                                .setMethod(RequestMethod.POST)
                                .setPath(RentaviaProperties.instance().getAuthenticationEndpoint())
                                .setUrlTimeoutMs(RentaviaProperties.instance().getUrlTimeoutInMilliseconds())
                                .build()
                )) {

            // The request body must be a JSON object holding "username" and "password" strings; a
            // missing field throws JSONException and gives 500.
            JSONObject request = new JSONObject(serviceSession.request().rawBody());
            final String username = request.getString("username");
            final String password = request.getString("password");
            // A LinkedHashMap keeps the form fields in insertion order when they are encoded into
            // the POST body.
            client.writeFormUrlEncodedData(new LinkedHashMap<String, String>() {
                {
                    put("client_id", "YOUR_CLIENT_ID");
                    put("client_secret", "YOUR_CLIENT_SECRET");
                    put("grant_type", "password");
                    put("username", username);
                    put("password", password);
                }
            });
            // The backend status is forwarded as is, so success or rejection of the credentials is
            // told apart only by the code.
            serviceSession.respondWithStatusCode(client.getStatusCode());
        } catch (JSONException e) {
            log.error("Unable to get username and/or password from the raw json body of " + serviceSession.request().url(), e);
            serviceSession.respondWithStatusCode(HttpURLConnection.HTTP_INTERNAL_ERROR);
        } catch (UnsupportedEncodingException e) {
            log.error("Unable to build encoded parameters for the authentication request", e);
            serviceSession.respondWithStatusCode(HttpURLConnection.HTTP_INTERNAL_ERROR);
        } catch (Exception e) {
            log.error("There was an io exception while trying to make the authentication request", e);
            serviceSession.respondWithStatusCode(HttpURLConnection.HTTP_INTERNAL_ERROR);
        }

        // Runs after any of the status responses above, so every path ends the session once.
        serviceSession.completeSession();
    }

    /*
     * GET /mobentauthentication/loginConfiguration?key=[keyname]
     *
     * Makes a request to the configuration endpoint to retrieve the login configuration for the given key
     */
    @RequestMapping(method = RequestMethod.GET, value = "loginConfiguration")
    @RequestCompleteOnReturn
    public void getLoginConfig(ServiceSession serviceSession, @RequestParam(location = ParamLocation.QUERY,
            value = "key") String key) {
        // A blank or absent token is not an error: the request is then sent without an
        // Authorization header.
        String token = this.secureStorageService.getJwtToken();
        HttpConnectionBuilder urlBuilder = HttpConnectionBuilder.create()
                .setScheme("https")
                .setHostname(rentaviaProperties.getServerAuthority())
                .setMethod(RequestMethod.GET)
                .setQuery("key=" + key)
                .setUrlTimeoutMs(rentaviaProperties.getUrlTimeoutInMilliseconds())
                .setPath(rentaviaProperties.getConfigurationEndpoint());

        if (StringUtil.isNotBlank(token)) {
            // Produces a header such as "Authorization: Bearer abc".
            urlBuilder.addHeader("Authorization", String.format("%s %s", "Bearer", token));
        }

        try (HttpClient client = new HttpClient(urlBuilder.build())) {

            int statusCode = client.getStatusCode();
            log.debug("getLoginConfig - status code " + statusCode);
            if (statusCode == HttpURLConnection.HTTP_OK) {
                // The body is wrapped as a string, not parsed: key "theme" with body {"a":1} gives
                // {"theme":"{\"a\":1}"}.
                String responseStr = client.getResponseAsType(String.class);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put(key, responseStr);
                serviceSession.respondWithStatusCodeAndJSON(statusCode, jsonObject);
            } else {
                log.error("Received a " + statusCode + " status code from the server for " + client.getUrl());
                // Non-200 codes from the server are forwarded without a body.
                serviceSession.respondWithStatusCode(statusCode);
            }
        } catch (Exception e1) {
            log.error("There was an exception while trying to make the loginConfiguration request", e1);
            serviceSession.respondWithStatusCode(HttpURLConnection.HTTP_INTERNAL_ERROR);
        }

        serviceSession.completeSession();
    }

    /*
     * POST /mobentauthentication/secstorage?key=[keyname]&value=[key value]
     *
     * Retrieves the key and value and stores them to the secure storage
     */
    @RequestMapping(method = RequestMethod.POST, value = "secstorage")
    @RequestCompleteOnReturn
    public void saveToSecureStorage(ServiceSession serviceSession, @RequestParam(location = ParamLocation.QUERY, value = "key") String key,
                                    @RequestParam(location = ParamLocation.QUERY, value = "value") String value) {
        String decodedKey;
        String decodedValue;

        try {
            // Turns "+" into a space and %XX escapes into characters, so "a%20b+c" becomes "a b
            // c". A malformed escape such as "%G1" is answered with 400.
            decodedKey = URLDecoder.decode(key, "UTF-8");
            decodedValue = URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            // Returns early with 400 so that nothing is written when either parameter cannot be
            // decoded.
            serviceSession.respondWithStatusCodeAndCompleteSession(HttpURLConnection.HTTP_BAD_REQUEST);
            return;
        }

        // The storage status code is sent back as is; sessionTime treats 201 from this same call
        // as a successful write.
        int statusCode = this.secureStorageService.writeToSecureStorage(decodedKey, decodedValue);
        serviceSession.respondWithStatusCodeAndCompleteSession(statusCode);
    }

    /*
     * GET /mobentauthentication/refreshToken
     *
     * Does a GET request to the token refresh endpoint; on a 307 redirect the returned cookies
     * are copied into the web view cookie store
     */
    @RequestMapping(method = RequestMethod.GET, value = "refreshToken")
    @RequestCompleteOnReturn
    public void refreshToken(final ServiceSession serviceSession) {
        // The raw connection is kept in a local variable because its headers are read directly
        // after HttpClient has run the request.
        HttpURLConnection connection = HttpConnectionBuilder.create()
                .setScheme("https")
                .setHostname(RentaviaProperties.instance().getServerAuthority())
                .setMethod(RequestMethod.GET)
                .setPath(RentaviaProperties.instance().getTokenRefreshEndpoint())
                .setQuery("uri=/")
                .setUrlTimeoutMs(RentaviaProperties.instance().getUrlTimeoutInMilliseconds())
                .build();

        try (
                HttpClient client = new HttpClient(connection)) {
            // Only a 307 redirect counts as a successful refresh; any other status, including 200,
            // is answered with 401.
            if (client.getStatusCode() == 307) {
                Map<String, List<String>> headerFields = connection.getHeaderFields();
                // A reply without Set-Cookie still yields 200, with nothing copied.
                List<String> cookies = headerFields.get("Set-Cookie");

                if (cookies != null) {
                    for (String cookie : cookies) {
                        // Copies each cookie into the Android WebView cookie store under the
                        // server authority, so web content loaded from that host sends the
                        // refreshed cookies; the java.net store read by getCookieMap is not
                        // updated here.
                        android.webkit.CookieManager.getInstance().setCookie(RentaviaProperties.instance().getServerAuthority(), cookie);
                    }
                }

                serviceSession.respondWithStatusCode(HttpURLConnection.HTTP_OK);
            } else {
                serviceSession.respondWithStatusCode(HttpURLConnection.HTTP_UNAUTHORIZED);
            }
        } catch (Exception e) {
            // Any failure while building the client or reading the status or headers becomes 500.
            log.error("There was an io exception while trying to make the refresh token request", e);
            serviceSession.respondWithStatusCode(HttpURLConnection.HTTP_INTERNAL_ERROR);
        }
    }
}
