/*
 * Immutable pair of a task's success flag and its failure details, extended by the map, list and
 * view results.
 */
package com.ge.dig.sws.grid.core;

class DBTaskCompleteResult {

    private final Boolean success;
    private final DBTaskFailure taskFailure;

    DBTaskCompleteResult(Boolean success, DBTaskFailure taskFailure) {
        this.success = success;
        this.taskFailure = taskFailure;
    }

    Boolean getSuccess() {
        return success;
    }

    DBTaskFailure getTaskFailure() {
        return taskFailure;
    }
}
