package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.core.authenticationInterface.BrowserAuthentication;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Stream handler for auth grant redirect URLs. Opening a connection hands the
 * redirect URL to the browser authentication.
 */
class AuthGrantStreamHandler extends SDKStreamHandler {
    private final BrowserAuthentication browserAuthentication;

    AuthGrantStreamHandler(BrowserAuthentication browserAuthentication) {
        this.browserAuthentication = browserAuthentication;
    }

    @Override
    public URLConnection openConnection(URL url) throws IOException 
    {
        // The redirect is handed over before the connection is returned, so opening the URL is
        // what delivers the auth grant.
        browserAuthentication.receiveRedirect(url);
        return new AuthGrantURLConnection(url);
    }

    public BrowserAuthentication getBrowserAuthentication() {
        return browserAuthentication;
    }
}
