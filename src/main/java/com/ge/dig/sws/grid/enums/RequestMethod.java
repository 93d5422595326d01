/*
 * HTTP request methods, parsed case-insensitively by fromString.
 */
package com.ge.dig.sws.grid.enums;

public enum RequestMethod {
    GET, HEAD, POST, PUT, OPTIONS, DELETE;

    public static RequestMethod fromString(String str) {
        // Null defaults to GET; for any other unknown name, valueOf throws
        // IllegalArgumentException.
        if (str == null) {
            return GET;
        }

        return RequestMethod.valueOf(str.toUpperCase());
    }
}
