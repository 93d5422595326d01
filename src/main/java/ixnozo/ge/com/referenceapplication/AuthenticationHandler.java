package ixnozo.ge.com.referenceapplication;

import android.content.Intent;

import com.ge.dig.sws.grid.core.AuthHandler;
import com.ge.dig.sws.grid.core.AuthHandlerCallback;

import java.lang.ref.WeakReference;

/**
 * Shows the login page in {@link AuthenticationActivity}, started for a result from the main
 * activity. The result arrives in MainActivity.onActivityResult, which hands it to
 * {@link #onActivityResult(int, int)} so that a declined login reaches the pending callback.
 */
public class AuthenticationHandler implements AuthHandler {

    /** Request code of the login activity; 1, 2, 3 and 123 belong to the camera and scanner. */
    static final int AUTHENTICATION_REQUEST_CODE = 4;

    /** Callback of the login on screen; static because results arrive through the activity. */
    private static AuthHandlerCallback pendingCallback;

    private final WeakReference<MainActivity> activityReference;

    public AuthenticationHandler(MainActivity activity) {
        this.activityReference = new WeakReference<>(activity);
    }

    @Override
    public void showAuthenticationUI(final String url, AuthHandlerCallback handlerCallback) {
        final MainActivity activity = activityReference.get();
        if (activity == null) {
            handlerCallback.authenticationEncounteredError("No activity to show the login page in.");
            return;
        }
        synchronized (AuthenticationHandler.class) {
            pendingCallback = handlerCallback;
        }
        activity.runOnUiThread(() -> {
            Intent intent = new Intent(activity, AuthenticationActivity.class);
            intent.putExtra("url", url);
            activity.startActivityForResult(intent, AUTHENTICATION_REQUEST_CODE);
        });
    }

    @Override
    public void hideAuthenticationUI() {
        synchronized (AuthenticationHandler.class) {
            pendingCallback = null;
        }
        final MainActivity activity = activityReference.get();
        if (activity != null) {
            activity.runOnUiThread(() -> activity.finishActivity(AUTHENTICATION_REQUEST_CODE));
        }
    }

    /**
     * Called with every activity result the main activity does not handle itself. A login page
     * closed by hideAuthenticationUI has no callback left; any other end, such as the user
     * declining with back (AuthenticationActivity.AUTHENTICATION_DECLINED), is reported as an error.
     */
    static void onActivityResult(int requestCode, int resultCode) {
        AuthHandlerCallback callback;
        synchronized (AuthenticationHandler.class) {
            if (requestCode != AUTHENTICATION_REQUEST_CODE) {
                return;
            }
            callback = pendingCallback;
            pendingCallback = null;
        }
        if (callback != null) {
            callback.authenticationEncounteredError(resultCode == AuthenticationActivity.AUTHENTICATION_DECLINED
                    ? "The user declined to log in." : "The login page closed before the login completed.");
        }
    }
}
