/*
 * Handles two deviceinfo routes: a POST that filters a JSON array of app descriptors down to those
 * whose androidIntentPackage is installed on the device, and a GET that returns the device id. The
 * filter parses the request body with Jackson and checks each package through the PackageManager
 * reached via MainActivity.instance. The device id comes from DeviceInfo.getOrCreateDeviceId and
 * is sent as {"device_id": ...}. Any exception in either route produces a 500 response with no
 * body.
 */
package rentavia.device.info;

import android.content.pm.PackageManager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.ge.dig.sws.grid.annotations.RequestCompleteOnReturn;
import com.ge.dig.sws.grid.annotations.RequestMapping;
import com.ge.dig.sws.grid.enums.RequestMethod;
import com.ge.dig.sws.grid.network.ServiceSession;

import java.net.HttpURLConnection;
import java.util.Collections;

import rentavia.common.DeviceInfo;
import rentavia.common.SecureStorage;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ixnozo.ge.com.referenceapplication.MainActivity;

@RequestMapping("deviceinfo")
public class DeviceInfoService {
    private static final Logger log = LoggerFactory.getLogger(DeviceInfoService.class);
    /**
     * Shared by the filter route to parse the request body and to write the filtered array back.
     */
    private ObjectMapper objectMapper = new ObjectMapper().disable(MapperFeature.DEFAULT_VIEW_INCLUSION);
    private SecureStorage secureStorage = SecureStorage.create();
    private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";

    @RequestCompleteOnReturn
    @RequestMapping(method = RequestMethod.POST, value = "filterpresentapps")
    public void filterPresentApps(ServiceSession session) {
        try {
            // The raw body is expected to be a JSON array of objects, each carrying an
            // androidIntentPackage field.
            JsonNode arrayNode = objectMapper.readTree(session.request().rawBody());
            JsonNode jsonNode = filterPresentApps(arrayNode);
            session.respondWithStatusCodeAndBody(HttpURLConnection.HTTP_OK, objectMapper.writeValueAsString(jsonNode));
        } catch (Exception e) {
            log.error("Unable to filter present apps, ", e);
            session.respondWithStatusCodeAndCompleteSession(HttpURLConnection.HTTP_INTERNAL_ERROR);
        }

    }

    @RequestCompleteOnReturn
    @RequestMapping(method = RequestMethod.GET, value = "deviceid")
    public void getDeviceId(ServiceSession session) {

        try {
            String uniqueID = DeviceInfo.getOrCreateDeviceId();
            // A null or empty id is answered with 500 rather than an empty device_id.
            if(uniqueID != null && !uniqueID.isEmpty()){
                session.respondWithStatusCodeAndJSON(HttpURLConnection.HTTP_OK, new JSONObject(Collections.singletonMap("device_id", uniqueID)));
            }else{
                session.respondWithStatusCodeAndCompleteSession(HttpURLConnection.HTTP_INTERNAL_ERROR);
            }
        } catch (Exception e) {
            log.error("unable to retrieve or create the UUID, ", e);
            session.respondWithStatusCodeAndCompleteSession(HttpURLConnection.HTTP_INTERNAL_ERROR);
        }

    }

    private JsonNode filterPresentApps(JsonNode jsonNode) {
        ArrayNode arrayNode = objectMapper.createArrayNode();

        for (JsonNode eachNode : jsonNode) {
            // If an element lacks the field, get returns null and asText throws, so the whole
            // request ends in the 500 branch.
            String packageName = eachNode.get("androidIntentPackage").asText();
            if (this.isInstalled(packageName)) {
                // The original element is kept unchanged, and the input order is preserved.
                arrayNode.add(eachNode);
            }
        }
        return arrayNode;
    }

    private boolean isInstalled(String packageName) {
        // Null or empty names count as not installed without asking the package manager.
        if (packageName == null || packageName.isEmpty()) {
            return false;
        }
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed; the
            // returned info itself is discarded.
            MainActivity.instance.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return false;
    }
}
