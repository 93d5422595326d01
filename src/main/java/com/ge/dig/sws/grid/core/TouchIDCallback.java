/*
 * Receives one fingerprint result: whether the feature is supported, whether the user was
 * authenticated, and a message.
 */
package com.ge.dig.sws.grid.core;

public interface TouchIDCallback {
    void onComplete(boolean isSupported, boolean authenticated, String message);
}
