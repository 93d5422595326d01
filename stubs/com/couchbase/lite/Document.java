/*
 * Stand-in for Couchbase Lite for Android, which no registry here serves. Written from the
 * project's calls only.
 */
package com.couchbase.lite;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A document as read from a database: id, revision and properties (maps, lists, scalars, blobs). */
public class Document {
    private final String id;
    String revisionId;
    Map<String, Object> data;

    Document(String id, String revisionId, Map<String, Object> data) {
        this.id = id;
        this.revisionId = revisionId;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    /** Null until the document is first saved; a new one after each save. */
    public String getRevisionID() {
        return revisionId;
    }

    /** The value under the key when it is a string, else null. */
    public String getString(String key) {
        Object value = data.get(key);
        return value instanceof String ? (String) value : null;
    }

    /** The value under the key when it is an object, else null. */
    @SuppressWarnings("unchecked")
    public Dictionary getDictionary(String key) {
        Object value = data.get(key);
        return value instanceof Map ? new Dictionary((Map<String, Object>) value) : null;
    }

    /** A copy of the properties; blobs stay Blob objects. */
    public Map<String, Object> toMap() {
        return copy(data);
    }

    public MutableDocument toMutable() {
        return new MutableDocument(id, revisionId, toMap());
    }

    /** Deep copy of the maps and lists; other values are shared. */
    static Map<String, Object> copy(Map<?, ?> map) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            result.put(String.valueOf(entry.getKey()), copyValue(entry.getValue()));
        }
        return result;
    }

    private static Object copyValue(Object value) {
        if (value instanceof Map) {
            return copy((Map<?, ?>) value);
        }
        if (value instanceof List) {
            List<Object> result = new ArrayList<>();
            for (Object item : (List<?>) value) {
                result.add(copyValue(item));
            }
            return result;
        }
        return value;
    }
}
