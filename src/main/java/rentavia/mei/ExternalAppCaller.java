/*
 * Turns an MEI message aimed at the native scheme into an Android intent and starts it from the
 * main activity. The uri parameter and the configuration map's action entry are required, and a
 * missing one fails with NullPointerException. The package entry is optional; when present, it
 * restricts which app receives the intent.
 */
package rentavia.mei;

import android.content.Intent;
import android.net.Uri;

import java.util.Map;
import java.util.Objects;

import rentavia.mei.model.MeiMessage;

import ixnozo.ge.com.referenceapplication.MainActivity;

public class ExternalAppCaller {
    public static final String ACTION_PARAM_NAME = "androidIntentAction";
    public static final String PACKAGE_PARAM_NAME = "androidIntentPackage";
    public static final String URI_PARAM_NAME = "uri";
    public static final String CONFIG_PARAM_NAME = "configuration";
    public static final String NATIVE_APP_MEI_SCHEME_NAME = "Native://";

    private static final ExternalAppCaller instance = new ExternalAppCaller();

    public static ExternalAppCaller getInstance() {
        return instance;
    }

    private ExternalAppCaller() {}

    public void callNative(MeiMessage message) {
        String uri = message.getStringParameter(URI_PARAM_NAME);
        Objects.requireNonNull(uri);

        Map mapConfig = message.getMapParameter(CONFIG_PARAM_NAME);
        Objects.requireNonNull(mapConfig);

        String action = (String) mapConfig.get(ACTION_PARAM_NAME);
        Objects.requireNonNull(action);

        Uri u = Uri.parse(uri.toString());

        String pkg = (String) mapConfig.get(PACKAGE_PARAM_NAME);

        Intent intent = new Intent(action, u);
        if (pkg != null) {
            intent.setPackage(pkg);
        }

        // If MainActivity.instance is null this throws NullPointerException, so the activity must
        // be set before any native call.
        MainActivity.instance.startActivity(intent);
    }
}
