/*
 * Serves HTTP routes under "mobentsettings" that read and write device settings through
 * MobileSetting. A GET answers with {"value": ...}, where the value comes from the stored setting,
 * then from the bundled defaults asset, and otherwise is the empty string. A PUT stores the raw
 * request body and answers 200 when MobileSetting.add returns true and 400 otherwise. The server
 * and log routes use fixed configuration keys, while the {key} routes accept any non-empty key,
 * and the version route returns the native code version as plain text.
 */
package rentavia.settings;

import com.ge.dig.sws.grid.annotations.PathVariable;
import com.ge.dig.sws.grid.annotations.RequestCompleteOnReturn;
import com.ge.dig.sws.grid.annotations.RequestMapping;
import com.ge.dig.sws.grid.core.IxnozoMobileConfiguration;
import com.ge.dig.sws.grid.enums.RequestMethod;
import com.ge.dig.sws.grid.network.ServiceSession;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import rentavia.common.RentaviaProperties;
import rentavia.common.MobileSetting;
import rentavia.util.HttpUtil;
import rentavia.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ixnozo.ge.com.referenceapplication.MainActivity;

@RequestMapping("mobentsettings")
public class RentaviaSettingsService {
    /**
     * Name of the asset inside the app package that holds the default values used when a setting
     * has never been stored.
     */
    private static final String PROPERTIES_FILE_NAME = "preference_defaults.properties";
    private static final Logger log = LoggerFactory.getLogger(RentaviaSettingsService.class);

    @RequestCompleteOnReturn
    @RequestMapping(method = RequestMethod.GET, value = "server")
    public void getServer(ServiceSession session) {
        try {
            // Wraps the value as {"value": ...}; only a JSON build failure leads to 500, and an
            // unset server key still returns 200 with a default or an empty value.
            session.respondWithStatusCodeAndJSON(200, settings(IxnozoMobileConfiguration.serverEndpointConfigKey));
        } catch (JSONException e) {
            log.error("Unable to build server endpoint json object", e);
            session.respondWithStatusCodeAndCompleteSession(500);
        }
    }

    @RequestCompleteOnReturn
    @RequestMapping(method = RequestMethod.GET, value = "log")
    public void getLog(ServiceSession session) {
        try {
            session.respondWithStatusCodeAndJSON(200, settings(IxnozoMobileConfiguration.loggingLevelConfigKey));
        } catch (JSONException e) {
            log.error("Unable to build log level json object", e);
            session.respondWithStatusCodeAndCompleteSession(500);
        }
    }

    @RequestCompleteOnReturn
    @RequestMapping(method = RequestMethod.PUT, value = "server")
    public void putServer(ServiceSession session) {
        // A null body is rejected with 400 before anything is stored. Otherwise the body is
        // trimmed and passed through normalizeHostToHttps before storing, so surrounding
        // whitespace in the body is never saved.
        String rawData = session.request().rawBody();
        if (rawData != null && MobileSetting.add(IxnozoMobileConfiguration.serverEndpointConfigKey,
                HttpUtil.normalizeHostToHttps(rawData.trim()))) {
            session.respondWithStatusCodeAndCompleteSession(200);
        } else {
            session.respondWithStatusCodeAndCompleteSession(400);
        }
    }

    @RequestCompleteOnReturn
    @RequestMapping(method = RequestMethod.PUT, value = "log")
    public void putLog(ServiceSession session) {
        // Unlike putServer, the body is passed through as-is, without trimming or a null check,
        // and MobileSetting.add alone decides between 200 and 400.
        if (MobileSetting.add(IxnozoMobileConfiguration.loggingLevelConfigKey, session.request().rawBody())) {
            session.respondWithStatusCodeAndCompleteSession(200);
        } else {
            session.respondWithStatusCodeAndCompleteSession(400);
        }
    }

    @RequestCompleteOnReturn
    @RequestMapping(method = RequestMethod.PUT, value = "{key}")
    public void putSettings(ServiceSession session, @PathVariable(value = "key") String key) {
        // An empty key is rejected with 400 before MobileSetting is called.
        if (StringUtil.isEmpty(key)) {
            session.respondWithStatusCodeAndCompleteSession(400);
            return;
        }
        if (MobileSetting.add(key, session.request().rawBody())) {
            session.respondWithStatusCodeAndCompleteSession(200);
        } else {
            session.respondWithStatusCodeAndCompleteSession(400);
        }
    }

    @RequestCompleteOnReturn
    @RequestMapping(method = RequestMethod.GET, value = "{key}")
    public void getSettings(ServiceSession session, @PathVariable(value = "key") String key) {
        if (StringUtil.isEmpty(key)) {
            session.respondWithStatusCodeAndCompleteSession(400);
            return;
        }
        try {
            // Unlike the server and log routes, a JSON failure here returns 500 without logging.
            session.respondWithStatusCodeAndJSON(200, settings(key));
        } catch (JSONException e) {
            session.respondWithStatusCodeAndCompleteSession(500);
        }
    }

    @RequestCompleteOnReturn
    @RequestMapping(method = RequestMethod.GET, value = "version")
    public void getVersion(ServiceSession session) {
        String versionString = RentaviaProperties.instance().getNativeCodeVersion().toString();
        if (versionString != null) {
            // Sends the version as a plain-text body, not wrapped in JSON like the setting routes.
            session.respondWithStatusCodeAndBody(200, versionString);
        } else {
            session.respondWithStatusCodeAndCompleteSession(500);
        }
    }

    /**
     * Opens and parses the defaults asset again on every call, with no caching. Try-with-resources
     * closes the stream even if load throws. An IO failure is logged and null is returned, so the
     * caller treats that the same as a missing default.
     */
    private String getDefaultConfigurationProperty(String key) {
        try {
            Properties properties = new Properties();
            try (InputStream is = MainActivity.instance.getAssets().open(PROPERTIES_FILE_NAME)) {
                properties.load(is);
            }
            return properties.getProperty(key);
        } catch (IOException e) {
            log.error("An IO exception occurred while getting the " + PROPERTIES_FILE_NAME + " file", e);
        }
        return null;
    }

    private JSONObject toJson(final String value) throws JSONException {
        // The anonymous JSONObject subclass calls put in its initializer, so any JSONException
        // from put is thrown from this constructor to the caller.
        return new JSONObject() {{
            put("value", value);
        }};
    }

    private JSONObject settings(String key) throws JSONException {
        // Both lookups always run, even when a stored value exists. A stored value wins over the
        // default, and the empty string is used when neither exists. For example, a key never
        // stored but listed in the defaults asset returns that default.
        String value = MobileSetting.settings(key);
        String defaultValue = getDefaultConfigurationProperty(key);

        if (value != null) {
            return toJson(value);
        } else if (defaultValue != null) {
            return toJson(defaultValue);
        } else {
            return toJson("");
        }
    }
}
