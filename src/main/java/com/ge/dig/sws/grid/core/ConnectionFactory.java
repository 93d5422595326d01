/*
 * Opens connections with the standard URL.openConnection, from either a string or a URL, which
 * creates the connection object but does not contact the server. The HttpURLConnection variants
 * cast the result, so a URL whose scheme yields a non-HTTP connection throws ClassCastException.
 * The session-active variants build their address from the configured server endpoint plus the
 * authorization-check path.
 */
package com.ge.dig.sws.grid.core;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class ConnectionFactory {

  public HttpURLConnection createHttpUrlConnection(String urlString) throws IOException {
    return (HttpURLConnection)createUrlConnection(urlString);
  }

  public HttpURLConnection createHttpUrlConnection(URL url) throws IOException {
    return (HttpURLConnection)url.openConnection();
  }

  public URLConnection createUrlConnection(String urlString) throws IOException {
    // An unparseable string throws MalformedURLException, which is an IOException, so callers
    // handle it with the other I/O failures.
    URL url = new URL(urlString);
    return url.openConnection();
  }

  public HttpURLConnection createHttpUrlConnectionForSessionActiveService() throws IOException {
    // Endpoint and path are joined with no separator added between them.
    return createHttpUrlConnection(IxnozoMobileConfiguration.getServerEndpoint() + IxnozoMobileConfiguration.authorizationCheckURLPath);
  }

  public URLConnection createUrlConnectionForSessionActiveService() throws IOException{
    return createUrlConnection(IxnozoMobileConfiguration.getServerEndpoint() + IxnozoMobileConfiguration.authorizationCheckURLPath);
  }

}
