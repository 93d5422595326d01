/*
 * Holds one user's data as a JSONObject whose keys are made lowercase when the session is built.
 * The constructor also fills the standard "username" and "isauthenticated" keys from the
 * configured alternative keys when they are absent, and getData reads values back with the same
 * lowercasing. Equality compares JSON content, and the hash uses only the key count so that it
 * stays consistent with that comparison.
 */
package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;
import com.ge.dig.sws.grid.util.JSONUtil;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSession {

    public static final String KEY_USERNAME = "username";
    static final String KEY_AUTHENTICATED = "isauthenticated";

    private JSONObject userInfo;

    public UserSession(JSONObject userInfo) {

        // userInfo is always this fresh object, so it is never null, even for null input or a JSON
        // error.
        JSONObject newuserInfo = new JSONObject();

        if (userInfo != null) {
            try {
                for (Iterator<String> iter = userInfo.keys(); iter.hasNext(); ) {
                    String key = iter.next();
                    // Keys that differ only in case collapse into one key; the value put last
                    // wins.
                    newuserInfo.put(key.toLowerCase(Locale.ROOT), userInfo.get(key));
                }

                // Fall back to the configured key names when the standard keys are missing
                if (!newuserInfo.has(KEY_USERNAME)) {
                    if (newuserInfo.has(IxnozoMobileConfiguration.userSessionUsernameKey)) {
                        // optString copies the configured key's value as text and leaves the
                        // configured key in place as well.
                        newuserInfo.put(KEY_USERNAME, newuserInfo.optString(IxnozoMobileConfiguration.userSessionUsernameKey));
                    }
                }
                if (!newuserInfo.has(KEY_AUTHENTICATED)) {
                    if (newuserInfo.has(IxnozoMobileConfiguration.userSessionAuthenticatedKey)) {
                        newuserInfo.put(KEY_AUTHENTICATED, newuserInfo.optBoolean(IxnozoMobileConfiguration.userSessionAuthenticatedKey));
                    }
                }
            } catch (JSONException je) {
                // On failure the session keeps whichever keys were copied before the exception.
                IxnozoSDKLogger.error(this, "Error to process user data", je);
            }
        }

        this.userInfo = newuserInfo;
    }

    public JSONObject getUserInfo() {
        return this.userInfo;
    }

    public Object getData(String key) {
        Object o = null;

        key = key.toLowerCase(Locale.ROOT);
        // The alias "name" is looked up under the configured username key as given, not under
        // "username".
        if (key.equals("name")) {
            key = IxnozoMobileConfiguration.userSessionUsernameKey;
        }

        try {
            if (this.userInfo.has(key)) {
                o = this.userInfo.get(key);
            }
        } catch (JSONException je) {
            IxnozoSDKLogger.error(this, "Error to process user data", je);
        }

        return o;
    }

    public String getUserName() {
        return (String) getData(KEY_USERNAME);
    }


    @Override
    public String toString() {
        return (userInfo != null) ? userInfo.toString() : super.toString() + " userInfo: " + userInfo;
    }

    public boolean isEmpty() {
        return (userInfo == null || userInfo.length() == 0);
    }

    @Override
    public boolean equals(Object object) {
        boolean equal = object instanceof UserSession;
        if (equal) {
            UserSession that = (UserSession) object;
            equal = this.userInfo == that.userInfo || (this.userInfo != null && JSONUtil.similar(this.userInfo, that.userInfo));
        }
        return equal;
    }

    @Override
    public int hashCode() {
        // Equal sessions hold similar JSON with the same number of keys, so using the length keeps
        // hashCode consistent with equals.
        return (userInfo != null) ? userInfo.length() : 0;
    }
}
