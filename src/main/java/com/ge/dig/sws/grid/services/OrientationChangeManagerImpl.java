/*
 * Keeps one process-wide record of the last portrait or landscape orientation reported to it and
 * returns it as JSON on request. Each portrait or landscape value handed to
 * handleOrientationChange also posts an OrientationChangeNotification on the default
 * NotificationBus.
 */
package com.ge.dig.sws.grid.services;

import android.content.res.Configuration;

import com.ge.dig.sws.grid.core.NotificationBus;
import com.ge.dig.sws.grid.enums.OrientationEnum;
import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Responsible for tracking the device's orientation and posting
 * notifications when it changes.
 *
 */
public class OrientationChangeManagerImpl implements OrientationChangeManager {

	private static final OrientationChangeManagerImpl INSTANCE = new OrientationChangeManagerImpl();
	private OrientationEnum lastKnownOrientation;

	private OrientationChangeManagerImpl() {
		// Until the first handled change, getOrientation reports Undefined.
		lastKnownOrientation = OrientationEnum.Undefined;
	}

	public static OrientationChangeManagerImpl getInstance() {
		return INSTANCE;
	}

	@Override
	public JSONObject getOrientation() {
		return orientationToJSON(lastKnownOrientation);
	}

	private JSONObject orientationToJSON(OrientationEnum orientation) {
		JSONObject orientationJSON = new JSONObject();
		try {
			// Builds the single-key payload used both for queries and for posted notifications.
			orientationJSON.put("orientation", orientation.toString());
		} catch (JSONException e) {
			IxnozoSDKLogger.error(this, "Error in creating JSON for orientation change!", e);
		}
		return orientationJSON;
	}

	/**
	 * The argument is compared with the Configuration.ORIENTATION_* constants; the field is
	 * updated before posting, so a query made while handling the notification sees the new value.
	 */
	public void handleOrientationChange(int rotation) {
		switch (rotation) {
			case Configuration.ORIENTATION_PORTRAIT:
				lastKnownOrientation = OrientationEnum.Portrait;
				NotificationBus.defaultInstance().postNotification(
						new OrientationChangeNotification(orientationToJSON(OrientationEnum.Portrait)));
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				lastKnownOrientation = OrientationEnum.Landscape;
				NotificationBus.defaultInstance().postNotification(
						new OrientationChangeNotification(orientationToJSON(OrientationEnum.Landscape)));
				break;
			// Any other value, such as ORIENTATION_UNDEFINED, keeps the last orientation and posts
			// nothing.
			default:
				break;
		}
	}
}
