/*
 * Exposes the injected preference store as a REST resource under /usersettings: GET reads one key
 * or all keys, POST or PUT upserts one key from the raw body or many keys from a JSON object, and
 * DELETE removes one key or all of them. Every handler ends in sendResponse, which sets the
 * status, sends optional text and completes the session. Single-key reads add JSON quoting only to
 * values that are not numbers, booleans or already quoted.
 */
package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.annotations.PathVariable;
import com.ge.dig.sws.grid.annotations.RequestMapping;
import com.ge.dig.sws.grid.enums.RequestMethod;
import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;
import com.ge.dig.sws.grid.network.ServiceSession;

import java.net.HttpURLConnection;
import java.util.Map;
import java.util.regex.Pattern;

import javax.inject.Inject;

import org.json.JSONObject;

@RequestMapping(value = "/usersettings")
public class UserSettingsService {

	@Inject UserSettingsPreference preferences;

    /**
     * Matches an optional sign, integer digits and an optional fraction, e.g. "42", "-3.5" and
     * ".5", but not "1e5" or "1."; the lookahead rejects the empty string.
     */
    public static final String NUMBERS_REGEX = "^(?=.)([+-]?([0-9]*)(\\.([0-9]+))?)$";

	@RequestMapping(method = RequestMethod.GET, value = "/{key}")
	public void getUserSettings(ServiceSession session, @PathVariable String key) {

		Object preference;

		if ((preference = preferences.getPreference(key)) != null) {
			// Value already contains quotes, return it unchanged
			if (preference.toString().contains("\"")) {
				sendResponse(session, HttpURLConnection.HTTP_OK, preference.toString());
			}
			// Numbers and booleans are returned without quotes
			else if (Pattern.matches(NUMBERS_REGEX, preference.toString())
					|| preference instanceof Boolean) {
				// A stored "42" is sent as 42, while "hello" falls to the branch below and is sent
				// wrapped in quotes.
				sendResponse(session, HttpURLConnection.HTTP_OK, preference.toString());
			} else {
				// Plain strings are wrapped in quotes
				sendResponse(session, HttpURLConnection.HTTP_OK, "\"" + preference.toString() + "\"");
			}

			return;
		}

		IxnozoSDKLogger.error(this, String.format("UserSettings Service GET key: %s not found", key));
		sendResponse(session, HttpURLConnection.HTTP_NOT_FOUND, "unable to find data for " + key);
	}

	@RequestMapping(method = RequestMethod.GET, value = "/")
	public void getUserSettings(ServiceSession session) {

        Map<String, Object> allPreferences = preferences.getAllPreferences();

		if (allPreferences != null && allPreferences.size() > 0) {
            // The whole map is sent as one JSON object; a null or empty map falls through to 404.
            sendResponse(session, HttpURLConnection.HTTP_OK, new JSONObject(allPreferences).toString());
			return;
		}

		IxnozoSDKLogger.error("UserSettings Service found no stored preferences");

        sendResponse(session, HttpURLConnection.HTTP_NOT_FOUND, "No preferences found");
	}

	// "upsert" so allowing POST or PUT
	@RequestMapping(method = {RequestMethod.POST, RequestMethod.PUT}, value = "/{key}")
	public void addAUserSetting(ServiceSession session, @PathVariable String key) {

		// The raw body is stored as text, not parsed, so even an empty body is accepted; only a
		// null body gets 400.
		String body = session.request().rawBody();

		if (body != null) {
            preferences.setPreference(key, body);
            sendResponse(session, HttpURLConnection.HTTP_CREATED, null);
		} else {
			IxnozoSDKLogger.error("UserSettings Service PUT/POST HTTP Body contained no HTTP Body");
            sendResponse(session, HttpURLConnection.HTTP_BAD_REQUEST, "No body in request");
		}
	}

	@RequestMapping(method = RequestMethod.DELETE, value = "/{key}")
	public void deleteAUserSetting(ServiceSession session, @PathVariable String key) {

		// Only existing keys can be deleted, otherwise respond with 404
		if (preferences.getPreference(key) != null) {
            preferences.deletePreference(key);
            sendResponse(session, HttpURLConnection.HTTP_OK, null);
		} else {
			IxnozoSDKLogger.error(this, String.format("UserSettings Service DELETE key: %s not found", key));
            sendResponse(session, HttpURLConnection.HTTP_NOT_FOUND, "Key: " + key + " not found");
		}
	}

	// POST to multiple settings using a single JSON body
	@RequestMapping(method = {RequestMethod.POST, RequestMethod.PUT}, value = "/")
	public void addUserSettings(ServiceSession session) {
		JSONObject jsonBodyObject = session.request().bodyAsJsonObject();
		if (jsonBodyObject != null && jsonBodyObject.length() > 0) {
			for (String key : jsonBodyObject.keySet()) {
				Object value = jsonBodyObject.opt(key);
                // Each top-level key is stored with its parsed value; stored keys not named in the
                // body are left unchanged.
                preferences.setPreference(key, value);
			}
            sendResponse(session, HttpURLConnection.HTTP_CREATED, null);
		} else {
            sendResponse(session, HttpURLConnection.HTTP_BAD_REQUEST, "No body in request");
		}
	}

	@RequestMapping(method = RequestMethod.DELETE, value = "/")
	public void deleteAllUserSettings(ServiceSession session) {
        // Answers 200 even when nothing was stored.
        preferences.deleteAllPreferences();
        sendResponse(session, HttpURLConnection.HTTP_OK, null);
	}

	private void sendResponse(ServiceSession session, int responseCode, String responseText) {
    	IxnozoSDKLogger.trace("UserSettingService: returning final response as: " + responseCode);
    	// Status and response must go out before the body, and completeSession comes last; a null
    	// text sends no body.
    	session.response().setStatusCode(responseCode);
    	session.responseReturn(session.response());
    	if (responseText != null) {
    		// getBytes uses the platform default charset.
    		session.dataReturn(responseText.getBytes());
    	}
    	session.completeSession();
	}
}
