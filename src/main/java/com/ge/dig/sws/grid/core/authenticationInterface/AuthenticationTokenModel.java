package com.ge.dig.sws.grid.core.authenticationInterface;

import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;
import com.ge.dig.sws.grid.util.JSONUtil;
import com.google.common.base.CharMatcher;
import com.google.common.io.BaseEncoding;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/** This class constitutes an access token. In certain conditions RefreshToken can be used to ask for a new AccessToken.
 * To keep the object the same for all authenticate modules, we use payload field to collect all the additional fields.
 */
@SuppressWarnings("WeakerAccess")

public class AuthenticationTokenModel {
    /**
     * Null when no payload was given or the string failed to parse; every reader checks for that.
     */
    private JSONObject payload;

    public AuthenticationTokenModel(String payload) {
        //Assuming the payload string is a JSON string as it should be
        if (payload != null) {
            try {
                this.payload = new JSONObject(payload);
            } catch (JSONException e) {
                IxnozoSDKLogger.error(this, "Error to parse authentication payload", e);
            }
        }
    }

    public AuthenticationTokenModel(JSONObject payload) {
        // Stored by reference, not copied, so later changes by the caller show through.
        this.payload = payload;
    }

    public String getUsername() {
        return parseUsernameFromToken();
    }

    public String getToken() {
        // optString yields an empty string, not null, for a missing key; null comes only when
        // there is no payload.
        return getValueFromPayloadForKey("access_token");
    }

    public String getTokenType() {
        return getValueFromPayloadForKey("token_type");
    }

    public String getRefreshToken() {
        return getValueFromPayloadForKey("refresh_token");
    }

    /**
     * Return a *copy* of the JSON payload.
     *
     * @return The authentication JSON payload as a JSONObject
     */
    public JSONObject getPayload() {
        if (this.payload == null) {
            return null;
        }
        try {
            // The copy is made by a string round trip; a failure returns null rather than
            // throwing.
            return new JSONObject(payload.toString());
        } catch (JSONException e) {
            return null;
        }
    }

    private String getValueFromPayloadForKey(String key) {
        if (payload == null) {
            return null;
        }
        return payload.optString(key);
    }

    private String parseUsernameFromToken() {
        final String token = this.getToken();
        if (token == null) {
            return null;
        }

        // Expects a dot-separated token: "aaa.bbb.ccc" gives parts[1] = "bbb", which is Base64
        // decoded after whitespace is stripped and then read as JSON.
        String[] parts = token.split("\\.");
        if (parts.length < 2) {
            return null;
        }
        String stringFromJsonPayloadPart = parts[1];

        try {
            String base64UrlPart = CharMatcher.is('=').trimTrailingFrom(CharMatcher.whitespace().removeFrom(stringFromJsonPayloadPart))
                    .replace('+', '-').replace('/', '_');
            String stringJsonPayload = new String(BaseEncoding.base64Url().omitPadding().decode(base64UrlPart), "UTF-8");
            final JSONObject jsonPayload = new JSONObject(stringJsonPayload);
            return jsonPayload.getString("user_name");
        } catch (Exception e) {
            IxnozoSDKLogger.error("could not decode user info");
            return null;
        }
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof AuthenticationTokenModel)) {
            return false;
        }

        final AuthenticationTokenModel o = (AuthenticationTokenModel) other;
        return this.payload == o.payload ||
                (this.payload != null && JSONUtil.similar(this.payload, o.payload));
    }

    @Override
    public int hashCode() {
        // A single-element array hash: a null payload hashes to 31.
        return Arrays.hashCode(new Object[]{payload == null ? null : payload.length()});
    }


}
