/*
 * Key-value store for user settings that UserSettingsService reads, writes and deletes through.
 */
package com.ge.dig.sws.grid.core;

import java.util.Map;

public interface UserSettingsPreference {

    void setPreference(String key, Object value);

    Object getPreference(String key);

    void deletePreference(String key);

    void deleteAllPreferences();

    Map<String, Object> getAllPreferences();
}
