package com.ge.dig.sws.grid.core;

/**
 * Interface that allows a client to interact with SecureStorage.
 * <p>
 * Each method stores a specific type of data to secure storage
 */
public interface SecureStorage {

    /**
     * Save data to secure storage
     *
     * @param key to store data associated with
     * @param secret data value to store
     */
    void saveData (String key, String secret);

    /**
     * Save data to secure storage that requires authentication
     * using an on-screen prompt such as Touch ID
     *
     * @param key to  store data associated with
     * @param secret data value to store
     * @param prompt to display to the user
     */
    void saveDataWithPrompt (String key, String secret, String prompt) throws IllegalArgumentException;

    /**
     * Retrieve data from secure storage.
     * This data will have been previously stored using saveData()
     *
     * @param key to look up the data
     * @param callback that is notified when the task completes.
     */
    void retrieveData (final String key, final SecureStorageTaskComplete callback);

    /**
     * Retrieve data from secure storage.
     * This data will have been previously stored using saveDataWithPrompt()
     * Overrides the previous prompt value with the one provided.
     *
     * @param key to look up the data
     * @param prompt to display to the user
     * @param callback that is notified when the task completes.
     */
    void retrieveDataWithPrompt (final String key, final String prompt, final SecureStorageTaskComplete callback);

    /**
     * Removes the given key
     *
     * @param key that will be removed from storage
     *
     * @return if the delete was successful
     */
    boolean deleteData (final String key);
}
