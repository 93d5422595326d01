/*
 * Callback reporting a database task's outcome with a list of document maps.
 */
package com.ge.dig.sws.grid.core;

import java.util.List;
import java.util.Map;

interface DBTaskCompleteMapListCallback {
    void onComplete(Boolean success,  List<Map<String, Object>> documentList, DBTaskFailure error);
}
