/*
 * Lets a subclass decide which documents Couchbase Lite pushes during replication. Each instance
 * builds one inner PushFilter at construction and exposes it to this package through
 * getPushFilter. Every call to filtered converts the document with toMap and forwards it, along
 * with the parameters stored at construction, to filterFunction.
 */
package com.ge.dig.sws.grid.core;

import com.couchbase.lite.Document;
import com.couchbase.lite.DocumentFlag;
import com.couchbase.lite.ReplicationFilter;

import java.util.EnumSet;
import java.util.Map;

public abstract class PushReplicationFilter {

    private PushFilter filter;
    private Map<String, Object> params;

    protected PushReplicationFilter(Map<String, Object> filterParams) {
        filter = new PushFilter();
        params = filterParams;
    }

    PushFilter getPushFilter() {
        return filter;
    }

    public abstract boolean filterFunction(Map<String, Object> revision, Map<String, Object> filterParams);

    private class PushFilter implements ReplicationFilter {
        @Override
        public boolean filtered(Document revision, EnumSet<DocumentFlag> flags) {
            return filterFunction(revision.toMap(), params);
        }
    }
}
