package com.ge.dig.sws.grid.core;

/**
 * Handler for localized strings. This is a way that developers can
 * utilize native platform classes and methods from within the SDK,
 * thereby abstracting the native code out.
 */
public interface I18nHandler {

    //================================================================================
    // Abstract Methods
    //================================================================================

    public String getLocalizedString(String key);
    
    /**
     * Set a new locale for i18n
     */
    public void setLocale(String country, String language);
}
