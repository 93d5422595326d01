/*
 * Runs one fingerprint authentication and reports its outcome through a TouchIDCallback. The
 * system calls the overrides below, and each outcome goes through complete, so the callback fires
 * at most once per doAuth.
 */
package com.ge.dig.sws.grid.core;

import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

/**
 * Fingerprint authentication using FingerprintManager.
 * Before calling doAuth(), call setupKeyAndCipher() in TouchIDAuth.
 */
public class TouchIDAuthHandler extends FingerprintManager.AuthenticationCallback {

    private TouchIDCallback touchIDCallback;
    private CancellationSignal signal = new CancellationSignal();
    /**
     * Cleared by doAuth and set by the first outcome, so later system callbacks are ignored.
     */
    private boolean completed;

    private void complete(boolean isSupported, boolean authenticated, String message) {
        if (completed) {
            return;
        }
        completed = true;
        touchIDCallback.onComplete(isSupported, authenticated, message);
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        super.onAuthenticationError(errorCode, errString);
        // Errors include the cancellation caused by cancelAuth, so every error is reported as
        // canceled.
        complete(true, false, "Authentication canceled");
    }

    @Override
    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
        super.onAuthenticationHelp(helpCode, helpString);
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        super.onAuthenticationSucceeded(result);
        complete(true, true, "Authentication ok");
    }

    @Override
    public void onAuthenticationFailed() {
        super.onAuthenticationFailed();
        // A rejected finger does not end the attempt, but onComplete is only called once per
        // doAuth.
        complete(true, false, "Authentication failed");
    }

    public void doAuth(final FingerprintManager fingerprintManager, final FingerprintManager.CryptoObject cryptoObject, final TouchIDCallback touchIDCallback) {
        this.touchIDCallback = touchIDCallback;
        this.completed = false;

        try {
            // Passing a null handler makes the system deliver these callbacks on the main looper.
            fingerprintManager.authenticate(cryptoObject, signal, 0, this, null);
        } catch (SecurityException e) {
            // A missing fingerprint permission ends the attempt here, with the exception text as
            // the message.
            touchIDCallback.onComplete(true, false, e.getMessage());
        }
    }

    public void cancelAuth() {
        if(null != signal) {
            signal.cancel();
        }
    }
}
