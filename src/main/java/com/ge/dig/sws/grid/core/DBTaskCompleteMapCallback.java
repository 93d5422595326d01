/*
 * Callback reporting a database task's outcome with one document map.
 */
package com.ge.dig.sws.grid.core;

import java.util.Map;

interface DBTaskCompleteMapCallback {
    void onComplete(Boolean success, Map<String, Object> document, DBTaskFailure error);
}
