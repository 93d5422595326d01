package com.ge.dig.sws.grid.services;

import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;
import com.ge.dig.sws.grid.network.ServiceSession;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for all Services that can be registered in Services Foundation
 *
 */
public abstract class BaseService {

	/**
	 * Returns the non-blank "script" string from the body. On null it has already sent a 400 and
	 * completed the session, so callers must return without responding again.
	 */
	protected String getScriptFromBodyAndHandleErrors(JSONObject json, ServiceSession session) {
		if (! (json.has("script"))) {
			sendResponse(session, 400, "Missing script element from body.");
			IxnozoSDKLogger.error(this, "Script key missing from body.");
			return null;
		}
		String script = null;
		try {
			// A non-string value, such as a number, causes ClassCastException and gets the same
			// 400 as a JSON error.
			script = (String)json.get("script");
		} catch (JSONException e) {
			sendResponse(session, 400, "Invalid script value");
			IxnozoSDKLogger.error(this, "No script key provided in request: " + e.getLocalizedMessage(), e);
			return null;
		} catch (ClassCastException  ce) {
			sendResponse(session, 400, "Invalid script value");
			IxnozoSDKLogger.error(this, "cast error on getting script value: " + ce.getLocalizedMessage(), ce);
			return null;
		}
		// A value that is empty or only whitespace is rejected.
		if (script == null || script.trim().length() < 1) {
			sendResponse(session, 400, "Invalid script");
			IxnozoSDKLogger.error(this, "Invalid script value: " + script);
			return null;
		}
		return script;
	}

	/**
	 * Sends a direct response
	 * 
	 * @param session ServiceSession to send the response on
	 * @param statusCode status code for the response
	 * @param message Response message
	 */
	protected void sendResponse(ServiceSession session, int statusCode, String message) {
		// The status and response are returned before any body data, and the session is completed
		// last. A null or empty message sends no body.
		IxnozoSDKLogger.trace(this, "Sending final response as: " + statusCode);
		session.response().setStatusCode(statusCode);
		session.responseReturn(session.response());
		
		if (message != null && message.length() > 0) {
			session.dataReturn(message.getBytes());
		}
		session.completeSession();
	}
}
