package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.annotations.RequestMapping;
import com.ge.dig.sws.grid.enums.RequestMethod;
import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;
import com.ge.dig.sws.grid.network.ServiceSession;
import com.ge.dig.sws.grid.util.ImmutableMap;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collections;

import javax.inject.Inject;

import org.json.JSONObject;

/**
 * Provides a request mapping and callback methods for the Touch ID feature
 */
@RequestMapping(value = "/touchid", whitelisted = true)
public class TouchIDService {

    /**
     * Filled by the injection adapter or by setTouchID; it is null until one of them runs.
     */
    @Inject
    public TouchID touchID;

    private final String SUPPORTED_KEY = "supported";
    private final String OWNER_KEY = "owner";
    private final String FAIL_REASON_KEY = "fail-reason";
    private final String EMPTY_PROMPT_MESSAGE = "prompt= ";
    private JSONObject jsonObject;

    /**
     * Determines whether Touch ID is supported on the device and returns an object with the result.
     *
     * @param session The current Service Session
     */
    @RequestMapping(method = RequestMethod.GET, value = "/")
    public void isSupported(ServiceSession session) {
        // The session's response is handed back before Touch ID is queried; the body is sent and
        // the session closed later, in sendResponse.
        session.responseReturn(session.response());

        boolean isSupported = touchID.isSupported();
        if (isSupported) {
            // The flags are sent as the strings "true" and "false", not JSON booleans; only the
            // unsupported form adds a "fail-reason" entry.
            jsonObject = new JSONObject(Collections.singletonMap(SUPPORTED_KEY, "true"));
            sendResponse(session, jsonObject);
        } else {
            jsonObject = new JSONObject(new ImmutableMap()
                    .of(SUPPORTED_KEY, "false", FAIL_REASON_KEY, touchID.getSupportedReason()));
            sendResponse(session, jsonObject);
        }
    }

    /**
     * Prompts the user for a Touch ID request and returns an object with the result.
     *
     * @param serviceSession The current Service Session
     */
    @RequestMapping(method = RequestMethod.GET, value = "/validate")
    public void isValidated(final ServiceSession serviceSession) {
        serviceSession.responseReturn(serviceSession.response());
        jsonObject = new JSONObject();

        final String query = serviceSession.request().url().getQuery();

        // With no query, or one without "=", the placeholder is used so the split below always
        // yields two parts; that case decodes to a single space.
        String prompt = query != null && query.contains("=") ? query : EMPTY_PROMPT_MESSAGE;
        // When several parameters are sent, only the "prompt" parameter is kept.
        for (String param : prompt.split("&")) {
            if (param.startsWith("prompt=")) {
                prompt = param;
                break;
            }
        }
        // Keeps everything after the first "=": "prompt=Hello%20there" gives "Hello%20there". With no
        // "prompt" parameter the first one's value is taken, and "a=b=c" gives "b=c".
        prompt = prompt.split("=", 2)[1];
        try {
            // If decoding fails, the prompt stays URL-encoded. Because validate sits in finally,
            // it still runs.
            prompt = URLDecoder.decode(prompt, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            IxnozoSDKLogger.error(this, e.getMessage());
        } finally {
            touchID.validate(prompt, new TouchIDCallback() {
                @Override
                public void onComplete(boolean isSupported, boolean isOwner, String failReason) {
                    // An owner result leaves out "fail-reason". Both forms send the flags as
                    // strings.
                    if (isOwner) {
                        jsonObject = new JSONObject(new ImmutableMap().of("supported", String.valueOf(isSupported),
                                "owner", String.valueOf(isOwner)));
                        sendResponse(serviceSession, jsonObject);
                    } else {
                        jsonObject = new JSONObject(new ImmutableMap().of("supported", String.valueOf(isSupported),
                                "owner", String.valueOf(isOwner), "fail-reason", failReason));
                        sendResponse(serviceSession, jsonObject);
                    }
                }
            });
        }
    }

    /**
     * Both handlers end here, so each result is logged at trace level, returned as data and then
     * the session is completed.
     */
    private void sendResponse(ServiceSession session, JSONObject response) {
        IxnozoSDKLogger.trace("TouchID: returning message: " + response.toString());
        session.dataReturn(response);
        session.completeSession();
    }

    /**
     * Sets the native implementation of the Touch ID feature
     *
     * @param touchID The native implementation of the Touch ID feature
     */
    public void setTouchID(TouchID touchID) {
        this.touchID = touchID;
    }
}
