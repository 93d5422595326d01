package com.ge.dig.sws.grid.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Answers an auth grant redirect URL. The redirect has already been handed to the browser
 * authentication when this is opened, so nothing goes over the network: the answer is 200 with
 * an empty body, and any request body is discarded.
 */
class AuthGrantURLConnection extends HttpURLConnection {

    AuthGrantURLConnection(URL url) {
        super(url);
        responseCode = HTTP_OK;
        responseMessage = "OK";
    }

    @Override
    public void connect() {
        connected = true;
    }

    @Override
    public void disconnect() {
        connected = false;
    }

    @Override
    public boolean usingProxy() {
        return false;
    }

    @Override
    public int getResponseCode() {
        return responseCode;
    }

    @Override
    public OutputStream getOutputStream() {
        return new ByteArrayOutputStream();
    }

    @Override
    public InputStream getInputStream() {
        return new ByteArrayInputStream(new byte[0]);
    }
}
