package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.core.authenticationInterface.OAuthResponseType;
import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;
import com.google.common.base.Objects;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.json.JSONObject;

/**
 * This class stores all pertinent configuration information for UAA based authentication.  This class
 * can supply information like UAA host location, allowing biometric authentication, saving users for offline usage,
 * a user login hint, and etc.  Information can be stored in this class through it's constructor and patched programmatically
 * by setting the public available properties.
 * You can quickly acquire default configuration information
 * for your grid service through {@link #defaultConfiguration()}.
 * This class is not thread safe and should be used in a thread safe manner.
 */
public class UAAConfiguration {
    
    /**
     * An indicator explaining what type of assertion was provided to the remote authentication endpoint.
     */
    public String authenticationGrantIndicator;
    
    /**
     * If there is a specific scheme that you would like to be authenticated, then you can specify
     * one here.
     */
    public String authenticationScheme;
    /**
     * If an offlineAuthentication is requested the user will be saved for eventual use when offline.
     */
    public boolean saveUserForOfflineLogin;
    /**
     * Client credentials that the SDK will use to authenticate with UAA.
     */
    public String clientId;
    public String clientSecret;
    /**
     * If your application server defines the preferred login hint, then you can assert that here.  See UAA documentation for
     * information on login hints.
     */
    public String loginHint;
    /** 
     * An flag indicating the authentication {@link OAuthResponseType} that you would like to authenticate against.
     */
    public OAuthResponseType responseType;

    private static final String apiInfoURI = "/pg/api/info";
    /**
     * JSON key read from the info response. If it is missing, getString throws, and the lookup
     * then yields null.
     */
    private static final String authorizationEndpointKey = "authorization_endpoint";

    /**
     * A way to provide your own connection factory that manages construction and use of your connections.
     */
    ConnectionFactory connectionFactory;

    /**
     * Null when no OAuth endpoint was configured at construction;
     * extractURIHostFromIxnozoMobileService sets it later.
     */
    private URI authenticationHost;

    /**
     * Defines if a device is allowed to perform biometric authentication to authenticate.
     */
    public boolean allowBiometricAuthentication = false;

    /**
     * Default initializer.
     * @param authenticationHost
     */
    public UAAConfiguration(URI authenticationHost) {
        // The host is stored as given, including null; every other field gets a fixed default.
        saveUserForOfflineLogin = false;
        clientId = "mobileClient";
        clientSecret = "ixnozo";
        loginHint = null;
        responseType = OAuthResponseType.code;
        this.authenticationHost = authenticationHost;
    }

    /**
     * This method integrates with the SDK Grid's ixnozo-mobile.properties and constructs a UAAConfig for
     * you based on the data stored in the property file.  Preferably you will use this method to setup your default
     * authentication values.  To change these values at run time you can patch them programmatically after initialization.
     * @return
     * @throws URISyntaxException 
     */
    public static UAAConfiguration defaultConfiguration() throws URISyntaxException {
        // uri stays null when no endpoint is configured, so the result has no host until one is
        // extracted. A malformed endpoint string throws URISyntaxException here instead.
        URI uri = null;
        String oAuthEndpoint = IxnozoMobileConfiguration.getOAuthEndpoint();
        if (oAuthEndpoint != null) {
            uri = new URI(oAuthEndpoint);
        }
        return new UAAConfiguration(uri);
    }
    public URI getAuthenticationHost() { return authenticationHost; }

    @Override
    public boolean equals(Object obj) {
        // instanceof is also false for null, so null never equals a configuration.
        if (!(obj instanceof UAAConfiguration)) {
            return false;
        }

        UAAConfiguration thatConfig = (UAAConfiguration) obj;
        // authenticationGrantIndicator, authenticationScheme and connectionFactory are not
        // compared, so configurations differing only in those are equal.
        return this.allowBiometricAuthentication == thatConfig.allowBiometricAuthentication &&
                this.saveUserForOfflineLogin == thatConfig.saveUserForOfflineLogin &&
                this.responseType == thatConfig.responseType&&
                Objects.equal(this.clientId, thatConfig.clientId) &&
                Objects.equal(this.clientSecret, thatConfig.clientSecret) &&
                Objects.equal(this.loginHint, thatConfig.loginHint) &&
                Objects.equal(this.authenticationHost, thatConfig.authenticationHost);
    }



    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares; change both lists together or equal objects
        // may hash differently.
        return Objects.hashCode(allowBiometricAuthentication,
                                saveUserForOfflineLogin, responseType, clientId, clientSecret,loginHint, authenticationHost);
    }

    /**
     * Attempts to a way to extract the authentication host from the mobile service that we are serving data from.
     * This must be done by making a web request to the mobile service.
     * @param serviceHost A URL base to the mobile service that is acting as our grid service host.
     * @return Sets the authentication host and returns it, or throws an exception if no host can be found.
     * @throws java.lang.NullPointerException If no authentication host can be set.
     */
    URI extractURIHostFromIxnozoMobileService(URI serviceHost) {
        // Built up front so URI and URL parse failures both surface as this one exception. A
        // configured endpoint takes precedence; the network lookup runs only when it is null.
        NullPointerException couldNotLoadUAAHostException = new NullPointerException("Could not extract UAA host.  One must be configured by the client and/or server!");
        try {
            String authenticationHostURIStr = IxnozoMobileConfiguration.getOAuthEndpoint();
            if (authenticationHostURIStr == null) {
                authenticationHostURIStr = attemptToExtractUAAHostFromTheMobileService(serviceHost.toURL());
                if (authenticationHostURIStr == null) {
                    throw new NullPointerException("Could not extract UAA host.  One must be configured by the client and/or server!");
                }
            }

            // Overwrites any host given to the constructor, including when it comes from the
            // configured endpoint.
            authenticationHost = new URI(authenticationHostURIStr);
            return authenticationHost;
        } catch (URISyntaxException e) {
            throw couldNotLoadUAAHostException;
        } catch (MalformedURLException e) {
            throw couldNotLoadUAAHostException;
        }

    }

    /**
     * Returns null on any failure: a non-200 status, an I/O error, invalid JSON or a missing key;
     * each is logged. The factory is created only if none was set, so one assigned beforehand is
     * used.
     */
    private String attemptToExtractUAAHostFromTheMobileService(URL serverHost) {
        BufferedReader in = null;
        try {
            if (connectionFactory == null) {
                connectionFactory = new ConnectionFactory();
            }
            HttpURLConnection connection = connectionFactory.createHttpUrlConnection(new URL(serverHost, apiInfoURI));
            int responseCode = connection.getResponseCode();
            if (responseCode != 200) {
                IxnozoSDKLogger.error(this, "could not extract UAA host from Ixnozo Mobile service because the service returned a non-200 response: " + responseCode);
                connection.disconnect();
                return null;
            }
            StringBuilder sb = new StringBuilder();
            in = new BufferedReader(new InputStreamReader(connection.getInputStream()));

            String inputLine;
            // readLine drops line breaks. JSON treats them as whitespace, so parsing is
            // unaffected.
            while ((inputLine = in.readLine()) != null) {
                sb.append(inputLine);
            }

            JSONObject jsonObject = new JSONObject(sb.toString());

            return jsonObject.getString(authorizationEndpointKey);
        } catch (Exception e) {
            IxnozoSDKLogger.error(this, "could not extract UAA host from Ixnozo Mobile service", e);
            return null;
        } finally {
            // Closing the reader also closes the connection's input stream. A close failure is
            // only logged, so it never replaces the returned value.
            try {
                if (in != null) {
                    in.close();
                }
            }
            catch (IOException exc) {
                IxnozoSDKLogger.error(this, "Unable to close a stream while attempting to extract UAA Host!", exc);
            }
        }
    }




}
