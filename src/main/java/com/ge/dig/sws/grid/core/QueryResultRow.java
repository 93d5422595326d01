/*
 * One query result row: a document id, a key, a value and an optional document map. getRowAsMap
 * turns it into a map under the names "id", "key", "value" and "doc", and QueryResultList.getAsMap
 * calls it for each row it holds.
 */
package com.ge.dig.sws.grid.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Row data in query results
 *
 * */
public class QueryResultRow{
    /**
     * These names have no setters, so every row uses the same four keys.
     */
    private String idKey = "id";
    private String keyKey = "key";
    private String valueKey = "value";
    private String docKey = "doc";

    public String documentId;
    public Object key;
    public Object value;
    public Map<String, Object> document;

    /**
     * The document stays null here, so getRowAsMap leaves out "doc".
     */
    public QueryResultRow(String documentId, Object key, Object value) {
        super();
        this.documentId = documentId;
        this.key = key;
        this.value = value;
    }

    public QueryResultRow(String documentId, Object key, Object value, Map<String, Object> document) {
        super();
        this.documentId = documentId;
        this.key = key;
        this.value = value;
        this.document = document;
    }

    public Map<String, Object> getRowAsMap() {
        Map<String, Object> retMap = new HashMap<String, Object>();

        retMap.put(this.idKey, this.documentId);
        retMap.put(this.valueKey, this.value);
        retMap.put(this.keyKey, this.key);

        // id, key and value are always put, even when null, but "doc" only appears when a document
        // is set.
        if( null != this.document ) {
            retMap.put(this.docKey, this.document);
        }

        return retMap;
    }

}
