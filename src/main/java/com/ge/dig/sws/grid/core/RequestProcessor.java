package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;
import com.ge.dig.sws.grid.network.URLResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Verifies HTTP Request can be processed by this SDK, prepares the request and processes it.
 *
 */
public class RequestProcessor {
    private Platform platform;

    /**
     * Create the processor with a platform
     *
     * @param platform Platform in which this processor will work
     */
    public RequestProcessor(Platform platform) {
        this.platform = platform;
    }

    /**
     * Returns true if the given URL is the authentication callback for the configured platform.
     *
     * @param url URL to be tested
     * @return true if this URL is the authentication callback
     */
    public boolean urlIsAuthenticationCallback( String url ) {
        return isAuthenticationURL(url);
    }

    /**
     * Returns true if this processor is capable of handling the request.   This is the case if:
     * 1) The platform is able to handle the protocol of the request scheme and
     * 2) The request is directed at this Platforms configured host or
     * 3) The request is of the authentication scheme type.
     *
     * @param url URL to be checked
     * @return true if the request is capable of being handled
     */
    public boolean canProcessRequest( String url) {
        // The factory must handle the URI, and the URI must target either the API host or the
        // authentication scheme. A null url, a null factory or a parse error all give false.
        URLStreamProtocolHandlerFactory factory = platform.getUrlStreamProtocolHandlerFactory();
        boolean retVal = false;

        if (url != null && factory != null) {
            try {
                URI uri = new URI(url);

                if (factory.canHandleURI(uri)) {
                    if ( isMobileServiceHost(uri) || isAuthenticationURL(url)) {
                        retVal = true;
                    }
                }
            } catch (Exception e) {
                //suppress, the request is reported as not processable
            }
        }
        return retVal;
    }

    /**
     * Returns whether or not the given url is the SDK's configured authentication callback scheme
     *
     * @param url URL to be checked
     * @return true if the URL is this SDK's authentication callback scheme
     */
    private boolean isAuthenticationURL(String url) {
        // Any parse failure, including a null url, means the URL is not the authentication
        // callback.
        try {
            URI uri = new URI(url);
            return isAuthenticationURL(uri);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns whether or not the given uri is directed at the SDK's configured API host
     *
     * @param uri URI to be checked
     * @return true if the URI's host is this SDK's API host
     */
    private boolean isMobileServiceHost(URI uri){
        // getHost is null for URIs without a host, which then never match.
        return IxnozoMobileConfiguration.API_HOST.equals(uri.getHost());
    }

    /**
     * Returns whether or not the given url is the SDK's configured authentication callback scheme
     *
     * @param uri URI to be checked
     * @return true if the URL is this SDK's authentication callback scheme
     */
    private boolean isAuthenticationURL(URI uri){
        // The comparison is exact and case-sensitive. A URI without a scheme gives null and never
        // matches.
        return IxnozoMobileConfiguration.authenticationScheme.equals(uri.getScheme());
    }


    /**
     * Perform the processing of the request by delegating to the platform's url stream handler factory.
     *
     * @param urlString URL to be processed for the request
     * @param method to be invoked
     * @param requestBody to be processed if request is a POST
     * @param requestHeaders request headers
     * @return URLResponse representing the Java/Android HTTP response
     */
    public URLResponse processRequest( String urlString, String method, String requestBody, Map<String, String> requestHeaders ){
        // Rejected URLs get a 400 response without any connection being opened.
        if( !canProcessRequest(urlString) ) {
            String reason = "Can't process request for url: " + urlString + " method: " + method;
            IxnozoSDKLogger.info(this, reason);
            return generateErrorResponse(HttpURLConnection.HTTP_BAD_REQUEST, reason);
        }

        IxnozoSDKLogger.trace(this, "Processing request for url: " + urlString + " method: " + method);

        String message = null;
        // -1 means no exception was caught. If it is still -1 after the try, the handler was not
        // an SDKStreamHandler or the connection was not HTTP.
        int statusCode = -1;
        try {
            URI uri = new URI(urlString);
            URL url = uri.toURL();
            // canProcessRequest has already found this factory non-null for this URL.
            URLStreamHandler handler = platform.getUrlStreamProtocolHandlerFactory().createURLStreamHandler(url.getProtocol());
            if (handler instanceof SDKStreamHandler) {
                SDKStreamHandler sdkStreamHandler = (SDKStreamHandler) handler;
                URLResponse _response = processConnection(method, requestBody, requestHeaders, sdkStreamHandler.openConnection(url) );
                if (_response != null) {
                    return _response;
                }
            }
        } catch (MalformedURLException mue) {
            message = String.format("Unable to parse URL in request: '%s' : %s", urlString, mue.getLocalizedMessage());
            statusCode = HttpURLConnection.HTTP_BAD_REQUEST;
            IxnozoSDKLogger.error(this, message, mue);
        } catch (URISyntaxException use) {
            message = String.format("Unable to parse URL in request: '%s' : %s", urlString, use.getLocalizedMessage());
            statusCode = HttpURLConnection.HTTP_BAD_REQUEST;
            IxnozoSDKLogger.error(this, message, use);
        } catch ( IOException ie) {
            message = String.format("Service Call interrupted: for URL in request: '%s' : %s", urlString, ie.getLocalizedMessage());
            statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
            IxnozoSDKLogger.error(this, message, ie);
        }

        // The fall-through case is also reported as 400 rather than 500.
        if (statusCode == -1) {
            message = String.format("Unable to parse URL in request: '%s' : %s", urlString, "Can't handle request");
            statusCode = HttpURLConnection.HTTP_BAD_REQUEST;
        }
        return generateErrorResponse(statusCode, message);
    }

    /**
     * Process the HTTP connection by using the java.net HttpURLConnection API, perform the necessary setup for the request
     * and execute.
     *
     * @param method to be invoked
     * @param requestBody to be processed if request is a POST
     * @param requestHeaders request headers
     * @param connection to process
     * @return URLResponse representing the Java/Android HTTP response, or null if the connection is not HTTP
     * @throws IOException if an I/O error occurs
     */
    private URLResponse processConnection( String method, String requestBody, Map<String, String> requestHeaders, URLConnection connection ) throws IOException {
        if( connection instanceof HttpURLConnection) {
            HttpURLConnection httpURLConnection = (HttpURLConnection) connection;

            // The method and headers must be set before the body is written and the response is
            // read. An unknown method throws ProtocolException, an IOException, which is reported
            // as 500.
            httpURLConnection.setRequestMethod(method);
            if (requestHeaders != null) {
                for (Map.Entry<String, String> requestHeader : requestHeaders.entrySet()) {
                    httpURLConnection.setRequestProperty(requestHeader.getKey(), requestHeader.getValue());
                }
            }

            if (requestBody != null) {
                OutputStream os = connection.getOutputStream();
                // The body is always encoded as UTF-8, whatever charset a Content-Type header
                // names.
                try {
                    try {
                        os.write(requestBody.getBytes(StandardCharsets.UTF_8));
                    } finally {
                        os.close();
                    }
                } catch (IOException e) {
                    httpURLConnection.disconnect();
                    throw e;
                }
            }

            // The input stream is requested before the status code. On a standard
            // HttpURLConnection an error status throws IOException here, which processRequest
            // reports as 500.
            return new URLResponse(httpURLConnection.getInputStream(), httpURLConnection.getResponseCode(), httpURLConnection.getHeaderFields());
        }

        // Null tells processRequest to fall back to its 400 response.
        return null;
    }

    /**
     * Generate an error response with the given status code and error message
     *
     * @param statusCode HTTP status code of the response
     * @param message a message for the error response
     * @return URLResponse representing the error state
     */
    private URLResponse generateErrorResponse( int statusCode, String message) {
        // The message is both logged and used as the response body.
        IxnozoSDKLogger.error(this.getClass().getName(), message);
        URLResponse urlResponse = new URLResponse();
        urlResponse.setStatusCode(statusCode);
        urlResponse.setBodyAsString(message);
        return urlResponse;
    }
}
