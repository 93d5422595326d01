package com.ge.dig.sws.grid.core;

import java.util.Map;

/**
 * Configuration Preferences interface defines methods to manage the application preferences
 */
public interface ConfigurationPreferences {

    /**
     * Fetch value for the preference identified by the given key.
     * @param key preference identifier
     * @return preference for the given key
     */
    Object getPreference(String key);

    /**
     * Set value for the preference identified by the given key.
     * @param key preference identifier
     * @param value preference value
     */
    void setPreference(String key, Object value);

    /**
     * Delete value for the preference identified by the given key.
     * @param key preference identifier
     */
    void deletePreference(String key);

    /**
     * Fetch all the key/values.
     * @return Map containing all the preferences
     */
    Map<String, Object> getAllPreferences();

    /**
     * Delete all the key/values.
     */
    void deleteAllPreferences();

    /**
     * Put a preference value for all the key value pairs in the given map.
     * @param preferences Map to be added to preferences
     */
    void putAll(Map<String, Object> preferences);

    /**
     * Put the default values for keys missing in Preferences.
     * @param preferences Map to be added to preferences
     */
    void setDefaults(Map<String, Object> preferences);

}
