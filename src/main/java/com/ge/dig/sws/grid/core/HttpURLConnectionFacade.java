package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.network.ObsoleteUrlFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;

/**
 * The HttpURLConnection handed out for schemes registered without their own handler. It forwards
 * to a standard OkHttp-backed connection for the same URL, so only http and https URLs can
 * actually be answered; any other scheme fails with an IOException when the response is read.
 */
class HttpURLConnectionFacade extends HttpURLConnection {
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private final HttpURLConnection connection;

    HttpURLConnectionFacade(URL url) {
        super(url);
        connection = new ObsoleteUrlFactory(CLIENT).open(url);
    }

    @Override
    public void setRequestMethod(String method) throws ProtocolException {
        super.setRequestMethod(method);
        connection.setRequestMethod(method);
    }

    @Override
    public void setRequestProperty(String key, String value) {
        super.setRequestProperty(key, value);
        connection.setRequestProperty(key, value);
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return connection.getOutputStream();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return connection.getInputStream();
    }

    @Override
    public int getResponseCode() throws IOException {
        return connection.getResponseCode();
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        return connection.getHeaderFields();
    }

    @Override
    public void connect() throws IOException {
        connection.connect();
    }

    @Override
    public void disconnect() {
        connection.disconnect();
    }

    @Override
    public boolean usingProxy() {
        return connection.usingProxy();
    }
}
