/*
 * Stores and reads per-key string settings through the /usersettings/ endpoint on the pmapi host,
 * logging any failure and reducing it to null or false. The scheme-version map is kept under the
 * key MeiVersionSchemes as Base64 of its JSON, so getMeiDestinationSchemeVersion undoes what
 * putMeiDestinationSchemeVersion writes.
 */
package rentavia.common;

import android.util.Base64;

import com.ge.dig.sws.grid.enums.RequestMethod;
import com.google.common.reflect.TypeToken;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import rentavia.util.JsonUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MobileSetting {
    private static final Logger log = LoggerFactory.getLogger(MobileSetting.class);

    /**
     * Only a 200 counts, and its body is parsed as a JSON string. A null key throws on trim, and
     * like any exception here it is caught, so the result is null.
     */
    public static String settings(String key) {
        try {
            try (HttpClient client = HttpClient.createPmapi(RequestMethod.GET, "/usersettings/" + key.trim())) {
                Integer statusCode = client.getStatusCode();
                if (statusCode != null && statusCode == HttpURLConnection.HTTP_OK) {
                    return client.getResponseAsType(String.class);
                } else {
                    log.error("Received a " + statusCode +
                              " status code from the server for " +
                              client.getUrl());
                }
            }
        } catch (Exception e) {
            log.error("Unable to read the session time from storage", e);
        }
        return null;
    }

    public static boolean add(String key, String value) {
        try {
            try (HttpClient client = HttpClient.createPmapi(RequestMethod.POST, "/usersettings/" + key.trim())) {
                client.write(value);
                // Only 201 means stored, so a 200 gives false. A null status fails when it is
                // unboxed for the comparison and is caught, which also gives false.
                return client.getStatusCode() == HttpURLConnection.HTTP_CREATED;
            }
        } catch (Exception e) {
            log.error("Unable to write to secure storage", e);
        }
        return false;
    }

    public static boolean putMeiDestinationSchemeVersion(Map<String, Integer> schemeNameVersionMap) {
        String serialized = JsonUtil.toJson(schemeNameVersionMap);
        // NO_WRAP keeps the encoded text on one line without line breaks.
        String encoded = Base64.encodeToString(serialized.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        return MobileSetting.add("MeiVersionSchemes", encoded);
    }

    public static Map<String, Integer> getMeiDestinationSchemeVersion() {
        String encoded = MobileSetting.settings("MeiVersionSchemes");
        if (encoded != null) {
            // The decoded bytes are turned into text with the platform's default charset, although
            // they were produced from UTF-8.
            String json = new String(Base64.decode(encoded.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            return JsonUtil.fromJson(json,new TypeToken<Map<String, Integer>>(){}.getType());
        } else {
            // When settings returns null, whether the setting is missing or the call failed, the
            // result is a new empty map.
            return new HashMap<>();
        }
    }
}
