/*
 * Chained setters collect a path, query, method, headers, body and timeout, and build passes them
 * to HttpUtil to open an HttpURLConnection. Unlike HttpConnectionBuilder there is no scheme or
 * hostname; HttpUtil.buildPmapiUrl forms the URL from the isSecure flag, the path and the query.
 * The defaults are insecure, GET and a 60000 ms timeout, and each build opens a new connection.
 */
package rentavia.common;

import com.ge.dig.sws.grid.enums.RequestMethod;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import rentavia.util.HttpUtil;

public class PmapiConnectionBuilder {
    private boolean isSecure;
    private String path;
    private String query;
    private String method;
    private Map<String, String> headers;
    private String body;
    private int urlTimeoutMs;

    public static PmapiConnectionBuilder create() {
        return new PmapiConnectionBuilder();
    }

    public PmapiConnectionBuilder() {
        isSecure = false;
        method = "GET";
        urlTimeoutMs = 60 * 1000;
    }

    public PmapiConnectionBuilder setSecure(boolean isSecure) {
        this.isSecure = isSecure;
        return this;
    }

    public PmapiConnectionBuilder setPath(String path) {
        this.path = path;
        return this;
    }

    public PmapiConnectionBuilder setQuery(String query) {
        this.query = query;
        return this;
    }

    public PmapiConnectionBuilder setMethod(String method) {
        this.method = method;
        return this;
    }

    /**
     * A null method leaves the current one in place.
     */
    public PmapiConnectionBuilder setMethod(RequestMethod requestMethod) {
        if (requestMethod != null) {
            this.method = requestMethod.toString();
        }
        return this;
    }

    /**
     * Keeps the caller's map, so a later addHeader adds to that same map.
     */
    public PmapiConnectionBuilder setHeaders(Map<String, String> headers) {
        this.headers = headers;
        return this;
    }

    public PmapiConnectionBuilder addHeader(String key, String value) {
        if (headers == null) {
            headers = new HashMap<>();
        }
        headers.put(key, value);
        return this;
    }

    public PmapiConnectionBuilder setBody(String body) {
        this.body = body;
        return this;
    }

    public PmapiConnectionBuilder setUrlTimeoutMs(int urlTimeoutMs) {
        this.urlTimeoutMs = urlTimeoutMs;
        return this;
    }

    /**
     * Returns null when buildPmapiUrl yields no URL, so callers have to check before using the
     * connection.
     */
    public HttpURLConnection build() {
        HttpURLConnection conn = null;
        URL url = HttpUtil.buildPmapiUrl(isSecure, path, query);
        if (url != null) {
            conn = HttpUtil.initiateConnection(url, method, headers, body, urlTimeoutMs);
        }
        return conn;
    }
}
