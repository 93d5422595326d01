package com.ge.dig.sws.grid.core.authenticationInterface;

import com.ge.dig.sws.grid.core.IxnozoMobileConfiguration;
import com.ge.dig.sws.grid.core.UAAConfiguration;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;

/**
 * Holds configuration for Ixnozo Mobile Authentication.
 * It combines a URI for the Ixnozo Mobile Host and a UAAConfiguration for the UAA.
 */
public class PMAuthenticationConfiguration {

    public PMAuthenticationConfiguration(URI mobileHost, UAAConfiguration uaaConfig) {
        // A URI whose string form is empty is rejected as well as null; both throw
        // NullPointerException, not IllegalArgumentException.
        if (mobileHost == null || mobileHost.toString() == null || mobileHost.toString().length() == 0) {
            throw new NullPointerException("The Ixnozo Mobile host can not be null and must have a valid host scheme!");
        }
        // Checked after the host, so a bad host is reported first when both are wrong.
        Objects.requireNonNull(uaaConfig, "The UAA configuration can not be null!");
        this.ixnozoMobileHost = mobileHost;
        this.uaaConfiguration = uaaConfig;
    }

    /**
     * Default configuration using the IxnozoMobileConfiguration Server Endpoint.
     * @return the default configuration
     * @throws URISyntaxException if the default URI would be syntactically incorrect.
     */
    public static PMAuthenticationConfiguration defaultConfiguration() throws URISyntaxException {
        // The UAA defaults are then overridden: saving the user for offline login is forced on,
        // and biometric permission comes from IxnozoMobileConfiguration.
        UAAConfiguration config = UAAConfiguration.defaultConfiguration();
        config.saveUserForOfflineLogin = true;
        config.allowBiometricAuthentication = IxnozoMobileConfiguration.getAllowBiometricAuthentication();
        // An unparsable endpoint throws URISyntaxException; one that parses to an empty URI fails
        // the host check with NullPointerException.
        return new PMAuthenticationConfiguration(new URI(IxnozoMobileConfiguration.getServerEndpoint()), config);
    }

    /**
     * Default configuration using the IxnozoMobileConfiguration Server Endpoint.
     *
     * @param uaaConfig configuration parameters
     */
    public PMAuthenticationConfiguration(UAAConfiguration uaaConfig) throws URISyntaxException {
        // Goes through the same host and UAA checks as the two-argument constructor.
        this(new URI(IxnozoMobileConfiguration.getServerEndpoint()), uaaConfig);
    }

    /**
     * The host for contacting Ixnozo Mobile Platform
     */
    private URI ixnozoMobileHost;

    /**
     * The configuration for the UAA
     */
    private UAAConfiguration uaaConfiguration;

    /**
     * The host of the Ixnozo Mobile Server
     * @return The URI to contact the Ixnozo Mobile server
     */
    public URI getIxnozoMobileHost() {
        return ixnozoMobileHost;
    }

    /**
     * Gets whether or not biometric authentication is allowed on the device.
     * @return true if biometric authentication is allowed.
     */
    public boolean isAllowBiometricAuthentication() {
        return uaaConfiguration.allowBiometricAuthentication;
    }

    /**
     * Allows the use of biometric authentication on the device.
     */
    public void enableBiometricAuthentication() {
        // Writes to the held UAAConfiguration itself, so the change is visible through
        // getUAAConfiguration and to any other holder of that object. There is no counterpart here
        // to turn it off.
        uaaConfiguration.allowBiometricAuthentication = true;
    }

    /**
     * The configuration for the UAA
     * @return The UAA configuration
     */
    public UAAConfiguration getUAAConfiguration() {
        return uaaConfiguration;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof PMAuthenticationConfiguration)) {
            return false;
        }

        final PMAuthenticationConfiguration o = (PMAuthenticationConfiguration)other;
        // Uses Guava's null-tolerant equality, though the constructor never leaves either field
        // null.
        return  com.google.common.base.Objects.equal(this.ixnozoMobileHost, o.ixnozoMobileHost) &&
                com.google.common.base.Objects.equal(this.uaaConfiguration, o.uaaConfiguration);
    }

    @Override
    public int hashCode() {
        return com.google.common.base.Objects.hashCode(ixnozoMobileHost, uaaConfiguration);
    }
}
