package com.ge.dig.sws.grid.services;

import org.json.JSONObject;

/**
 * Interface for orientation change manager
 *
 */
public interface OrientationChangeManager {
	
	/**
	 * A JSON representation of the current orientation.
	 * @return A JSON representation of the current orientation.
	 */
	public JSONObject getOrientation();
}
