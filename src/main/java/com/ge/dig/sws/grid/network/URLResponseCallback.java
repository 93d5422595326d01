package com.ge.dig.sws.grid.network;

/**
 * Receives a response once the client has read it.
 */
public interface URLResponseCallback {
    /**
     * Method when response is ready
     * @param response Response from server as read by client
     */
    void onResponseReady(URLResponse response);
}
