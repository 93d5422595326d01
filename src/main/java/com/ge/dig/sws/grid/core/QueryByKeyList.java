package com.ge.dig.sws.grid.core;

import java.util.List;

/**
 * Query parameters that select rows by an explicit list of keys.
 */
public class QueryByKeyList extends QueryParameters {

    private List keyList;

    public List getKeyList() {
        return keyList;
    }

    public void setKeyList(List keyList) {
        this.keyList = keyList;
    }
}
