package com.ge.dig.sws.grid.services;

import com.ge.dig.sws.grid.annotations.RequestMapping;
import com.ge.dig.sws.grid.core.NotifyServiceManager;
import com.ge.dig.sws.grid.enums.RequestMethod;
import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;
import com.ge.dig.sws.grid.network.ServiceSession;

import javax.inject.Inject;

import org.json.JSONObject;

/**
 * Service class for Device Orientation
 *
 */
@RequestMapping("orientation")
public class OrientationDetectionService extends BaseService {

	/**
	 * Set by the generated inject adapter. If the service is created without injection, this is
	 * null.
	 */
	@Inject
	OrientationChangeManager manager;

	/**
	 * The same key is used to register and unregister subscribers and as the notification name.
	 * Changing it here changes all three.
	 */
	public static final String ORIENTATION_NOTIFICATION_NAME = "OrientationChanged";

	/**
	 * Gets device current Orientation
	 * 
	 * @param session
	 * 
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/")
	public void getOrientation(ServiceSession session) {
		// Before any orientation change this reports "Undefined".
		JSONObject orientation = manager.getOrientation();
		session.respondWithStatusCodeAndJSON(200, orientation);
	}

	/**
	 * Subscribes to the Device Orientation Change Event
	 *
	 * @param session
	 *            ServiceSession having Request and other meta information
	 */
	@RequestMapping(method = RequestMethod.POST, value = "/")
	public void subscribeOrientationChange(ServiceSession session) {
		IxnozoSDKLogger.debug(this, "Trying to add a subscription for Orientation change notification event...");
		// A null result means a 400 has already been sent.
		String script = getScriptFromBodyAndHandleErrors(session.request().bodyAsJsonObject(), session);
		if (script == null) {
			return;
		}
		// The script is stored under the notification name, so later orientation notifications
		// reach it.
		NotifyServiceManager.defaultInstance().registerSubscriber(ORIENTATION_NOTIFICATION_NAME, script);
		IxnozoSDKLogger.trace(this, "Added a subscription for Orientation change notification event: "
				+ ORIENTATION_NOTIFICATION_NAME);
		// Respond with the current known Orientation
		getOrientation(session);
	}

	/**
	 * Unsubscribes to the Device Orientation Change Event
	 *
	 * @param session
	 *            ServiceSession having Request and other meta information
	 */
	@RequestMapping(method = RequestMethod.DELETE, value = "/")
	public void unsubscribeOrientationChange(ServiceSession session) {
		// Removal is by notification name only, and the request body is not read.
		NotifyServiceManager.defaultInstance().unregisterSubscriber(ORIENTATION_NOTIFICATION_NAME);
		IxnozoSDKLogger.trace(this, "Removed subscription for Proximity sensor notification event: "
				+ ORIENTATION_NOTIFICATION_NAME);
		// A null message means only the status code is sent.
		sendResponse(session, 200, null);
	}
}
