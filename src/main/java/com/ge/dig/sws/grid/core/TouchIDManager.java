/*
 * Implements TouchID as unsupported. It reports no support with a fixed reason, and validate never
 * calls the callback.
 */
package com.ge.dig.sws.grid.core;

public class TouchIDManager implements TouchID {

    public TouchIDManager() {
    }

    @Override
    public boolean isSupported() {
        return false; // always returns false
    }

    @Override
    public String getSupportedReason() {
        // The same text TouchIDAuth gives when no fingerprint sensor is found.
        return "Fingerprint authentication not supported";
    }

    @Override
    public void validate(String msg, TouchIDCallback touchIDCallback) {
       // no-op
    }
}
