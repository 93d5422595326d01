/*
 * Adapts a ConfigurationFileManager to the UserSettingsPreference interface, passing each get,
 * set, list and delete call straight through. Reads and writes that throw IOException are logged
 * and swallowed, so getPreference and getAllPreferences then return null and setPreference returns
 * normally. The two delete calls catch nothing, so any exception they raise reaches the caller.
 */
package com.ge.dig.sws.grid.platform;

import com.ge.dig.sws.grid.core.UserSettingsPreference;
import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;
import com.ge.dig.sws.grid.util.ConfigurationFileManager;

import java.io.IOException;
import java.util.Map;

/**
 * User Settings Preference Manager Class used to set, get, delete, list key values
 */
public class UserSettingsPreferenceManager implements UserSettingsPreference {

    /**
     * Set once by the constructor and never checked for null, so a null manager makes every method
     * throw NullPointerException.
     */
    private ConfigurationFileManager configurationFileManager;

    public UserSettingsPreferenceManager(ConfigurationFileManager configurationFileManager) {
        this.configurationFileManager = configurationFileManager;
    }

    @Override
    public Object getPreference(String key) {
        // Null is returned on a read failure as well as whenever read itself returns null, so
        // callers cannot tell the two cases apart.
        Object obj = null;
        try {
            obj = configurationFileManager.read(key);
        } catch (IOException e) {
            IxnozoSDKLogger.error(this, "Error while getting a value for key: " + key, e);
        }
        return obj;
    }

    @Override
    public void setPreference(String key, Object value) {
        try {
            // The false flag is passed to write unchanged; its meaning belongs to
            // ConfigurationFileManager.
            configurationFileManager.write(key, false, value);
        } catch (IOException e) {
            IxnozoSDKLogger.error(this, e.getLocalizedMessage());
        }
    }

    @Override
    public void deletePreference(String key) {
        configurationFileManager.delete(key);
    }

    @Override
    public Map<String, Object> getAllPreferences() {
        Map<String, Object> objectMap = null;
        try {
            objectMap = configurationFileManager.getAllKeysValues();
        } catch (IOException e) {
            IxnozoSDKLogger.error(this, e.getLocalizedMessage());
        }
        return objectMap;
    }

    @Override
    public void deleteAllPreferences() {
        configurationFileManager.deleteAllValues();
    }
}
