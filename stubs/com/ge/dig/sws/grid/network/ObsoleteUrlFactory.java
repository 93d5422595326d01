/*
 * Stand-in for an outside class that no artifact serves (stubs/): a small HttpURLConnection
 * factory over OkHttp, written from this project's callers.
 */
package com.ge.dig.sws.grid.network;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;

import okhttp3.Call;
import okhttp3.Handshake;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Opens java.net HttpURLConnections (HttpsURLConnections for https) whose exchange is made
 * through an OkHttp client, so the client's cookie jar and certificate pins apply.
 * <p>
 * The request body is buffered in memory; the call runs when the response, its status or its
 * headers are first asked for. Redirects follow setInstanceFollowRedirects, and connect and read
 * timeouts above zero replace the client's.
 */
public final class ObsoleteUrlFactory {

    private final OkHttpClient client;

    public ObsoleteUrlFactory(OkHttpClient client) {
        this.client = client;
    }

    public HttpURLConnection open(URL url) {
        if ("https".equalsIgnoreCase(url.getProtocol())) {
            return new OkHttpsURLConnection(url, client);
        }
        return new OkHttpURLConnection(url, client);
    }

    /**
     * The single OkHttp exchange behind a connection. Request settings are read from the owning
     * connection when the call is made; the owner is never marked connected, so they stay readable.
     */
    private static final class Exchange {
        private final HttpURLConnection owner;
        private final OkHttpClient client;
        private ByteArrayOutputStream body;
        private Call call;
        private Response response;
        private IOException failure;

        Exchange(HttpURLConnection owner, OkHttpClient client) {
            this.owner = owner;
            this.client = client;
        }

        /**
         * No doOutput check is made, so a body can be written without setDoOutput(true);
         * java.net's getOutputStream throws ProtocolException in that case.
         */
        synchronized OutputStream outputStream() throws ProtocolException {
            if (call != null) {
                throw new ProtocolException("Cannot write the request body after the request was sent.");
            }
            if (body == null) {
                body = new ByteArrayOutputStream();
            }
            return body;
        }

        synchronized Response response() throws IOException {
            if (failure != null) {
                throw failure;
            }
            if (response != null) {
                return response;
            }
            try {
                call = newClient().newCall(newRequest());
                response = call.execute();
                return response;
            } catch (IOException e) {
                failure = e;
                throw e;
            } catch (IllegalArgumentException e) {
                // OkHttp refuses some URLs and header values; report them as I/O failures.
                failure = new IOException(e.getMessage(), e);
                throw failure;
            }
        }

        private OkHttpClient newClient() {
            boolean follow = owner.getInstanceFollowRedirects();
            OkHttpClient.Builder builder = client.newBuilder().followRedirects(follow).followSslRedirects(follow);
            // A timeout of 0, which java.net takes as no limit, leaves the client's own timeout in
            // place here.
            if (owner.getConnectTimeout() > 0) {
                builder.connectTimeout(owner.getConnectTimeout(), TimeUnit.MILLISECONDS);
            }
            if (owner.getReadTimeout() > 0) {
                builder.readTimeout(owner.getReadTimeout(), TimeUnit.MILLISECONDS);
            }
            return builder.build();
        }

        private Request newRequest() {
            Request.Builder builder = new Request.Builder().url(owner.getURL());
            // Only request properties become headers; a value given to setIfModifiedSince is not
            // sent, while java.net adds it as If-Modified-Since.
            for (Map.Entry<String, List<String>> property : owner.getRequestProperties().entrySet()) {
                if (property.getKey() == null) {
                    continue;
                }
                for (String value : property.getValue()) {
                    if (value != null) {
                        builder.addHeader(property.getKey(), value);
                    }
                }
            }
            String method = owner.getRequestMethod();
            // The whole body is sent from this buffer: fixed-length and chunked streaming modes
            // set on the connection are not read, where java.net would stream in those modes.
            byte[] bytes = body == null ? null : body.toByteArray();
            // As java.net does, writing a body turns a GET into a POST.
            if (bytes != null && "GET".equals(method)) {
                method = "POST";
            }
            RequestBody requestBody = null;
            if (bytes != null && !"HEAD".equals(method)) {
                // No media type here, so the Content-Type request property is sent as set.
                requestBody = RequestBody.create(bytes, (MediaType) null);
            } else if ("POST".equals(method) || "PUT".equals(method) || "PATCH".equals(method)) {
                requestBody = RequestBody.create(new byte[0], (MediaType) null);
            }
            return builder.method(method, requestBody).build();
        }

        synchronized Response responseIfAny() {
            return response;
        }

        InputStream inputStream() throws IOException {
            Response r = response();
            if (r.code() >= HttpURLConnection.HTTP_BAD_REQUEST) {
                if (r.code() == HttpURLConnection.HTTP_NOT_FOUND || r.code() == HttpURLConnection.HTTP_GONE) {
                    throw new FileNotFoundException(owner.getURL().toString());
                }
                throw new IOException("Server returned HTTP response code: " + r.code() + " for URL: " + owner.getURL());
            }
            return r.body().byteStream();
        }

        /** The body of an error response that was already received, else null. */
        InputStream errorStream() {
            Response r = responseIfAny();
            return r != null && r.code() >= HttpURLConnection.HTTP_BAD_REQUEST ? r.body().byteStream() : null;
        }

        private String statusLine(Response r) {
            return "HTTP/1.1 " + r.code() + (r.message().isEmpty() ? "" : " " + r.message());
        }

        String headerField(String name) {
            try {
                Response r = response();
                // As in java.net, the status line is kept under a null name.
                return name == null ? statusLine(r) : r.header(name);
            } catch (IOException e) {
                return null;
            }
        }

        Map<String, List<String>> headerFields() {
            Map<String, List<String>> fields = new LinkedHashMap<>();
            try {
                Response r = response();
                fields.put(null, Collections.singletonList(statusLine(r)));
                Headers headers = r.headers();
                for (int i = 0; i < headers.size(); i++) {
                    List<String> values = fields.get(headers.name(i));
                    if (values == null) {
                        values = new ArrayList<>();
                        fields.put(headers.name(i), values);
                    }
                    values.add(headers.value(i));
                }
            } catch (IOException e) {
                // As java.net does, a failed request has no header fields.
            }
            return Collections.unmodifiableMap(fields);
        }

        Handshake handshake() {
            Response r = responseIfAny();
            if (r == null) {
                throw new IllegalStateException("Connection has not yet been established.");
            }
            return r.handshake();
        }

        synchronized void disconnect() {
            if (call != null) {
                call.cancel();
            }
            if (response != null) {
                response.close();
            }
        }

        boolean usingProxy() {
            Proxy proxy = client.proxy();
            return proxy != null && proxy.type() != Proxy.Type.DIRECT;
        }
    }

    private static final class OkHttpURLConnection extends HttpURLConnection {
        private final Exchange exchange;

        OkHttpURLConnection(URL url, OkHttpClient client) {
            super(url);
            exchange = new Exchange(this, client);
        }

        /** Nothing to do: the call is made when the response is first needed. */
        @Override
        public void connect() {
        }

        @Override
        public void disconnect() {
            exchange.disconnect();
        }

        @Override
        public boolean usingProxy() {
            return exchange.usingProxy();
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            return exchange.outputStream();
        }

        @Override
        public InputStream getInputStream() throws IOException {
            return exchange.inputStream();
        }

        @Override
        public InputStream getErrorStream() {
            return exchange.errorStream();
        }

        @Override
        public int getResponseCode() throws IOException {
            return exchange.response().code();
        }

        @Override
        public String getResponseMessage() throws IOException {
            return exchange.response().message();
        }

        /**
         * getHeaderField(int) and getHeaderFieldKey(int) are not overridden in either connection
         * class, so they give null here, where java.net returns the n-th header, the status line
         * at 0.
         */
        @Override
        public String getHeaderField(String name) {
            return exchange.headerField(name);
        }

        @Override
        public Map<String, List<String>> getHeaderFields() {
            return exchange.headerFields();
        }
    }

    private static final class OkHttpsURLConnection extends HttpsURLConnection {
        private final Exchange exchange;

        OkHttpsURLConnection(URL url, OkHttpClient client) {
            super(url);
            exchange = new Exchange(this, client);
        }

        /** Nothing to do: the call is made when the response is first needed. */
        @Override
        public void connect() {
        }

        @Override
        public void disconnect() {
            exchange.disconnect();
        }

        @Override
        public boolean usingProxy() {
            return exchange.usingProxy();
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            return exchange.outputStream();
        }

        @Override
        public InputStream getInputStream() throws IOException {
            return exchange.inputStream();
        }

        @Override
        public InputStream getErrorStream() {
            return exchange.errorStream();
        }

        @Override
        public int getResponseCode() throws IOException {
            return exchange.response().code();
        }

        @Override
        public String getResponseMessage() throws IOException {
            return exchange.response().message();
        }

        @Override
        public String getHeaderField(String name) {
            return exchange.headerField(name);
        }

        @Override
        public Map<String, List<String>> getHeaderFields() {
            return exchange.headerFields();
        }

        /**
         * Since connect() sends nothing, these handshake getters throw IllegalStateException until
         * a response has been read, even after connect(), which in java.net opens the connection
         * so that they answer.
         */
        @Override
        public String getCipherSuite() {
            Handshake handshake = exchange.handshake();
            return handshake == null ? null : handshake.cipherSuite().javaName();
        }

        @Override
        public Certificate[] getLocalCertificates() {
            Handshake handshake = exchange.handshake();
            List<Certificate> local = handshake == null ? null : handshake.localCertificates();
            return local == null || local.isEmpty() ? null : local.toArray(new Certificate[0]);
        }

        @Override
        public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException {
            Handshake handshake = exchange.handshake();
            if (handshake == null || handshake.peerCertificates().isEmpty()) {
                throw new SSLPeerUnverifiedException("No server certificates.");
            }
            return handshake.peerCertificates().toArray(new Certificate[0]);
        }
    }
}
