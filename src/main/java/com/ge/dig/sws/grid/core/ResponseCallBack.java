package com.ge.dig.sws.grid.core;

/**
 * Receives a callback for the HTTP response.
 *
 */
interface ResponseCallBack {
    /**
     * Used to post results from the server
     *
     * @param content response body contents
     * @param httpStatus HTTP response status
     */
    void responseDone(byte[] content, Integer httpStatus);
}
