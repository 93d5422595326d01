package ixnozo.ge.com.referenceapplication;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import java.util.Map;
import java.util.TreeMap;

/**
 * Lists the app's text settings (the default shared preferences, such as server_hostname) and
 * lets the user edit them. Changes are stored at once and apply where the settings are next read.
 */
@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
        Map<String, ?> settings = new TreeMap<>(PreferenceManager.getDefaultSharedPreferences(this).getAll());
        for (Map.Entry<String, ?> setting : settings.entrySet()) {
            if (!(setting.getValue() instanceof String)) {
                continue;
            }
            EditTextPreference preference = new EditTextPreference(this);
            preference.setKey(setting.getKey());
            preference.setTitle(setting.getKey());
            preference.setSummary((String) setting.getValue());
            preference.setOnPreferenceChangeListener((changed, value) -> {
                changed.setSummary((String) value);
                return true;
            });
            screen.addPreference(preference);
        }
        setPreferenceScreen(screen);
    }
}
