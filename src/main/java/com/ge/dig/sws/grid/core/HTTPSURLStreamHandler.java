/*
 * HTTPS form of the HTTP stream handler: routing to API connections is inherited, but standard
 * connections go through an OkHttp client that pins the certificates MobileManager lists and
 * shares cookies with the JVM default CookieHandler. The default port is 443.
 */
package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.network.ObsoleteUrlFactory;
import com.ge.dig.sws.grid.serviceFoundation.ServiceRouter;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

import okhttp3.CertificatePinner;
import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;

class HTTPSURLStreamHandler extends HTTPURLStreamHandler {
    HTTPSURLStreamHandler(ServiceRouter serviceRouter) {
        super(serviceRouter);
    }

    @Override
    protected URLConnection getStandardHTTPURLConnection(URL u) throws IOException {
        CertificatePinner.Builder pinnerBuilder = new CertificatePinner.Builder();
        // Each host pattern is added with its array of pins; an empty map gives a pinner with no
        // pins.
        for (Map.Entry<String, String[]> entry : MobileManager.instance().getCertificatesToPin().entrySet()) {
            pinnerBuilder = pinnerBuilder.add(entry.getKey(), entry.getValue());
        }
        CertificatePinner certificatePinner = pinnerBuilder.build();
        // A new client is built per connection, so changes to the pin list apply to the next
        // connection opened.
        OkHttpClient client = new OkHttpClient.Builder().certificatePinner(certificatePinner)
                .cookieJar(new JavaNetCookieJar(CookieHandler.getDefault()))
                .build();

        return new ObsoleteUrlFactory(client).open(u);
    }

    @Override
    protected int getDefaultPort() {
        return 443;
    }
}
