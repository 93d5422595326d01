/*
 * Task result that also carries a view query's result list.
 */
package com.ge.dig.sws.grid.core;

public class DBViewTaskCompleteResult extends DBTaskCompleteResult {

    private QueryResultList resultList;

    /**
     * The list is copied only from another view result; any other result leaves it null.
     */
    DBViewTaskCompleteResult(DBTaskCompleteResult result) {
        super(result.getSuccess(), result.getTaskFailure());

        if (result instanceof DBViewTaskCompleteResult) {
            resultList = ((DBViewTaskCompleteResult)result).getQueryResult();
        }
    }

    public DBViewTaskCompleteResult(Boolean success, DBTaskFailure error, QueryResultList resultList) {
        super(success, error);
        this.resultList = resultList;
    }

    QueryResultList getQueryResult(){
        return resultList;
    }
}
