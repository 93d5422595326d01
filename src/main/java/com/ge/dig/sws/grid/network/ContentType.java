package com.ge.dig.sws.grid.network;

/**
 * Body types a response can declare; toString gives the MIME type.
 */
public enum ContentType {
    JSON("application/json"),
    Text("text/plain");

    private final String value;

    ContentType(String v) {
        this.value = v;
    }

    @Override
    public String toString() {
        return this.value;
    }
}
