package com.ge.dig.sws.grid.core;

import android.webkit.WebResourceResponse;

import com.ge.dig.sws.grid.network.URLResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands a platform response to the WebView.
 * <p>
 * WebResourceResponse accepts only status codes 100 to 599 outside 300 to 399, with a non-empty
 * ASCII reason phrase. A 3xx is therefore passed on as 200, keeping its headers (a Location header
 * still reaches the page) and body, and a code outside 100 to 599 as 500.
 */
class AndroidWebResource extends WebResourceResponse {

    AndroidWebResource(URLResponse response) {
        super(mimeType(response.contentType()), encoding(response), statusCode(response.statusCode()),
                reasonPhrase(response), headers(response), response.bodyInputStream());
    }

    /** "application/json; charset=utf-8" gives "application/json". */
    private static String mimeType(String contentType) {
        int separator = contentType.indexOf(';');
        return (separator < 0 ? contentType : contentType.substring(0, separator)).trim();
    }

    /** The charset named by the content type, else the response's encoding. */
    private static String encoding(URLResponse response) {
        for (String parameter : response.contentType().split(";")) {
            String[] pair = parameter.trim().split("=", 2);
            if (pair.length == 2 && pair[0].trim().equalsIgnoreCase("charset")) {
                return pair[1].trim().replace("\"", "");
            }
        }
        return response.encoding();
    }

    private static int statusCode(int statusCode) {
        if (statusCode < 100 || statusCode > 599) {
            return 500;
        }
        return statusCode >= 300 && statusCode <= 399 ? 200 : statusCode;
    }

    /**
     * The phrase of the response's status line ("404 Not Found" gives "Not Found", an unlisted
     * code "???"), or that of the mapped code when the code had to be changed.
     */
    private static String reasonPhrase(URLResponse response) {
        int code = statusCode(response.statusCode());
        if (code != response.statusCode()) {
            return code == 200 ? "OK" : "Internal Server Error";
        }
        String phrase = response.statusPhrase();
        return phrase.substring(phrase.indexOf(' ') + 1);
    }

    /** The flat headers without the status line, which is kept under a null name. */
    private static Map<String, String> headers(URLResponse response) {
        Map<String, String> headers = new HashMap<>(response.getFlatHeaders());
        headers.remove(null);
        return headers;
    }
}
