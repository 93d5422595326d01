package com.ge.dig.sws.grid.enums;

/**
 * HTTP header names. Null has a null value: the key under which the status line is kept, as
 * HttpURLConnection does.
 */
public enum HTTPHeader {
    ContentType("Content-Type"),
    ContentLength("Content-Length"),
    Server("Server"),
    Null(null);

    private final String value;

    HTTPHeader(String v) {
        this.value = v;
    }

    public String getValue() {
        return this.value;
    }
}
