/*
 * Callback reporting whether a database task succeeded, with failure details.
 */
package com.ge.dig.sws.grid.core;

public interface DBTaskCompleteCallback {
    public abstract void onComplete(Boolean success, DBTaskFailure error);
}
