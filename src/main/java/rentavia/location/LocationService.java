/*
 * Request handler mapped to "location" that reports whether the app holds both the fine and the
 * coarse location permission. When it does, a GET answers 200 with authorized, ready and prompted
 * all set to true. Otherwise the GET starts the system permission prompt on MainActivity.instance
 * and answers 500 with a text body. Both branches complete the session at the end.
 */
package rentavia.location;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import com.ge.dig.sws.grid.annotations.RequestCompleteOnReturn;
import com.ge.dig.sws.grid.annotations.RequestMapping;
import com.ge.dig.sws.grid.enums.RequestMethod;
import com.ge.dig.sws.grid.network.ServiceSession;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ixnozo.ge.com.referenceapplication.MainActivity;

@RequestMapping("location")
public class LocationService {

    private static final int REQUEST_LOCATION_ACCESS = 2;
    private static final Logger log = LoggerFactory.getLogger(LocationService.class);
    private static final String[] PERMISSIONS_LOCATION = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
    };

    @RequestCompleteOnReturn
    @RequestMapping(method = RequestMethod.GET, value = "")
    public void getLocation(ServiceSession session) {
        if (hasPermissions()) {
            final JSONObject object = new JSONObject();
            try {
                object.put("authorized", true);
                object.put("ready", true);
                object.put("prompted", true);
            } catch (JSONException e) {
                log.error("Unable to build JSON Object for the Location service", e);
            }
            session.respondWithStatusCodeAndJSON(200, object);
        } else {
            // The permission request is asynchronous, so this response is sent before the user
            // chooses; only a later GET can see the permission once it is granted.
            askForPermissions();
            session.response().setBodyAsString("Attempting to grant permission for Location Service");
            session.response().setStatusCode(500);
        }

        session.completeSession();
    }

    private void askForPermissions() {
        ActivityCompat.requestPermissions(MainActivity.instance, PERMISSIONS_LOCATION, REQUEST_LOCATION_ACCESS);
    }

    private boolean hasPermissions() {
        boolean hasPerms = true;
        // Every entry is checked, and a single denial gives false; for example, coarse granted
        // with fine denied still counts as no permission.
        for( String s: PERMISSIONS_LOCATION) {
            if (ActivityCompat.checkSelfPermission(MainActivity.instance, s) == PackageManager.PERMISSION_DENIED) {
                hasPerms = false;
            }
        }
        return hasPerms;
    }
};
