/*
 * Task result that also carries one document map.
 */
package com.ge.dig.sws.grid.core;

import java.util.Map;

class DBTaskCompleteMapResult extends DBTaskCompleteResult {

    private Map<String, Object> map = null;

    /**
     * The map is copied only from another DBTaskCompleteMapResult; any other result leaves it
     * null.
     */
    DBTaskCompleteMapResult(DBTaskCompleteResult result) {
        super(result.getSuccess(), result.getTaskFailure());

        if (result instanceof DBTaskCompleteMapResult) {
            map = ((DBTaskCompleteMapResult)result).getMap();
        }
    }

    DBTaskCompleteMapResult(Boolean success, DBTaskFailure error, Map<String, Object> map) {
        super(success, error);
        this.map = map;
    }

    Map<String, Object> getMap() {
        return map;
    }
}
