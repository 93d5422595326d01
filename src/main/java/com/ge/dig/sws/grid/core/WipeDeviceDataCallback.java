package com.ge.dig.sws.grid.core;

/**
 * Receives the outcome of a WipeDeviceDataAction wipe.
 */
public interface WipeDeviceDataCallback {
    /**
     * This callback is fired when wiping the device data has finished.
     *
     * @param success
     *            true on success, false on failure.
     * @param errorMessage
     *            error message if success is false; null when success is true.
     */
    void onComplete(boolean success, String errorMessage);
}
