package com.ge.dig.sws.grid.core;

/**
 * Query parameters that select rows by a key range; a null end leaves that side open.
 */
public class QueryByKeyRange extends QueryParameters {

    private Object startKey;
    private Object endKey;

    public Object getStartKey() {
        return startKey;
    }

    public void setStartKey(Object startKey) {
        this.startKey = startKey;
    }

    public Object getEndKey() {
        return endKey;
    }

    public void setEndKey(Object endKey) {
        this.endKey = endKey;
    }
}
