/*
 * Stand-in for Couchbase Lite for Android, which no registry here serves. Written from the
 * project's calls only.
 */
package com.couchbase.lite;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A read-only nested object of a document. */
public final class Dictionary {
    private final Map<String, Object> map;

    Dictionary(Map<String, Object> map) {
        this.map = map;
    }

    public List<String> getKeys() {
        return new ArrayList<>(map.keySet());
    }

    /** The blob under the key, null when the value is something else. */
    public Blob getBlob(String key) {
        Object value = map.get(key);
        return value instanceof Blob ? (Blob) value : null;
    }
}
