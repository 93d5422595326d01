/*
 * Stand-in for Couchbase Lite for Android, which no registry here serves. Written from the
 * project's calls only.
 */
package com.couchbase.lite;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** A document being built or changed before {@link Database#save}. */
public final class MutableDocument extends Document {

    /** A new document; a null id gets a random one. */
    public MutableDocument(String id) {
        super(id != null ? id : UUID.randomUUID().toString(), null, new LinkedHashMap<>());
    }

    public MutableDocument(String id, Map<String, Object> data) {
        this(id);
        setData(data);
    }

    MutableDocument(String id, String revisionId, Map<String, Object> data) {
        super(id, revisionId, data);
    }

    /** Replaces all properties with a copy of the map. */
    public MutableDocument setData(Map<String, Object> data) {
        this.data = copy(data);
        return this;
    }

    public MutableDocument setBlob(String key, Blob blob) {
        data.put(key, blob);
        return this;
    }
}
