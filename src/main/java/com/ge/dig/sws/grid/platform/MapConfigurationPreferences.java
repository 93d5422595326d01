/*
 * Keeps configuration preferences in a private HashMap that reads, writes and deletes go straight
 * through to; the constructor and getAllPreferences copy maps, so no caller shares the stored map.
 */
package com.ge.dig.sws.grid.platform;

import com.ge.dig.sws.grid.core.ConfigurationPreferences;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MapConfigurationPreferences implements ConfigurationPreferences {
    private final Map<String, Object> preferences;

    public MapConfigurationPreferences() {
        this(null);
    }

    public MapConfigurationPreferences(Map<String, Object> initialPreferences) {
        Map<String, Object> prefs = (initialPreferences == null) ? new HashMap<String, Object>() : initialPreferences;
        // Copies the given map, so later changes to the caller's map do not reach these
        // preferences.
        this.preferences = new HashMap<String, Object>(prefs);
    }

    @Override
    public Object getPreference(String key) {
        return preferences.get(key);
    }

    @Override
    public void setPreference(String key, Object value) {
        preferences.put(key, value);
    }

    @Override
    public void deletePreference(String key) {
        preferences.remove(key);
    }

    @Override
    public Map<String, Object> getAllPreferences() {
        // Edits to the returned copy do not change the stored preferences.
        return new HashMap<String, Object>(preferences);
    }

    @Override
    public void deleteAllPreferences() {
        preferences.clear();
    }

    @Override
    public void putAll(Map<String, Object> values) {
        // A null map is ignored rather than passed to putAll.
        if (values == null) {
            return;
        }

        preferences.putAll(values);
    }

    @Override
    public void setDefaults(Map<String, Object> values) {
        // Only keys not already present are added, so values already set win over defaults; a null
        // map throws a NullPointerException here.
        Iterator iterator = values.entrySet().iterator();

        while(iterator.hasNext()) {
            Map.Entry<String, Object> value = (Map.Entry)iterator.next();
            if (!preferences.containsKey(value.getKey())) {
                preferences.put(String.valueOf(value.getKey()), value.getValue());
            }
        }

    }

    @Override
    public String toString() {
        return this.preferences.toString();
    }
}
