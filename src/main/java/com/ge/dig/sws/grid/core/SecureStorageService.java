package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.annotations.PathVariable;
import com.ge.dig.sws.grid.annotations.RequestMapping;
import com.ge.dig.sws.grid.enums.RequestMethod;
import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;
import com.ge.dig.sws.grid.network.ServiceSession;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collections;

import javax.inject.Inject;

import org.json.JSONObject;

/**
 * Service class that exposes URI 'secstorage` to Web app. This will be used to Save/Retrieve data to/from
 * persistent storage
 */
@RequestMapping(value = "/secstorage", whitelisted = true)
public class SecureStorageService {

    /**
     * Set by SecureStorageService$$InjectAdapter.injectMembers. It is null until that runs.
     */
    @Inject
    SecureStorage secureStorage;

    private final String SUPPORTED_KEY = "supported";
    private final String KEY = "key";
    private final String VALUE = "value";
    private final String PROMPT_TO_READ = "promptToRead";
    private final String RESPONSE_MESSAGE = "message";

    /**
     * Saves data to persistent storage
     *
     * @param svcSession
     */
    @RequestMapping(method = RequestMethod.POST, value = "/")
    public void saveData(ServiceSession svcSession) {
        IxnozoSDKLogger.trace(this, "Saving Data");
        JSONObject json = svcSession.request().bodyAsJsonObject();
        String key, value;

        // Both key and value must be present, or the answer is 400. Only presence is checked, so
        // empty strings are accepted.
        if (json.has(KEY) && json.has(VALUE)) {
            try {
                key = json.optString(KEY);
                value = json.optString(VALUE);
                //If prompt is available then call secureStorage to use TouchID
                if (json.has(PROMPT_TO_READ) && (!json.optString(PROMPT_TO_READ).isEmpty())) {
                    String prompt = json.optString(PROMPT_TO_READ);
                    secureStorage.saveDataWithPrompt(key, value, prompt);
                    sendResponse(svcSession, 201, RESPONSE_MESSAGE, "Storage successful");
                } else {
                    secureStorage.saveData(key, value);
                    sendResponse(svcSession, 201, RESPONSE_MESSAGE, "Storage successful");
                }
            } catch (IllegalArgumentException e) {
                // An IllegalArgumentException from storage is answered with 500 and
                // {"supported":"false"}.
                sendTouchIDNotSupportedResponse(svcSession);
            }
        } else {
            IxnozoSDKLogger.error(this.getClass().getName(), "Invalid request, incorrect JSON");
            sendResponse(svcSession, 400, RESPONSE_MESSAGE, "Invalid request, incorrect JSON");
        }
    }

    /**
     * Retrieves data for a key from persistent storage
     *
     * @param svcSession
     * @param key
     */
    @RequestMapping(method = RequestMethod.GET, value = "/{key}")
    public void retrieveData(final ServiceSession svcSession, @PathVariable String key) {
        IxnozoSDKLogger.trace(this, "Retrieving Data");
        String prompt, query = svcSession.request().url().getQuery();

        // The response is sent from this callback. Success with null data means the key is missing
        // (404). A failure also gives 404, carrying the storage message.
        SecureStorageTaskComplete taskComplete = new SecureStorageTaskComplete() {
            @Override
            public void onComplete(boolean success, String messageOrError, String data) {
                if (success) {
                    if (data == null) {
                        sendResponse(svcSession, 404, RESPONSE_MESSAGE, "Key is not found.");
                    } else {
                        sendResponse(svcSession, 200, VALUE, data);
                    }
                } else {
                    sendResponse(svcSession, 404, RESPONSE_MESSAGE, messageOrError);
                }
            }
        };

        // The prompt is the "prompt" parameter's value, URL-decoded. For example,
        // "prompt=Hi%20there&x=1" gives "Hi there".
        if (query != null && query.contains("prompt=")) {
            prompt = query.replaceFirst("^(.*?&)?prompt=", "").split("&", 2)[0];
            try {
                prompt = URLDecoder.decode(prompt, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                IxnozoSDKLogger.error(this, e.getMessage());
            } finally {
                //If prompt is available then call secureStorage to use TouchID
                secureStorage.retrieveDataWithPrompt(key, prompt, taskComplete);
            }
        } else {
            secureStorage.retrieveData(key, taskComplete);
        }
    }

    /**
     * Sends a response if TouchID requested cannot be performed.
     *
     * @param svcSession
     */
    private void sendTouchIDNotSupportedResponse(ServiceSession svcSession) {
        sendResponse(svcSession, 500, SUPPORTED_KEY, "false");
    }

    /**
     * Sends Json formatted response
     *
     * @param svcSession  - service Session
     * @param statusCode  - status code
     * @param key         - Json Key
     * @param messageOrValue - value
     */
    private void sendResponse(ServiceSession svcSession, int statusCode, String key, String messageOrValue) {
        IxnozoSDKLogger.trace("SecureStorageService: returning final response as: "+statusCode);
        // The body is a JSON object with a single field, for example {"message":"Storage
        // successful"}.
        svcSession.respondWithStatusCodeAndJSON(statusCode, new JSONObject(Collections.singletonMap(key,
                messageOrValue)));
    }
}
