/*
 * Looks up localized strings in a ResourceBundle named at construction, using a locale read from
 * core configuration that setLocale can replace later.
 */
package com.ge.dig.sws.grid.core;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * I18nHandler implementation backed by a ResourceBundle.
 */
public class I18nManager implements I18nHandler {

    //================================================================================
    // Instance Attributes
    //================================================================================
    String bundleName;
    Locale locale;
    private ResourceBundle bundle;

    //================================================================================
    // Instance Methods
    //================================================================================

    public I18nManager(String bundle) {
        this.bundleName = bundle;
       String country = CoreConfigurationLoader.getLocaleCountry();
       String language = CoreConfigurationLoader.getLocaleLanguage();

       // Example: language "fr" with country "CA" gives fr_CA; only "de" gives de; neither uses
       // the JVM default. A country with a null language makes the Locale constructor throw.
       if (country != null && !country.isEmpty()) {
         locale = new Locale(language, country);
       } else if (language == null || language.isEmpty()) {
         locale = Locale.getDefault(); //default
       } else {
         locale = new Locale(language);
       }

    }

    //================================================================================
    // I18nHandler
    //================================================================================
    @Override
    public void setLocale(String country, String lang) {
        // Arguments arrive country first but Locale takes language first.
        locale = new Locale(lang, country);
    }

    @Override
    public String getLocalizedString(String key) {
     // The bundle is looked up on every call with the current locale, so setLocale takes effect at
     // once; getString throws MissingResourceException for an unknown key.
     bundle = ResourceBundle.getBundle(bundleName, locale);

        return bundle.getString(key);
    }
}
