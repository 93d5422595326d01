/*
 * Task result that also carries a list of document maps.
 */
package com.ge.dig.sws.grid.core;

import java.util.List;
import java.util.Map;

class DBTaskCompleteMapListResult extends DBTaskCompleteResult {

    private List<Map<String, Object>> mapList = null;

    /**
     * Copies success and failure from any result, but copies the list only from another map-list
     * result; from a plain or map result the list stays null.
     */
    DBTaskCompleteMapListResult(DBTaskCompleteResult result) {
        super(result.getSuccess(), result.getTaskFailure());

        if (result instanceof DBTaskCompleteMapListResult) {
            mapList = ((DBTaskCompleteMapListResult)result).getMapList();
        }
    }

    DBTaskCompleteMapListResult(Boolean success, DBTaskFailure error, List<Map<String, Object>> mapList) {
        super(success, error);
        this.mapList = mapList;
    }

    List<Map<String, Object>> getMapList() {
        return mapList;
    }
}
