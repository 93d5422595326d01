package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;

/**
 * {@link VersionInfo} is a helper class which returns version information about the Ixnozo Mobile SDK and its configuration based on the <code>getAllVersions()</code> method.
 * <p>
 * The map contains:
 * <pre>
 * 1) {@link Version#Version}
 * 2) {@link Version#BuildVersion}
 * 3) {@link IxnozoMobileConfiguration#getServerEndpoint()} (http and https protocols removed)
 * 4) {@link IxnozoCouchbaseManager#version()}
 * 5) {@link Locale#getDefault()} (std. default locale)
 * 6) the device operating system name
 * 7) the device operating system version
 * 8) the Java version
 * 9) all entries returned by any registered {@link VersionAddendumProvider} implementor
 * </pre>
 * <p>
 * An application developer can append additional entries via a {@link VersionAddendumProvider}.
 * Please read the documentation on {@link VersionAddendumProvider} for details.
 */
public class VersionInfo {

    // METHOD LEVEL PUBLIC API

    /**
     * Adds a <code>VersionAddendumProvider</code> object to the set of such objects held for use by this service to ensure that all applicable keys and values are included in the list of versions to be reported out by the service.
     *
     * @param provider the instance of the {@link VersionAddendumProvider} implementor to store and use to assist the service in its duty to report out version information.
     */
    public static void addVersionAddendumProvider(VersionAddendumProvider provider) {
        if (addendumProviders == null) {
            // we require an ordered set
            addendumProviders = new LinkedHashSet<>();
        }
        addendumProviders.add(provider);
    }

    /**
     * Removes the given <code>VersionAddendumProvider</code> from the set of such objects held for use by this service.
     * Its entries will no longer be included in the set of key/value pairs reported by the service.
     */
    public static void removeVersionAddendumProvider(VersionAddendumProvider provider) {
        if (addendumProviders == null) {
            return;
        }
        addendumProviders.remove(provider);
    }

    /**
     * Clears/destroys the set of <code>VersionAddendumProvider</code> for use by the this service and sets the whole collection to null.
     */
    public static void clearVersionAddendumProviders() {
        addendumProviders = null;
    }

    /**
     * Stores set of optional <code>VersionAddendumProvider</code> implementations for use by this service.
     */
    private static LinkedHashSet<VersionAddendumProvider> addendumProviders;

    // METHOD LEVEL API

    /**
     * Queries the system and builds a map containing information about the current version of this SDK, the DB version, locale, operating system, Java version, etc. and returns it to the caller.
     *
     * @return a map of versions of entities that are running on this device
     */
    public Map<String, String> getAllVersions() {
        Map<String, String> versions = new HashMap<String, String>();

        versions.put("ixnozo_mobile_sdk_version", Version.Version);
        versions.put("ixnozo_mobile_sdk_build_version", Version.BuildVersion);
        versions.put("server_hostname", IxnozoMobileConfiguration.getServerEndpoint().replace("https://", "").replace("http://", ""));
        versions.put("database_version", IxnozoCouchbaseManager.version());
        versions.put("locale", Locale.getDefault().toString());
        versions.put("device_OS", System.getProperty("os.name"));
        versions.put("device_OS_version", System.getProperty("os.version"));
        versions.put("java_version", System.getProperty("java.version"));

        // addendum entries are added last, so they override default entries with the same key
        if (addendumProviders != null) {
            for (VersionAddendumProvider provider : addendumProviders) {
                try {
                    Map<String, String> providersAddendum = provider.getVersionAddendum();
                    if (providersAddendum != null) {
                        versions.putAll(providersAddendum);
                    }
                } catch (Exception e) {
                    IxnozoSDKLogger.error(this.getClass().getName(), "Retrieving version info addendum failed.", e);
                }
            }
        }

        return versions;
    }

}
