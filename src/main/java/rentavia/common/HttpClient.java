/*
 * Wraps one HttpURLConnection so callers can write a request body, read the status and body, and
 * dispatch on the outcome. The status and body getters turn I/O failures into null or a 408
 * instead of throwing, and the body is only read for codes below 400. doRequest sends the request
 * by reading the status and passes a 200 to onSuccess. On a 307 it runs refreshToken against the
 * Location header, which stores the cookies of a 307 answer in the Android CookieManager, and then
 * rebuilds the connection from the kept builder and sends the request once more. Any write has to
 * come before the status or body is read, because getResponseCode sends the request.
 */
package rentavia.common;

import android.webkit.CookieManager;

import com.ge.dig.sws.grid.enums.RequestMethod;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rentavia.util.HttpUtil;
import rentavia.util.JsonUtil;
import rentavia.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpClient implements Closeable {
    private static final Logger log = LoggerFactory.getLogger(HttpClient.class);
    /**
     * Resolved once when the class loads; refreshToken and getHost read their timeout and fallback
     * host from it.
     */
    private static RentaviaProperties rentaviaProperties =  RentaviaProperties.instance();

    /**
     * onSuccess receives the client itself, so the handler reads the body through it; onError
     * receives a status and body that were already extracted.
     */
    public interface HTTPResponseHandler {
        void onSuccess(HttpClient httpClient);
        void onError(HTTPResponse httpResponse);
    }

    /**
     * statusCode is null when no status could be read, and response is null whenever the body was
     * not read.
     */
    public static final class HTTPResponse {
        public final Integer statusCode;
        public final String response;

        public HTTPResponse(Integer statusCode, String response) {
            this.statusCode = statusCode;
            this.response = response;
        }
    }

    /**
     * Replaced by doRequest when it retries, so getters called afterwards read the retried
     * exchange.
     */
    private HttpURLConnection connection;
    /**
     * Stays null when the client was created from a ready connection, which is also how
     * refreshToken creates its client.
     */
    private HttpConnectionBuilder connectionBuilder;

    /**
     * Builds the connection immediately, over plain http to the host named pmapi. The timeout is
     * the url_timeout_in_seconds_for_sync_file_services setting in milliseconds, so 30 becomes
     * 30000. Because the builder is kept, clients made here can retry in doRequest.
     */
    public static HttpClient createPmapi(RequestMethod requestMethod, String path) {
        return new HttpClient(new HttpConnectionBuilder()
                .setScheme("http")
                .setHostname("pmapi")
                .setMethod(requestMethod)
                .setPath(path)
                .setUrlTimeoutMs(RentaviaProperties.instance().getUrlTimeoutInMilliseconds())
                .build());
    }

    /**
     * The connection may be null, as when a builder's build returns null; getStatusCode,
     * getResponseAsJsonString and close check for that.
     */
    public HttpClient(HttpURLConnection httpURLConnection) {
        this.connection = httpURLConnection;
    }

    /**
     * Keeps the builder, so that doRequest can send the request again on a new connection after a
     * token refresh.
     */
    public HttpClient(HttpConnectionBuilder connectionBuilder) {
        this(connectionBuilder.build());
        this.connectionBuilder = connectionBuilder;
    }

    /**
     * Returns null for a missing or empty body, which covers error codes and read failures; a body
     * that is not a JSON object raises JSONException.
     */
    public JSONObject getResponseAsJsonObj() throws JSONException {
        JSONObject obj = null;
        String response = getResponseAsJsonString();
        if (!StringUtil.isEmpty(response)) {
            obj = new JSONObject(response);
        }
        return obj;
    }

    /**
     * A socket timeout is reported as 408 rather than an exception, while other I/O errors are
     * logged and give null, as does a missing connection. The first call sends the request, and
     * later calls return the same code.
     */
    public Integer getStatusCode() {
        if(connection != null) {
            try {
                return connection.getResponseCode();
            } catch (SocketTimeoutException e) {
                return HttpURLConnection.HTTP_CLIENT_TIMEOUT;
            } catch (IOException e) {
                log.error("Error reading status code: " + e.getMessage(), e);
            }
        }
        return null;
    }

    public String getResponseAsJsonString() {
        Integer statusCode = getStatusCode();
        // Codes of 400 and above are skipped because getInputStream throws for them, so callers
        // see null instead of an error body.
        if(connection != null && statusCode != null && statusCode < 400) {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
               StringBuilder sb = new StringBuilder();
                // readLine drops line endings and each line gets one "\n", so a body "a\r\nb"
                // comes back as "a\nb\n"; the reader decodes with the platform's default charset.
                for (String line; (line = br.readLine()) != null;) {
                    sb.append(line).append("\n");
                }
                return sb.toString();
            } catch (IOException e) {
                log.error("An IO exception occurred while parsing the response of " + connection.getURL().toString(), e);
                return null;
            }
        }
        return null;
    }

    public <T> T getResponseAsType(Class<T> objectClass) {
        // Parses the body text with JsonUtil, so it gets null whenever getResponseAsJsonString
        // returns null.
        return JsonUtil.fromJson(getResponseAsJsonString(), objectClass);
    }

    /**
     * Requires a non-null connection; opening the stream sends the request if it has not been sent
     * yet.
     */
    public InputStream getInputStream() throws IOException {
        return connection.getInputStream();
    }

    public String getHeaderField(String header) {
        return connection.getHeaderField(header);
    }

    public URL getUrl() {
        return connection.getURL();
    }

    public void writeFormUrlEncodedData(Map<String, String> parameters) throws IOException {
        StringBuilder sb = new StringBuilder();
        // Pairs are joined with '&' in the map's iteration order, and both sides are URL-encoded
        // with the configured charset; a null value becomes "null" through String.valueOf. For {q:
        // "a b", n: "1"} in that order, the body is "q=a+b&n=1".
        for (Map.Entry<String, String> entry :parameters.entrySet()) {
            if (sb.length() != 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(entry.getKey(), RentaviaProperties.instance().getCharacterEncodingType()));
            sb.append('=');
            sb.append(URLEncoder.encode(String.valueOf(entry.getValue()), RentaviaProperties.instance().getCharacterEncodingType()));
        }
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        writeToOutputStream(sb);
    }

    public void writeJsonData(JSONObject obj) throws IOException {
        // The object's toString gives the JSON text that is sent.
        connection.setRequestProperty("Content-Type", "application/json");
        writeToOutputStream(obj);
    }

    public void write(String data) throws IOException {
        connection.setRequestProperty("Content-Type", "text/plain; charset=us-ascii");
        writeToOutputStream(data);
    }

    /**
     * Every write path ends here, so the body is encoded with the character_encoding_type setting,
     * and an unknown charset name throws UnsupportedEncodingException, which is an IOException.
     */
    private void writeToOutputStream(Object obj) throws IOException {
        byte[] postDataBytes = obj.toString().getBytes(RentaviaProperties.instance().getCharacterEncodingType());
        // The length counts encoded bytes, not characters, so "é" under UTF-8 gives 2.
        connection.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
        // setDoOutput must be set before getOutputStream is called, and closing the stream in the
        // try finishes the body before the status is read.
        connection.setDoOutput(true);

        try (OutputStream os = connection.getOutputStream()) {
            os.write(postDataBytes);
        }
    }

    @Override
    public void close() {
        // Does nothing when there is no connection.
        if(connection != null){
            connection.disconnect();
        }
    }

    /**
     * 200 calls onSuccess. 307 triggers one token refresh from the Location header, after which the
     * request is sent once more. Any other code calls onError with the body, which is null for
     * codes of 400 and above.
     */
    public void doRequest(boolean executeRefresh, HTTPResponseHandler callback) throws MalformedURLException {
        // Reading the status sends the request; null means no status could be obtained, so onError
        // gets a response with both fields null.
        Integer statusCode = getStatusCode();
        if (statusCode == null) {
            callback.onError(new HTTPResponse(null, null));
            return;
        }
        log.info("doRequest method '{}' url '{}' statusCode '{}'", connection.getRequestMethod(), getUrl(), statusCode);
        // Only 200 counts as success; a 201 or 204 goes to the final branch and reaches onError
        // with its body.
        if (statusCode == HttpURLConnection.HTTP_OK) {
            callback.onSuccess(this);
        } else if (statusCode == 307 && executeRefresh) {
            log.debug("attempting to refreshToken");
            // The refresh is a separate GET to the redirect target, and a 307 from that target is
            // what counts as success.
            HTTPResponse refreshResponse = refreshToken(getHeaderField("Location"));
            // A null refresh result means no refresh connection could be opened; the caller then
            // gets the original status with a fixed message as the body.
            if (refreshResponse != null && refreshResponse.statusCode != null) {
                log.debug("refreshResponse statusCode '{}'", refreshResponse.statusCode);
                if (refreshResponse.statusCode.equals(307)) {
                    log.debug("token refreshed and retrying original query");
                    // The retry sends the request again on a new connection, and passes false,
                    // so a second 307 goes to onError instead of refreshing again.
                    close();
                    // The builder still holds the same URL, method, headers and body, so the
                    // rebuilt connection repeats the original request.
                    connection = connectionBuilder.build();
                    this.doRequest(false, callback);
                } else {
                    log.debug("token refresh failed and notifying caller with refreshResponse statusCode");
                    callback.onError(refreshResponse);
                }
            } else {
                callback.onError(new HTTPResponse(statusCode,"token refresh is unsuccessful"));
            }
        } else {
            log.debug("calling onError with httpclient statusCode");
            callback.onError(new HTTPResponse(statusCode, this.getResponseAsJsonString()));
        }
    }

    /**
     * Sends a GET with no headers and no body, using rest_url_timeout_secs times 1000 as the
     * timeout, so 20 becomes 20000 ms. On a 307, each Set-Cookie value is stored in the Android
     * CookieManager under the URL from getHost. The result carries the status and any body, and
     * null means the connection could not be opened.
     */
    private static HTTPResponse refreshToken(String tokenRefreshURL) throws MalformedURLException {
        Map<String, String> headers = new HashMap<>();
        URL url = createTokenRefreshURL(tokenRefreshURL);
        HttpURLConnection connection = HttpUtil.initiateConnection(url, RequestMethod.GET.toString(),
                headers,
                null,
                rentaviaProperties.getRestUrlTimeoutSecs() * 1000);

        String host = getHost(tokenRefreshURL);

        if (connection != null) {
            log.debug("Refreshing auth token");

            // The try-with-resources disconnects the refresh connection, but only after the
            // returned value, including the body, has been read.
            try (HttpClient client = new HttpClient(connection)) {
                Integer statusCode = client.getStatusCode();
                if (statusCode != null && statusCode.equals(307)) {
                    Map<String, List<String>> headerFields = connection.getHeaderFields();
                    List<String> cookies = headerFields.get("Set-Cookie");
                    // When the answer has no Set-Cookie header, no cookie is stored, yet the 307
                    // still counts as a successful refresh.
                    if ( cookies != null ) {
                            for (String cookie : cookies) {
                                CookieManager.getInstance().setCookie(host, cookie);
                            }
                    }
                }
                return new HTTPResponse(statusCode, client.getResponseAsJsonString());
            }
        } else {
            return null;
        }
    }

    /**
     * A syntax error is rethrown as MalformedURLException without its message or cause; a URI that
     * is not absolute makes toURL throw IllegalArgumentException instead.
     */
    private static URL createTokenRefreshURL(String tokenRefreshURL) throws MalformedURLException {
        URL url = null;
        try {
            url = new URI(tokenRefreshURL).toURL();
        } catch (URISyntaxException e) {
            throw new MalformedURLException();
        }
        return url;
    }
    
    /**
     * Returns the whole refresh URL, not only its host, as the cookie URL; the configured server
     * authority is used only when the URL is null.
     */
    private static String getHost(String tokenRefreshURL) {
        return tokenRefreshURL == null? rentaviaProperties.getServerAuthority() : tokenRefreshURL;
        
    }
}
