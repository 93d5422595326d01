/*
 * Abstract holder for the settings of one query: sort order, how many rows to skip and return,
 * whether to include documents, and a monitor string. Defaults are ascending order, no skipped
 * rows, no documents and a row limit of Integer.MAX_VALUE, which caps nothing in practice. Setters
 * store values unchecked, so negative counts or a null order pass through as given.
 */
package com.ge.dig.sws.grid.core;

/**
 * This class' objects contain parameters that define a query
 *
 */
public abstract class QueryParameters {

    private QuerySortOrder sortOrder = QuerySortOrder.Ascending;
    private int limitRows = Integer.MAX_VALUE;
    private boolean includeDocuments = false;
    private int skipRows = 0;
    private String monitorWithNotification;

    /**
     * Re-assigns the same defaults as the field initializers; monitorWithNotification stays null
     * until set.
     */
    public QueryParameters() {
        this.sortOrder = QuerySortOrder.Ascending;
        this.limitRows = Integer.MAX_VALUE;
        this.skipRows = 0;
        this.includeDocuments = false;
    }

    public QuerySortOrder getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(QuerySortOrder sortOrder) {
        this.sortOrder = sortOrder;
    }

    public int getLimitRows() {
        return limitRows;
    }

    public void setLimitRows(int limitRows) {
        this.limitRows = limitRows;
    }

    public boolean isIncludeDocuments() {
        return includeDocuments;
    }

    public void setIncludeDocuments(boolean includeDocuments) {
        this.includeDocuments = includeDocuments;
    }

    public int getSkipRows() {
        return skipRows;
    }

    public void setSkipRows(int skipRows) {
        this.skipRows = skipRows;
    }

    public String getMonitorWithNotification() {
        return monitorWithNotification;
    }

    public void setMonitorWithNotification(String monitorWithNotification) {
        this.monitorWithNotification = monitorWithNotification;
    }
}
