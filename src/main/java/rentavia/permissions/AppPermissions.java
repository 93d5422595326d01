package rentavia.permissions;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import ixnozo.ge.com.referenceapplication.MainActivity;

public class AppPermissions {
    /**
     * Request code passed with the permission prompt so the result callback can recognise it.
     */
    public static final int REQUEST_PERMISSIONS = 1;

    // Storage, location and camera permissions
    private static final String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.MANAGE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.CAMERA
    };

    /**
     * Checks if all required permissions are already granted. If not,
     * prompts the user to allow them.
     */
    public static void checkForPermissions() {
        // Asks for the whole list again whenever any single permission is denied. Needs
        // MainActivity.instance to be set.
        if (!hasPermissions()) {
            ActivityCompat.requestPermissions(MainActivity.instance, PERMISSIONS_STORAGE,
                    REQUEST_PERMISSIONS);
        }
    }

    /**
     * Checks if the application has all required permissions.
     *
     * @return true if none of the permissions has been denied; false otherwise
     */
    private static boolean hasPermissions() {
        boolean hasPermissions = true;
        for(String permission : PERMISSIONS_STORAGE) {
            // Granted through system settings rather than the runtime prompt, so not counted here.
            if (Manifest.permission.MANAGE_EXTERNAL_STORAGE.equals(permission)) continue;
            int hasThisPermission = ActivityCompat.checkSelfPermission(MainActivity.instance, permission);
            // Any denied permission makes the result false. Later checks still run but cannot
            // change it.
            if(hasThisPermission == PackageManager.PERMISSION_DENIED) {
                hasPermissions = false;
            }
        }
        return hasPermissions;
    }

    /**
     * Unlike hasPermissions, this checks one named permission and needs an explicit grant.
     */
    public static boolean hasPermission(String permission) {
        int hasPermissions = ActivityCompat.checkSelfPermission(MainActivity.instance, permission);
        return hasPermissions == PackageManager.PERMISSION_GRANTED;
    }
}
