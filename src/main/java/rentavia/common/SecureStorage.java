/*
 * Reads and writes string values in a key/value service over HTTP at the /secstorage path, through
 * one shared instance handed out by create(). A read sends GET /secstorage/{key} and returns the
 * "value" field of the JSON reply, or null on any other outcome. A write POSTs a JSON object
 * holding "key" and "value" and returns the server's status code, or 400 when it fails locally.
 * The device id, a user name stored under a mei key and the access token all go through these two
 * calls. Threads passed to disableGetErrorsFor stop logging non-200 reads, but exceptions are
 * still logged for them.
 */
package rentavia.common;

import com.ge.dig.sws.grid.enums.RequestMethod;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecureStorage {

    private static final Logger log = LoggerFactory.getLogger(SecureStorage.class);

    private static final String SECURE_STORAGE_ENDPOINT = "/secstorage";
    private static final String DEVICE_ID = "device_id";

    private static SecureStorage secureStorage = null;

    /**
     * Synchronized because any thread may register itself while others check membership during
     * reads; Thread does not override equals, so membership is by identity.
     */
    private Set<Thread> disabledGetErrorsLogThreads = Collections.synchronizedSet(new HashSet<>());

    private SecureStorage() {
    }

    public static SecureStorage create() {
        // Lazy creation under the class lock means concurrent first calls all get the same
        // instance.
        synchronized (SecureStorage.class) {
            if (secureStorage == null) {
                secureStorage = new SecureStorage();
            }
            return secureStorage;
        }
    }

    public String getStringValueFromSecureStorage(String key) {
        String returnValue = null;
        try (HttpClient client = new HttpClient(
                PmapiConnectionBuilder.create()
                        .setPath(SECURE_STORAGE_ENDPOINT + "/" + key)
                        .setUrlTimeoutMs(RentaviaProperties.instance().getUrlTimeoutInMilliseconds())
                        .setMethod(RequestMethod.GET)
                        .build())) {
            int statusCode = client.getStatusCode();
            JSONObject data = client.getResponseAsJsonObj();
            // Only a 200 with a parsed body yields a value, so a 204 or 404 returns null; a 200
            // body without "value" makes getString throw, and the catch below turns that into a
            // logged error and null.
            if (statusCode == 200 && data != null) {
                returnValue = data.getString("value");
            } else if (!disabledGetErrorsLogThreads.contains(Thread.currentThread())) {
                log.error("Received a " + statusCode + " status code from the server for "
                      + client.getUrl());
            }
        } catch (Exception e) {
            // This path logs even for threads registered through disableGetErrorsFor, because only
            // the status-code branch checks the set.
            log.error("Error reading '" + key + "' from secure storage. " + e.getMessage(), e);
        }
        return returnValue;
    }

    /**
     * @return int the status code from the server, or 400 on failure
     */
    public int writeToSecureStorage(String key, String value) {
        JSONObject nameValuePairJson = new JSONObject();
        try {
            nameValuePairJson.put("key", key);
            nameValuePairJson.put("value", value);
        } catch (JSONException jsonException) {
            log.error("Error create JSON object ", jsonException);
            // The same 400 is returned for a local failure and for a real server 400, so callers
            // cannot tell them apart.
            return 400;
        }

        /**
         * POST /secstorage
         */
        try (HttpClient client = new HttpClient(
                PmapiConnectionBuilder.create()
                        .setPath(SECURE_STORAGE_ENDPOINT)
                        .setMethod(RequestMethod.POST)
                        .setHeaders(Collections.singletonMap("Content-Type", "application/json"))
                        .setUrlTimeoutMs(
                                RentaviaProperties.instance().getUrlTimeoutInMilliseconds())
                        .setBody(nameValuePairJson.toString())
                        .build())) {
            return client.getStatusCode();
        } catch (Exception e) {
            log.error("Unable to write to secure storage", e);
            return 400;
        }
    }

    public boolean setDeviceId(String deviceId) {
        // Only a 2xx status counts as success here.
        int statusCode = writeToSecureStorage(DEVICE_ID, deviceId);
        // For example, 201 gives true, while 400 gives false, whether the server sent it or a
        // local failure produced it.
        return statusCode >= 200 && statusCode < 300;
    }

    public String getDeviceIdFromStorage() {
        return getStringValueFromSecureStorage(DEVICE_ID);
    }

    public int putMeiUser(String mei, String userName) {
        // The mei itself is the storage key and the user name is its value; the raw status code is
        // passed back.
        return writeToSecureStorage(mei, userName);
    }

    public void disableGetErrorsFor(Thread t) {
        disabledGetErrorsLogThreads.add(t);
    }

    public String getJwtToken() {
        return getStringValueFromSecureStorage("access_token");
    }
}
