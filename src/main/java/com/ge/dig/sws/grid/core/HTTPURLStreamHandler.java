package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;
import com.ge.dig.sws.grid.network.ObsoleteUrlFactory;
import com.ge.dig.sws.grid.serviceFoundation.ServiceRouter;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;

/**
 * This is the main URLStreamHandler for the IxnozoMobileSDK for Java.
 */
class HTTPURLStreamHandler extends SDKStreamHandler {

    //================================================================================
    // ClassMembers
    //================================================================================

    private final OkHttpClient.Builder builder = new OkHttpClient.Builder();
    private final ServiceRouter serviceRouter;


    //================================================================================
    // Class Instance Methods
    //================================================================================

    HTTPURLStreamHandler(ServiceRouter serviceRouter) {
        this.serviceRouter = serviceRouter;
    }


    //================================================================================
    // Instance Implement methods & functions
    //================================================================================

    /**
     * Routes calls to the API host to a PMAPIURLConnection, all others to a standard HTTP connection.
     */
    @Override
    public URLConnection openConnection(URL u) throws IOException {
        IxnozoSDKLogger.trace(this, "opening connection for URL: " + u);

        // The host is compared ignoring case and must equal API_HOST exactly. Subdomains, other
        // hosts, port and scheme all go to a standard connection.
        if (!u.getHost().equalsIgnoreCase(IxnozoMobileConfiguration.API_HOST)) {
            return getStandardHTTPURLConnection(u);
        }

        IxnozoSDKLogger.debug(getClass().getName(), "PM API call. Creating PMAPIURLConnection for " + u);
        // The API host is answered through the ServiceRouter given at construction.
        return new PMAPIURLConnection(u, serviceRouter);
    }

    /**
     * Returns HTTP URLConnection built on OkHTTP implementation
     * @param u URL
     * @return URLConnection
     * @throws IOException
     */
    protected URLConnection getStandardHTTPURLConnection(URL u) throws IOException {
        // The builder is shared by all calls, and its cookie jar is replaced each time. Each built
        // client reflects the default CookieHandler current at that call.
        OkHttpClient client = builder.cookieJar(new JavaNetCookieJar(CookieHandler.getDefault())).build();

        return new ObsoleteUrlFactory(client).open(u);
    }

    /**
     * The proxy is ignored.
     */
    @Override
    protected URLConnection openConnection(URL u, Proxy proxy) throws IOException {
        // This goes through the same API-host routing as openConnection(URL).
        return openConnection(u);
    }


    //================================================================================
    // Instance Protected/Private methods & functions
    //================================================================================

    @Override
    protected int getDefaultPort() {
        // This is the default for http URLs; HTTPSURLStreamHandler returns 443.
        return 80;
    }
}
