package com.ge.dig.sws.grid.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Configuration Manager class manages the application preferences, stores in SharedPreferences
 */
public class ConfigurationManager implements ConfigurationPreferences {

    /**
     * Null when no context was given or no default preferences were returned. Only getPreference
     * checks for this; the other methods require it to be non-null.
     */
    private final SharedPreferences sharedPreferences;
    private Platform platform;

    /**
     * Construct the map in SharedPreferences and save a copy of the configuration platform object.
     * @param sdkDefaults map of default values that must be mapped to the SharedPreferences
     * @param appContext reference to the application context used to initialize Shared Preferences
     * @param platform Platform object that holds the configuration
     */
    public ConfigurationManager(Map<String, Object> sdkDefaults, Context appContext, Platform platform){
        this.platform = platform;
        if (appContext != null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext);
            if (sharedPreferences != null) {
                // Defaults only fill keys not yet stored; existing values are kept.
                copyDefaultsToShared(sdkDefaults, sharedPreferences);
            } else {
                IxnozoSDKLogger.error(this, "getDefaultSharedPreferences is null, shared preferences was not instantiated correctly.");
            }
        } else {
            IxnozoSDKLogger.error(this, "Context is null, shared preferences was not instantiated correctly.");
            sharedPreferences = null;
        }
    }

    /**
     * Fetch value for the preference identified by the given key.
     * @param key preference identifier
     * @return preference for the given key
     */
    public Object getPreference(String key) {
        if(sharedPreferences == null) {
            IxnozoSDKLogger.error(this, "Shared Preferences was not instantiated correctly.");
            return null;
        }
        if(sharedPreferences.contains(key)) {
            // getAll returns the value with its stored type, whereas each typed getter would need
            // that type known in advance.
            return sharedPreferences.getAll().get(key);
        } else {
            return null;
        }
    }

    /**
     * Set value for the preference identified by the given key.
     * @param key preference identifier
     * @param value preference value
     */
    public void setPreference(String key, Object value) {
        storePreference(key, value);
    }

    /**
     * Delete value for the preference identified by the given key.
     * @param key preference identifier
     */
    public void deletePreference(String key) {
        IxnozoSDKLogger.trace(this, String.format("Deleting key %s from shared preferences.", key));

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(key);
        // apply updates memory at once and writes to disk asynchronously.
        editor.apply();
    }

    /**
     * Fetch all the key/values in SharedPreferences.
     * @return Map containing all the preferences
     */
    public Map<String, Object> getAllPreferences() {
        IxnozoSDKLogger.trace(this, "Fetching all key/values from shared preferences.");

        // Raw cast from the Map<String, ?> that getAll returns.
        return (Map) sharedPreferences.getAll();
    }

    /**
     * Delete all the key/values in SharedPreferences
     */
    public void deleteAllPreferences() {
        IxnozoSDKLogger.trace(this, "Deleting all keys from shared preferences.");

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.apply();
    }

    /**
     * Put a preference value for all the key value pairs in the given map.
     * @param preferences Map to be added to SharedPreferences
     */
    public void putAll(Map<String, Object> preferences) {
        if (preferences == null) {
            return;
        }
        for(Map.Entry<String, Object> entry : preferences.entrySet()){
            storePreference(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Put the default values for keys missing in SharedPreferences.
     * @param preferences Map to be added to SharedPreferences
     */
    public void setDefaults(Map<String, Object> preferences) {
        if (preferences == null) {
            return;
        }

        for(Map.Entry<String, Object> entry : preferences.entrySet()){
            // Unlike putAll, an existing key keeps its value.
            if (!containsKey(entry.getKey())) {
                storePreference(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Returns whether or not the SharedPreferences contains the given key, regardless of its value.
     * @param key preference identifier
     * @return boolean value indicating whether the Shared Preferences contains the given key
     */
    private boolean containsKey(String key) {
        return sharedPreferences.contains(key);
    }

    /**
     * Stores the key, value pair in the SharedPreferences.
     * @param key preference identifier
     * @param value preference value
     */
    private void storePreference(String key, Object value) {
        IxnozoSDKLogger.trace(this, String.format("Adding/updating key %s to shared preferences.", key));
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Type mapping: a Double is narrowed to float, so 0.1 is read back as the Float 0.1f. JSON
        // objects and arrays are stored as their text, and JSONObject.NULL becomes the string
        // "NULL". Any other value must be a String or null, or the cast throws ClassCastException.
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Double) {
            editor.putFloat(key, ((Double) value).floatValue());
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof JSONObject) {
            editor.putString(key, value.toString());
        } else if (value instanceof JSONArray) {
            editor.putString(key, value.toString());
        } else if (JSONObject.NULL.equals(value)) {
            editor.putString(key, "NULL");
        } else
            editor.putString(key, (String) value);

        editor.apply();
    }

    /**
     * For all map entries not already in the SharedPreferences, insert default value
     * @param tempMap preference key value pairs to be inserted if key is not already in SharedPreferences
     * @param sharedPreferences SharedPreferences reference
     */
    private void copyDefaultsToShared(Map<String, Object> tempMap, SharedPreferences sharedPreferences) {
        if (tempMap == null) {
            return;
        }
        // iterate through map and insert non-existing values
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Tracks whether anything was added, so apply runs only when there is something to write.
        Boolean hasChanges = false;
        for (Map.Entry<String, Object> entry : tempMap.entrySet()) {
            String key = entry.getKey();
            if (!sharedPreferences.contains(entry.getKey())) {
                hasChanges = true;
                Object object = entry.getValue();
                // Unlike storePreference, a Double here falls to the last branch and is stored as
                // text, e.g. 2.5 as "2.5". JSON values are likewise stored through String.valueOf.
                if (object instanceof String) {
                    editor.putString(key, (String) object);
                } else if (object instanceof Integer) {
                    editor.putInt(key, (Integer) object);
                } else if (object instanceof Float) {
                    editor.putFloat(key, (Float) object);
                } else if (object instanceof Long) {
                    editor.putLong(key, (Long) object);
                } else if (object instanceof Boolean) {
                    editor.putBoolean(key, (Boolean) object);
                } else {
                    // Default values must not be null, since getClass is called on them here.
                    IxnozoSDKLogger.debug(this, String.format("Unhandled data type \"%s\" storing value as String", object.getClass().getCanonicalName()));
                    editor.putString(key, String.valueOf(object));
                }
            }
        }
        if (hasChanges) {
            editor.apply();
        }
    }

    /**
     * Get the Platform object that holds the configuration information
     * @return Platform object configuration
     */
    public Platform getPlatform() {
        return platform;
    }

}
