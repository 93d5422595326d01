/*
 * Collects the parts of a request through chained setters and turns them into an HttpURLConnection
 * through HttpUtil, with http, GET and a 60000 ms timeout as defaults. build can be called any
 * number of times and opens a new connection from the same settings each time. HttpClient relies
 * on this to resend a request after a token refresh.
 */
package rentavia.common;

import com.ge.dig.sws.grid.enums.RequestMethod;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import rentavia.util.HttpUtil;

public class HttpConnectionBuilder {
    private String scheme;
    private String hostname;
    private String path;
    private String query;
    private String method;
    private Map<String, String> headers;
    private String body;
    private int urlTimeoutMs;

    public static HttpConnectionBuilder create() {
        return new HttpConnectionBuilder();
    }

    public HttpConnectionBuilder() {
        scheme = "http";
        method = "GET";
        urlTimeoutMs = 60 * 1000;
    }

    public HttpConnectionBuilder setScheme(String scheme) {
        this.scheme = scheme;
        return this;
    }

    public HttpConnectionBuilder setHostname(String hostname) {
        this.hostname = hostname;
        return this;
    }

    public HttpConnectionBuilder setPath(String path) {
        this.path = path;
        return this;
    }

    public HttpConnectionBuilder setQuery(String query) {
        this.query = query;
        return this;
    }

    public HttpConnectionBuilder setMethod(String method) {
        this.method = method;
        return this;
    }

    /**
     * A null method leaves the current one, GET by default, in place.
     */
    public HttpConnectionBuilder setMethod(RequestMethod requestMethod) {
        if (requestMethod != null) {
            this.method = requestMethod.toString();
        }
        return this;
    }

    /**
     * The caller's map is kept as is, so a later addHeader puts into that same map.
     */
    public HttpConnectionBuilder setHeaders(Map<String, String> headers) {
        this.headers = headers;
        return this;
    }

    public HttpConnectionBuilder addHeader(String key, String value) {
        // The map is created on first use, so headers stay null when none are added.
        if (headers == null) {
            headers = new HashMap<>();
        }
        headers.put(key, value);
        return this;
    }

    public HttpConnectionBuilder setBody(String body) {
        this.body = body;
        return this;
    }

    public HttpConnectionBuilder setUrlTimeoutMs(int urlTimeoutMs) {
        this.urlTimeoutMs = urlTimeoutMs;
        return this;
    }

    /**
     * The hostname first goes through HttpUtil.stripProtocol. build returns null when
     * HttpUtil.buildURL yields no URL, so callers such as HttpClient can receive a null
     * connection.
     */
    public HttpURLConnection build() {
        HttpURLConnection conn = null;
        String host = HttpUtil.stripProtocol(hostname);
        URL url = HttpUtil.buildURL(scheme, host, path, query);
        if (url != null) {
            conn = HttpUtil.initiateConnection(url, method, headers, body, urlTimeoutMs);
        }
        return conn;
    }
}
