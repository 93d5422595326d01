/*
 * Callback reporting a view query's outcome with its result list.
 */
package com.ge.dig.sws.grid.core;

public interface DBViewTaskCompleteResultCallback {
    void onComplete(Boolean success, QueryResultList result, DBTaskFailure error);
}
