/*
 * Offers fingerprint authentication on devices at API level 23 or higher. isSupported asks a
 * TouchIDAuth helper whether fingerprints can be used and keeps its message as the supported
 * reason. validate rejects concurrent runs using a static flag, and doValidation then sets up the
 * key and cipher and shows a cancelable dialog on the current activity's UI thread. It hands the
 * FingerprintManager and CryptoObject to TouchIDAuthHandler. When the handler reports completion,
 * the dialog is hidden, the caller is notified and the flag is cleared.
 */
package com.ge.dig.sws.grid.core;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;

import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;

import javax.inject.Inject;

public class AndroidTouchID implements TouchID {
    @Inject
    public Context context;
    @Inject
    ActivityProvider activityProvider;
    private AlertDialog dialog;
    private TouchIDAuth touchIDAuth;
    /**
     * Static, so only one validation runs at a time across all instances. It is set in validate
     * and cleared when the handler completes or when the support check fails.
     */
    private static boolean isCurrentlyValidating = false;
    private TouchIDAuthHandler touchIDAuthHandler;
    private String supportedReason;

    public AndroidTouchID() {
        // The handler is created only on M and later; a null handler is how isSupported and
        // validate recognise an unsupported device.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            this.touchIDAuthHandler = new TouchIDAuthHandler();
        }
    }

    @Override
    public boolean isSupported() {
        if (this.touchIDAuthHandler == null) {
            return false;
        }
        touchIDAuth = new TouchIDAuth(context);
        try {
            if (!touchIDAuth.isFingerprintSupported()) {
                supportedReason = touchIDAuth.getMessage();
                return false;
            }
        } catch (TouchIDAuthException e) {
            IxnozoSDKLogger.trace(this, e.getMessage());
            return false;
        }
        supportedReason = touchIDAuth.getMessage();
        return true;
    }

    @Override
    public void validate(String message, final TouchIDCallback callback) {
        if (this.touchIDAuthHandler == null) {
            callback.onComplete(false, false, "Biometric authentication is not supported on this device");
        } else {
            if (AndroidTouchID.isCurrentlyValidating) {
                // A second call while one is running reports success false with hasTouchID true
                // and starts nothing.
                callback.onComplete(true, false, "Validation is in Progress");
                return;
            }
            AndroidTouchID.isCurrentlyValidating = true;
            doValidation(message, callback);
        }
    }

    @Override
    public String getSupportedReason() {
        return supportedReason;
    }

    private void doValidation(String message, final TouchIDCallback callback) {
        IxnozoSDKLogger.trace(this, "Start fingerprint validation");
        touchIDAuth = new TouchIDAuth(context);
        // isSupported creates another TouchIDAuth and refreshes supportedReason, so the else
        // branch reports the latest reason.
        if (isSupported()) {
            try {
                touchIDAuth.setupKeyAndCipher();
            } catch (TouchIDAuthException e) {
                IxnozoSDKLogger.error(this, e.getMessage());
            }
            FingerprintManager fpm = touchIDAuth.getFingerprintManager();
            FingerprintManager.CryptoObject cc = touchIDAuth.getCryptoObject();
            showDialog(message);
            touchIDAuthHandler.doAuth(fpm, cc,  new TouchIDCallback() {

                @Override
                public void onComplete(boolean success, boolean hasTouchID, String error) {
                    hideDialog();
                    callback.onComplete(success, hasTouchID, error);
                    AndroidTouchID.isCurrentlyValidating = false;
                }
            });
        } else {
            callback.onComplete(false, false, supportedReason);
            AndroidTouchID.isCurrentlyValidating = false;
        }
        IxnozoSDKLogger.trace(this, "Fingerprint validation completed");
    }

    private void showDialog(final String message) {
        final Activity currentActivity = getActivityProvider().currentActivity();

        currentActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);

                // Any dialog still referenced is dismissed before the new one replaces the field.
                if (dialog != null) {
                    hideDialog();
                }

                // Looks up the icon by resource name at runtime; the id is 0 if no such drawable
                // exists.
                int id = context.getResources().getIdentifier("ic_fp_40px", "drawable", context.getPackageName());

                // Chain together various setter methods to set the dialog characteristics
                builder.setMessage(message)
                        .setTitle("Authenticate")
                        .setIcon(id)
                        .setCancelable(true)
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // User cancelled the dialog
                                touchIDAuthHandler.cancelAuth();
                                dialog.cancel();
                            }
                        });

                dialog = builder.create();
                dialog.show();
            }
        });
    }

    private void hideDialog() {
        // Clearing the field lets showDialog tell that no dialog is open.
        dialog.dismiss();
        dialog = null;
    }

    public ActivityProvider getActivityProvider() {
        return activityProvider;
    }
}
