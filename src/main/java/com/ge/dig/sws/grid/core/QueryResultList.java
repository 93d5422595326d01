package com.ge.dig.sws.grid.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A List for query results
 *
 */
public class QueryResultList {
    /*
     * An Error object
     */
    private Error error;
    /*
     * Key name for SkippedRows object
     */
    private String skippedRowsKey = "offset";
    /*
     * Key name for including documents object
     */
    private String includesDocsKey = "includesDocuments";
    /*
     * Key name for count object
     */
    private String countKey = "count";
    /*
     * Key name for error object
     */
    private String errorKey = "error";
    /*
     * Key name for rows object
     */
    private String rowsKey = "rows";
    /**
     * Skipped rows
     */
    private int skippedRows = 0;
    /*
     * A flag indicating whether documents are being included in the result
     */
    private boolean includesDocuments = false;
    /**
     * rows
     */
    private List<QueryResultRow> rows;

    /**
     * Constructor
     *
     * @param skippedRows rows skipped
     * @param rows rows
     * @param includesDocuments flag to include doc
     */
    public QueryResultList(int skippedRows, List<QueryResultRow> rows, boolean includesDocuments) {
        super();
        this.skippedRows = skippedRows;
        // A null list becomes an empty one so getAsMap can loop without a null check. A non-null
        // list is kept by reference, so later changes by the caller show up here.
        if (rows == null) {
            this.rows = new ArrayList<QueryResultRow>();
        } else {
            this.rows = rows;
        }
        this.includesDocuments = includesDocuments;
    }

    /**
     * @return the skippedRowsKey
     */
    public String getSkippedRowsKey() {
        return skippedRowsKey;
    }

    /**
     * @param skippedRowsKey the skippedRowsKey to set
     */
    public void setSkippedRowsKey(String skippedRowsKey) {
        this.skippedRowsKey = skippedRowsKey;
    }

    /**
     * @return the includesDocsKey
     */
    public String getIncludesDocsKey() {
        return includesDocsKey;
    }

    /**
     * @param includesDocsKey the includesDocsKey to set
     */
    public void setIncludesDocsKey(String includesDocsKey) {
        this.includesDocsKey = includesDocsKey;
    }

    /**
     * @return the countKey
     */
    public String getCountKey() {
        return countKey;
    }

    /**
     * @param countKey the countKey to set
     */
    public void setCountKey(String countKey) {
        this.countKey = countKey;
    }

    /**
     * @return the errorKey
     */
    public String getErrorKey() {
        return errorKey;
    }

    /**
     * @param errorKey the errorKey to set
     */
    public void setErrorKey(String errorKey) {
        this.errorKey = errorKey;
    }

    /**
     * @return the rowsKey
     */
    public String getRowsKey() {
        return rowsKey;
    }

    /**
     * @param rowsKey the rowsKey to set
     */
    public void setRowsKey(String rowsKey) {
        this.rowsKey = rowsKey;
    }

    /**
     * @return the skippedRows
     */
    public int getSkippedRows() {
        return skippedRows;
    }

    /**
     * @param skippedRows the skippedRows to set
     */
    public void setSkippedRows(int skippedRows) {
        this.skippedRows = skippedRows;
    }

    /**
     * @return the rows
     */
    public List<QueryResultRow> getRows() {
        return rows;
    }

    /**
     * @param rows the rows to set
     */
    public void setRows(List<QueryResultRow> rows) {
        // Unlike the constructor, this stores null as is. Callers must pass a list, because
        // getAsMap iterates it.
        this.rows = rows;
    }

    /**
     * @return the includesDocuments
     */
    public boolean isIncludesDocuments() {
        return includesDocuments;
    }

    /**
     * @param includesDocuments the includesDocuments to set
     */
    public void setIncludesDocuments(boolean includesDocuments) {
        this.includesDocuments = includesDocuments;
    }

    /**
     * @return error
     */
    public Error getError() {
        return error;
    }

    /**
     * set error
     *
     * @param error error
     */
    public void setError(Error error) {
        this.error = error;
    }

    /**
     * @return rows in map format
     */
    public Map<String, Object> getAsMap() {
        // Output keys come from the configurable key fields. Example: skippedRows 5, two rows, no
        // error gives {"offset":5, "includesDocuments":false, "count":2, "rows":[row, row]}. If
        // two keys are set to the same string, the later put wins.
        Map<String, Object> retMap = new HashMap<String, Object>();
        List<Map<String, Object>> rowList = new ArrayList<Map<String, Object>>();

        for (QueryResultRow row : this.rows) {
            rowList.add(row.getRowAsMap());
        }

        retMap.put(this.skippedRowsKey, this.skippedRows);
        retMap.put(this.includesDocsKey, this.includesDocuments);
        // The count is the number of rows in this result only. Skipped rows are not included, so
        // it is not a total.
        retMap.put(this.countKey, rowList.size());
        retMap.put(this.rowsKey, rowList);

        // The error entry appears only when an error is set. It holds the localized message text,
        // not the Error object.
        if (null != this.error) {
            retMap.put(this.errorKey, this.error.getLocalizedMessage());
        }

        return retMap;
    }
}
