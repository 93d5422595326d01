/*
 * Stores user settings in Android SharedPreferences behind the UserSettingsPreference interface.
 * The constructor keeps the given SharedPreferences and seeds it with any defaults whose keys are
 * missing, so stored user values win over defaults. Writes pick an editor method by the value's
 * runtime type and finish with apply, which writes to disk in the background. Reads go through
 * getAll, so callers get back whatever type was stored.
 */
package com.ge.dig.sws.grid.core;

import android.content.SharedPreferences;

import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AndroidUserSettingsPreference implements UserSettingsPreference {
    private final SharedPreferences sharedPreferences;

    public AndroidUserSettingsPreference(Map<String, Object> defaults, SharedPreferences sp) {
        // A null SharedPreferences leaves the field null and skips seeding the defaults.
        if(sp != null ) {
            this.sharedPreferences =  sp;
            if (sp != null) {
                copyDefaultsToShared(defaults, sp);
            } else {
                IxnozoSDKLogger.error(this, "getDefaultSharedPreferences is null, shared preferences was not instantiated correctly.");
            }
        } else {
            IxnozoSDKLogger.error(this, "Context is null, shared preferences was not instantiated correctly.");
            sharedPreferences = null;
        }
    }
    @Override
    public Object getPreference(String key) {
        if (sharedPreferences == null ) {
            IxnozoSDKLogger.error(this, "Shared Preferences was not instantiated correctly.");
            return null;
        }
        // The contains check makes a missing key return null. getAll hands back the value as
        // stored, for example an Integer after putInt.
        if (sharedPreferences.contains(key)) {
            return this.sharedPreferences.getAll().get(key);
        } else {
            return null;
        }
    }

    @Override
    public void setPreference(String key, Object value) {
        storePreference(key, value);
    }

    @Override
    public void deletePreference(String key) {
        IxnozoSDKLogger.trace(this, String.format("Deleting key %s from shared preferences.", key));
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(key);
        editor.apply();
    }

    @Override
    public Map<String, Object> getAllPreferences() {
        IxnozoSDKLogger.trace(this, "Fetching all key/values from shared preferences.");
        return (Map<String, Object>) sharedPreferences.getAll();
    }

    @Override
    public void deleteAllPreferences() {
        IxnozoSDKLogger.trace(this, "Deleting all keys from shared preferences.");
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.apply();
    }

    private void storePreference(String key, Object value) {
        IxnozoSDKLogger.trace(this, String.format("Adding/updating key %s to shared preferences.", key));
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Double is narrowed to float because SharedPreferences has no double type, so 0.1 is read
        // back as the Float 0.1f, not a Double.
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
        } else {
            // Every remaining type is cast to String, so a value such as a Short fails here with
            // ClassCastException.
            editor.putString(key, (String) value);
        }

        editor.apply();
    }

    /**
     * Writes only keys absent from preferences, so defaults never overwrite stored values, and
     * calls apply only if at least one key was added. Unlike storePreference, this has no Double
     * branch, so a Double default of 1.5 is stored as the string "1.5".
     */
    private void copyDefaultsToShared(Map<String, Object> defaults, SharedPreferences preferences) {
        SharedPreferences.Editor editor = preferences.edit();
        Boolean valueChanged = false;

        for (Map.Entry<String, Object> entry : defaults.entrySet()) {
            String key = entry.getKey();
            if (preferences.contains(entry.getKey())) {
                continue;
            }
            valueChanged = true;
            Object value = entry.getValue();

            if (value instanceof String)
                editor.putString(key, (String) value);
            else if (value instanceof Integer)
                editor.putInt(key, (Integer) value);
            else if (value instanceof Float)
                editor.putFloat(key, (Float) value);
            else if (value instanceof Long)
                editor.putLong(key, (Long) value);
            else if (value instanceof Boolean)
                editor.putBoolean(key, (Boolean) value);
            else {
                IxnozoSDKLogger.debug(this, String.format("Unhandled data type \"%s\" storing value as String", value.getClass().getCanonicalName()));
                editor.putString(key, String.valueOf(value));
            }
        }

        if (valueChanged)
            editor.apply();
    }
}
