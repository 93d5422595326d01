package com.ge.dig.sws.grid.services;

import org.json.JSONObject;

/**
 * Callback interface used to notify multi line Async operation completion. 
 * 
 *
 */
public interface ProximityCallback {
	
	/**
	 * Used to Notify the completion of an Async operation.
	 * 
	 * @param success will be set to true if the operation completed successfully. 
	 * If value is set to false the message need to be checked for error message
	 * @param result Result of the Operation in JSON Format
	 * @param message Returns nil if success is true. Otherwise should contain
	 * error information about the failure.
	 */
    public void onComplete (boolean success, JSONObject result, String message);
}
