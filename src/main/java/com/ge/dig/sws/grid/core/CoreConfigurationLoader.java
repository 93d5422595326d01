/*
 * Reads SDK settings from either a preferences provider or a properties resource on the class
 * path, and pushes them into static fields of IxnozoMobileConfiguration and into the SDK logger.
 * Every lookup goes through getConfigurationItem, which picks the source from the
 * ConfigurationLocation value. PROPERTIES lookups reload and reparse the resource on each call,
 * with nothing cached. loadConfiguration applies the endpoint, the logging level and the hybrid UI
 * flags in that order. The timeout getters fall back to fixed defaults, and the document id,
 * locale and wipe getters work out their values on each call.
 */
package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.logging.LoggingLevel;
import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;
import com.ge.dig.sws.grid.platform.Logger;
import com.ge.dig.sws.grid.util.Logic;

import java.io.InputStream;
import java.util.Properties;

class CoreConfigurationLoader {
    public static final String LOCALE_COUNTRY = "locale_country";
    public static final String LOCALE_LANGUAGE = "locale_language";
    /**
     * Characters that stripInvalidChars replaces with '_' when it builds a document id.
     */
    private static char[] internalInvalidIdCharacters = {'@', '#', '.', '\\'};

    /**
     * Builds "app-<name>_<version>", so name "my.app" and version "1.0" give "app-my_app_1_0". A
     * missing name or version is logged but still formatted as an empty string, which can give
     * "app-_1_0".
     */
    static String getPMAppDocumentId() {
        String appName = getConfigurationItem(IxnozoMobileConfiguration.pmappDocumentNameConfigLocation,
                IxnozoMobileConfiguration.pmappDocumentNameKey);
        String appVersion = getConfigurationItem(IxnozoMobileConfiguration.pmappDocumentVersionConfigLocation,
                IxnozoMobileConfiguration.pmappDocumentVersionKey);
        if (appName == null || appVersion == null) {
            IxnozoSDKLogger.error("ConfigurationLoader: unable to load pmApp name or version from configuration");
        }
        return String.format("app-%s_%s", stripInvalidChars(appName), stripInvalidChars(appVersion));
    }

    /**
     * Each flag is read on its own, and a missing value leaves its static field as it was.
     * Boolean.parseBoolean treats anything other than "true" (ignoring case) as false.
     */
    static void loadHybridUIConfig() {
        String hybridUIFlag = getConfigurationItem(IxnozoMobileConfiguration.hybridUIFlagConfigLocation,
                IxnozoMobileConfiguration.hybridUIFlagKey);
        if (hybridUIFlag == null) {
            IxnozoSDKLogger.error("ConfigurationLoader: unable to load hybrid ui enabled flag from configuration");
        } else {
            IxnozoMobileConfiguration.isHybridUIDBEnabled = Boolean.parseBoolean(hybridUIFlag);
        }
        String hybridUIUpdates = getConfigurationItem(IxnozoMobileConfiguration.hybridUIAllowUpdatesConfigLocation,
                IxnozoMobileConfiguration.hybridUIAllowUpdatesKey);
        if (hybridUIUpdates == null) {
            IxnozoSDKLogger.error("ConfigurationLoader: unable to load hybrid ui updates value from configuration");
        } else {
            IxnozoMobileConfiguration.isHybridUIUpdatesAllowed = Boolean.parseBoolean(hybridUIUpdates);
        }
    }

    /**
     * A missing endpoint only logs and returns inside loadServerEndpoint, so the logging level and
     * hybrid UI steps still run after it.
     */
    static void loadConfiguration() {
        loadServerEndpoint();
        loadConfiguredLoggingLevel();
        loadHybridUIConfig();
    }

    /**
     * Any failure is logged and gives the default 30. That covers a value that is absent as well
     * as a string that Long.parseLong rejects. The key is read from the location set for the pmApp
     * document name.
     */
    static long extractApplicationTimeout() {
        long timeout;
        try {
            timeout = getConfigurationItemAsLong(IxnozoMobileConfiguration.pmappDocumentNameConfigLocation,
                    IxnozoMobileConfiguration.extractApplicationTimeout);
        } catch (Exception ex) {
            timeout = 30L;
            IxnozoSDKLogger.error("ConfigurationLoader: Could not extract timeout from Properties due to exception: " + ex.getLocalizedMessage());
        }
        return timeout;
    }

    /**
     * Uses the same fallback scheme as extractApplicationTimeout, but with a default of 10.
     */
    static long retrieveDocumentTimeout() {
        long timeout;
        try {
            timeout = getConfigurationItemAsLong(IxnozoMobileConfiguration.pmappDocumentNameConfigLocation,
                    IxnozoMobileConfiguration.retrieveDocumentTimeout);
        } catch (Exception ex) {
            timeout = 10L;
            IxnozoSDKLogger.error("ConfigurationLoader: Could not extract timeout from Properties due to exception: " + ex.getLocalizedMessage());
        }
        return timeout;
    }

    /**
     * When the endpoint is absent, the endpoint set earlier is left untouched; otherwise it is
     * normalised to https before it is stored.
     */
    static void loadServerEndpoint() {
        String serverEndpoint = getConfigurationItem(IxnozoMobileConfiguration.serverEndpointConfigLocation,
                IxnozoMobileConfiguration.serverEndpointConfigKey);
        if (serverEndpoint == null) {
            logConfigReadingError("Server endpoint not found in configuration file under expected key: " +
                    IxnozoMobileConfiguration.serverEndpointConfigKey);
            return;
        }
        serverEndpoint = ensureEndpointIsHttps(serverEndpoint);
        IxnozoMobileConfiguration.setServerEndpoint(serverEndpoint);
    }

    private static String ensureEndpointIsHttps(String endpoint) {
        final String HTTP_PREFIX = "http://";
        final String HTTPS_PREFIX = "https://";

        String formattedEndpoint = endpoint.trim();

        // remove http prefix if present
        if (formattedEndpoint.startsWith(HTTP_PREFIX)) {
            formattedEndpoint = formattedEndpoint.substring(HTTP_PREFIX.length());
        } else if (formattedEndpoint.startsWith(HTTPS_PREFIX)) {
            return formattedEndpoint;
        }

        return HTTPS_PREFIX + formattedEndpoint;
    }

    /**
     * A missing level keeps the logger's current level; otherwise the raw string is handed to
     * IxnozoSDKLogger.
     */
    private static void loadConfiguredLoggingLevel() {
        String loggingLevel = getConfigurationItem(IxnozoMobileConfiguration.defaultLoggingLevelConfigLocation,
                IxnozoMobileConfiguration.loggingLevelConfigKey);
        if (loggingLevel != null) {
            IxnozoSDKLogger.setLoggingLevel(loggingLevel);
        }
    }

    /**
     * An absent value is raised as a NullPointerException. The timeout callers can then handle it
     * in the same catch as a NumberFormatException from Long.parseLong.
     */
    private static long getConfigurationItemAsLong(IxnozoMobileConfiguration.ConfigurationLocation configLocation,
            String key) throws Exception {
        String timeoutValue = getConfigurationItem(configLocation, key);

        if(timeoutValue != null) {
            return Long.parseLong(timeoutValue);
        }
        throw new NullPointerException("Property for key: " +
                key + " is null at location: " + configLocation);
    }

    /**
     * Returns null when the key is absent, when no preferences provider is set, or for any other
     * location. Preference values go through toString, so a non-string preference comes back in
     * its string form.
     */
    static String getConfigurationItem(IxnozoMobileConfiguration.ConfigurationLocation configLocation, String key) {
        String itemValue = null;
        switch (configLocation) {

            case PREFERENCES:
                if (IxnozoMobileConfiguration.ConfigurationPreferencesProvider != null) {
                    Object value = IxnozoMobileConfiguration.ConfigurationPreferencesProvider.getPreference(key);
                    if (value != null) {
                        return value.toString();
                    }
                }
                break;

            case PROPERTIES:
                // Reads the resource again on every lookup. If it can't be read, the Properties
                // object is empty and getProperty returns null.
                Properties properties = readPropertyConfiguration();
                itemValue = properties.getProperty(key);
                break;
            default:
                break;
        }
        return itemValue;
    }

    // replaces characters not allowed in document ids with underscores; null becomes empty
    private static String stripInvalidChars(String value) {
        if (value == null) {
            return "";
        }
        for (char invalidChar : internalInvalidIdCharacters) {
            value = value.replace(invalidChar, '_');
        }
        return value;
    }

    /**
     * Loads the properties resource through Logger's class loader. A missing resource or a read
     * failure is logged rather than thrown, and leaves the Properties empty or holding whatever
     * loaded before the failure. The stream is closed in finally whatever the outcome.
     */
    private static Properties readPropertyConfiguration() {
        Properties properties = new Properties();
        InputStream input = null;
        try {
            input = Logger.class.getClassLoader().getResourceAsStream(IxnozoMobileConfiguration.
                    configurationPropertiesFilename);
            if (input != null) {
                properties.load(input);
            } else {
                logConfigReadingError("Could not read configuration file resource: " +
                        IxnozoMobileConfiguration.configurationPropertiesFilename);
            }
        } catch (Exception ex) {
            logConfigReadingError("Exception reading configuration file resource " +
                    IxnozoMobileConfiguration.configurationPropertiesFilename + " : " + ex.toString());
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (Exception ex) {
                logConfigReadingError("Exception closing configuration file resource " +
                        IxnozoMobileConfiguration.configurationPropertiesFilename + " : " + ex.toString());
            }
        }
        return properties;
    }

    /**
     * Sends the message both to the SDK logger at error level and to standard output.
     */
    private static void logConfigReadingError (String errorMessage) {
        IxnozoSDKLogger.log(LoggingLevel.error, errorMessage);
        System.out.println(errorMessage);
    }

    /**
     * Get the localeCountry string such as "us"
     *
     * @see String
     */
    public static String getLocaleCountry() {
        // Locale values come only from the properties resource and never from preferences; the
        // method returns null when the key is absent.
        Properties properties = readPropertyConfiguration();

        return properties.getProperty(LOCALE_COUNTRY);
    }

    /**
     * Get the localeLanguage string such as "en"
     *
     * @see String
     */
    public static String getLocaleLanguage() {
        Properties properties = readPropertyConfiguration();

        return properties.getProperty(LOCALE_LANGUAGE);
    }

    /**
     * Get the wipe setting such as "false"
     */

    public static boolean getWipeSetting() {
        // An absent setting counts as true; any other string is judged by Logic.isTrue.
        String wipeSetting = getConfigurationItem(IxnozoMobileConfiguration.wipeSettingsConfigLocation,
                IxnozoMobileConfiguration.wipeDBSetting);
        if (wipeSetting == null) return true;
        return Logic.isTrue(wipeSetting);
    }

}
