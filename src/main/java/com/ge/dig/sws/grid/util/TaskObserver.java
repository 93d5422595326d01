/*
 * Callback that receives a task's success flag, result and error message.
 */
package com.ge.dig.sws.grid.util;

public interface TaskObserver<T> {
	public void taskComplete(boolean success, T result, String errorMessage);
}
