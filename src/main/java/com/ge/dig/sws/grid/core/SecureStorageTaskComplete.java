package com.ge.dig.sws.grid.core;

/**
 * Tasks to be completed when retrieving data from persistent storage
 */
public interface SecureStorageTaskComplete {
    /**
     * SecureStorageService treats success with null data as a missing key and answers 404.
     */
    void onComplete(final boolean success, final String messageOrError, final String data);
}
