/*
 * Holds process-wide settings as public static fields: server URL paths, JSON keys for session and
 * pmapp documents, setting names, default database names, retry limits and, for each option,
 * whether it is read from a properties file or from preferences. Most fields are plain mutable
 * statics that any code may overwrite. The OAuth and server endpoints can only be set from inside
 * this package, and the server endpoint goes through URLUtil.normalizeURL on the way in. Pull
 * channels and push filters live in a HashSet and a HashMap behind null-name checks, and
 * loadConfiguration hands the actual loading to CoreConfigurationLoader.
 */
package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.util.URLUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class is where most configurable options are initialized and shared
 * throughout the code.
 */
public class IxnozoMobileConfiguration {

    public enum ConfigurationLocation {
        PROPERTIES, PREFERENCES
    }

    public static final String authorizeWithTokenURI = "/pg/session/create_by_token";
    /**
     * Null until some code assigns it.
     */
    public static ConfigurationPreferences ConfigurationPreferencesProvider;

    /**
     * These are options that can be loaded either from properties files or from Android preferences.
     * Settings such as server_hostname are by default only located in preferences.
     */
    public static ConfigurationLocation wipeSettingsConfigLocation = ConfigurationLocation.PROPERTIES;
    public static ConfigurationLocation pmappDocumentNameConfigLocation = ConfigurationLocation.PROPERTIES;
    public static ConfigurationLocation pmappDocumentVersionConfigLocation = ConfigurationLocation.PROPERTIES;
    public static ConfigurationLocation hybridUIFlagConfigLocation = ConfigurationLocation.PROPERTIES;
    public static ConfigurationLocation hybridUIAllowUpdatesConfigLocation = ConfigurationLocation.PROPERTIES;
    public static ConfigurationLocation defaultLoggingLevelConfigLocation = ConfigurationLocation.PREFERENCES;
    public static ConfigurationLocation serverEndpointConfigLocation = ConfigurationLocation.PREFERENCES;
    public static String defaultPushReplicationFilterName;
    public static Map<String, Object> defaultPushReplicationFilterParameters;
    public static String defaultDatabaseName = "pm";
    public static String defaultHybridUIDatabaseName = "hybridui";

    public static boolean isHybridUIDBEnabled = false;
    public static boolean isHybridUIUpdatesAllowed = true;

    /**
     * Authentication Specific
     */
    public static String authenticationScheme = "gepredixgo";
    public static String authenticationGrantIndicator = "authorization_grant";

    /**
     * URL Paths
     */
    public static String userSessionURLPath = "/pg/session/active";
    public static String loginURLPath = "/pg/session/create";
    public static String logoutURLPath = "/pg/session/logout";
    public static String dataReplicationURLPath = "/pg/data";
    public static String authorizationCheckURLPath = "/pg/session/active";

    /**
     * Authentication status codes
     */
    public static Integer authorizationCheckAuthorizedStatusCode = 200;
    /**
     * Built once at class initialization from the value 200, so reassigning
     * authorizationCheckAuthorizedStatusCode later does not change this list. Arrays.asList
     * returns a fixed-size list: add and remove throw UnsupportedOperationException, while set
     * works.
     */
    public static List<Integer> authorizationCheckValidStatusCodes = Arrays.asList(
            authorizationCheckAuthorizedStatusCode, 302, 401);

    /**
     * Keys for specific values in session and session info json objects.
     */
    public static String userSessionUsernameKey = "name";
    public static String userSessionAuthenticatedKey = "ok";
    public static String userSessionDatabaseNameKey = "db";

    /**
     * Keys for specific values in pmapp documents.
     */
    public static String pmappDocumentNameKey = "pmapp_name";
    public static String pmappDocumentVersionKey = "pmapp_version";
    public static String pmAppDocumentWebAppNameKey = "starter";
    public static String pmAppDocumentOfflineAppNameKey = "offline";
    public static String pmAppDocumentDependenciesKey = "dependencies";

    /**
     * Configuration settings
     */
    public static String wipeDBSetting = "wipeDBOnNewUser";
    public static String extractApplicationTimeout = "extract_app_timeout";
    public static String retrieveDocumentTimeout = "retrieve_document_timeout";
    public static String hybridUIFlagKey = "hybrid_ui_enabled";
    public static String hybridUIAllowUpdatesKey = "hybrid_ui_allow_updates";

    /**
     * API Configurations
     */
    public static String API_HOST = "pmapi";

    /**
     * Error strings.
     */
    public static String seriousErrorDefaultMessage = "A serious error was encountered";

    /**
     * Miscellaneous values.
     */
    public static int replicationFailureMaxRetryAttempts = 10;
    /**
     * 5 × 60 × 1000 = 300000 milliseconds.
     */
    public static int replicationFailureRetryRecoveryTime = 5 * 60 * 1000;  // 5 minutes
    public static String seriousErrorPage = "SeriousError.html";
    public static String wwwFolderName = "www";
    public static String baseAssetFolderPath = null;
    public static String loggingLevelConfigKey = "logging_level";
    public static String serverEndpointConfigKey = "server_hostname";
    public static String configurationPropertiesFilename = "config.properties";
    public static String secureStoragePropertiesFilename = "securestorage.properties";
    public static String configurationBundleName = "PMBundle";


    /**
     * Boot overrides
     */
    public static BootRestartWorkflowTask additionalBootRestartWorkflow = null;

    public static List<Class> additionalBootServicesToRegister = null;

    /**
     * Replication Settings
     */
    public static Set<String> defaultPullReplicationChannels = new HashSet<>();
    /**
     * HashSet and HashMap are not synchronized, so concurrent calls to the mutators below are not
     * coordinated.
     */
    public static Map<String, PushReplicationFilter> pushReplicationFilterDefinitions = new HashMap<>();

    public static String getOAuthEndpoint() {
        return oAuthEndpoint;
    }

    /**
     * Package-private, unlike the public getter, so only classes in this package can change the
     * endpoint.
     */
    static void setOAuthEndpoint(String newOAuthEndpoint) {
        IxnozoMobileConfiguration.oAuthEndpoint = newOAuthEndpoint;
    }

    /**
     * Static fields declared below the methods still initialize when the class loads, before any
     * call can read them.
     */
    private static String oAuthEndpoint = null;

    private static boolean allowBiometricAuthentication = false;

    public static void setAllowBiometricAuthentication(boolean allowBiometricAuthentication) {
        IxnozoMobileConfiguration.allowBiometricAuthentication = allowBiometricAuthentication;
    }

    public static boolean getAllowBiometricAuthentication() {
        return allowBiometricAuthentication;
    }

    public static String getServerEndpoint() {
        return serverEndpoint;
    }

    /**
     * Normalizes and stores the server url.
     * @param newServerUrl
     */
    static void setServerEndpoint(String newServerUrl) {
        // After a set, the getter returns whatever normalizeURL produced, not the raw argument.
        IxnozoMobileConfiguration.serverEndpoint = URLUtil.normalizeURL(newServerUrl);
    }

    /**
     * Empty until setServerEndpoint is called.
     */
    private static String serverEndpoint = "";

    /**
     * Null is ignored, and adding a name already in the set leaves a single copy.
     */
    public static void appendReplicationChannel(String channelName) {
        if (channelName == null) {
            return;
        }
        defaultPullReplicationChannels.add(channelName);
    }

    /**
     * Null is ignored, and removing a name that is absent does nothing.
     */
    public static void removeReplicationChannel(String channelName) {
        if (channelName == null) {
            return;
        }
        defaultPullReplicationChannels.remove(channelName);
    }

    // Registers a push replication filter under the given name
    public static void addNewFilter(String filterName, PushReplicationFilter filterToAdd) {
        // Only the name is checked: a null filter is stored as is, and an existing name has its
        // filter replaced.
        if (filterName == null) {
            return;
        }
        pushReplicationFilterDefinitions.put(filterName, filterToAdd);
    }

    /**
     * Delegates entirely; which values get loaded is decided by CoreConfigurationLoader.
     */
    public static void loadConfiguration() {
        CoreConfigurationLoader.loadConfiguration();
    }
}
