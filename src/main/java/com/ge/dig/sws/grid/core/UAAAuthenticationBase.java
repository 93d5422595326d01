package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.core.authenticationInterface.AuthenticationResponse;
import com.ge.dig.sws.grid.core.authenticationInterface.AuthenticationStatus;
import com.ge.dig.sws.grid.core.authenticationInterface.OAuthResponseType;
import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;
import com.ge.dig.sws.grid.util.URLConnectionUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared functionality between browser and username/password authentication.
 *
 */
public abstract class UAAAuthenticationBase {

    protected static final String loginHitKey = "login_hint";
    protected static final String clientIdKey = "client_id";
    protected static final String clientSecretKey = "client_secret";
    protected static final String grantTypeKey = "grant_type";
    protected static final String responseTypeKey = "response_type";
    protected static final String oauthAuthorizeEndpointURI = "/oauth/authorize";
    protected static final String oauthTokenEndpointURI = "/oauth/token";
    protected static final String passwordGrantType = "password";

    @Inject
    CachedUserManager cachedUserManager;

    @Inject
    SecureStorage secureStorage;

    @Inject
    ConnectionFactory connectionFactory;

    /**
     * Guards authenticate against re-entry. It is cleared only in the finally block of
     * completeAuthentication.
     */
    private boolean authenticationInProgress = false;
    private final UAAConfiguration configuration;

    /**
     * Checks whether authentication is in progress or not
     *
     * @return TRUE if that is the case, otherwise FALSE
     */
    public boolean isAuthenticationInProgress() {
        return authenticationInProgress;
    }

    /**
     * Sets the {@link UAAConfiguration}
     *
     * @param configuration an object with the configuration of
     * {@link IxnozoMobileConfiguration}
     */
    protected UAAAuthenticationBase(UAAConfiguration configuration) {
        this(configuration, new DaggerGraphManager());
    }

    /**
     * Invokes and injects the Dagger's application graph with
     * {@link UAAAuthenticationBase}
     *
     * @param configuration an object with the configuration of
     * {@link IxnozoMobileConfiguration}
     * @param daggerGraphManager A manager to handle the Dagger graph
     */
    protected UAAAuthenticationBase(UAAConfiguration configuration, DaggerGraphManager daggerGraphManager) {
        // The injected fields are filled here, before configuration is stored and before any
        // subclass constructor body runs.
        daggerGraphManager.injectWithApplicationGraph(this);

        this.configuration = configuration;
    }

    /**
     * Initiates the authentication process
     *
     * @throws RuntimeException if authentication is already in progress
     */
    public void authenticate() {
        // The flag is set before either branch, so it also covers the asynchronous secure-storage
        // callback and any later fallback.
        if (authenticationInProgress) {
            throw new RuntimeException("LegacyAuthenticationInterface already in progress.  Please cancel the previous attempt or wait for it to complete.");
        }
        authenticationInProgress = true;
        // The stored refresh token is read behind a prompt only when biometric authentication is
        // allowed and storage was injected. The callback then tries the token or falls back to
        // processAuthentication.
        if (configuration.allowBiometricAuthentication && secureStorage != null) {
            secureStorage.retrieveDataWithPrompt("refresh_token", "Ixnozo Moible Would like to access your authentication token", createSecureStorageCallback());
            return;
        } else {
            processAuthentication();
        }
    }

    /**
     * Cancels the authentication process, returning errors about it
     */
    public void cancelAuthentication() {
        // Goes through completeAuthentication so the flag resets. Because the status is not
        // success, any cached user session is removed.
        completeAuthentication(AuthenticationStatus.canceled, "Cancelled", null);
    }

    /**
     * Fetches an object with initial configuration of {@link UAAConfiguration}
     * object.
     *
     * @return the configuration object with the initial configuration for UAA
     * based authentication.
     */
    public UAAConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * Fetches the authorization URL from {@link UAAConfiguration}
     *
     * @return the authorization URL as an URL object
     * @see UAAConfiguration
     */
    protected URL getAuthorizationURL() throws MalformedURLException {
        // Only the host part of the configured authentication host is kept. The scheme is always
        // https, and any port or path is dropped.
        return new URL("https://" + configuration.getAuthenticationHost().getHost() + oauthAuthorizeEndpointURI);
    }

    /**
     * Fetches the token URL from {@link UAAConfiguration}
     *
     * @return the token URL as an URL object
     * @see UAAConfiguration
     */
    protected URL getTokenURL() throws MalformedURLException {
        return new URL("https://" + configuration.getAuthenticationHost().getHost() + oauthTokenEndpointURI);
    }

    /**
     * Builds the authentication response, caches or removes the user session
     * and the refresh token, and reports the response
     *
     * @param status the status of type {@link AuthenticationStatus}
     * @param message the associated message with the {@link AuthenticationStatus}
     * @param bodyAsJSONString the received body of the response, This body can
     * be either {@link JSONObject} or simple {@link String}
     */
    protected void completeAuthentication(AuthenticationStatus status, String message, String bodyAsJSONString) {
        // The finally block resets the in-progress flag even if caching, storage or the subclass
        // callback throws.
        try {
            AuthenticationResponse response = new AuthenticationResponse(status, message, bodyAsJSONString);

            String username = response.getTokenModel().getUsername();
            // A user is cached only on success, with a username and offline login enabled. Any
            // other outcome removes a previously cached session.
            if (configuration.saveUserForOfflineLogin && response.getStatus() == AuthenticationStatus.success && username != null) {
                JSONObject userJsonObject = new JSONObject();
                try {
                    userJsonObject.putOpt("username", username);
                    userJsonObject.putOpt(IxnozoMobileConfiguration.userSessionUsernameKey, username);
                } catch (JSONException e) {
                    IxnozoSDKLogger.error(this, "Error to handle user data", e);
                }
                cachedUserManager.saveUserSessionToCache(new UserSession(userJsonObject));
            } else {
                cachedUserManager.removeStoredUserSessionFromCache();
            }

            // The refresh token is kept only while biometric authentication is allowed. Otherwise
            // a stored one is deleted, so authenticate will not find it.
            if (secureStorage != null) {
                String refreshToken = response.getTokenModel().getRefreshToken();
                if (configuration.allowBiometricAuthentication && refreshToken != null) {
                    secureStorage.saveData("refresh_token", refreshToken);
                } else {
                    secureStorage.deleteData("refresh_token");
                }
            }
            // The subclass is notified before the flag clears, so calling authenticate from inside
            // this callback throws.
            authenticationComplete(response);
        } finally {
            authenticationInProgress = false;
        }
    }

    /**
     * This methods invokes the token route from UAA
     * @param postBody the body for the POST method in form of byte array
     * @return HTTP connection
     * @throws IOException
     */
    protected HttpURLConnection createUaaTokenPOSTConnection(byte[] postBody) throws IOException {
        return createUaaTokenPOSTConnection(postBody, null);
    }

    protected HttpURLConnection createUaaTokenPOSTConnection(byte[] postBody, Map<String, String> additionalHeaders) throws IOException {
        HttpURLConnection uaaRequest = connectionFactory.createHttpUrlConnection(getTokenURL());
        // Fixed-length mode needs exactly postBody.length bytes to be written. The length counts
        // encoded bytes, not characters.
        uaaRequest.setFixedLengthStreamingMode(postBody.length);
        uaaRequest.setRequestMethod("POST");
        uaaRequest.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        uaaRequest.setRequestProperty("charset", "UTF-8");
        uaaRequest.setRequestProperty("Accept", "application/json");

        // Extra headers are applied after the defaults, so a same-named one replaces the default
        // value.
        if (additionalHeaders != null) {
            for (Map.Entry<String, String> item: additionalHeaders.entrySet()) {
                uaaRequest.setRequestProperty(item.getKey(), item.getValue());
            }
        }

        uaaRequest.setDoOutput(true);

        // Getting the output stream opens the connection. The caller reads the response from the
        // returned connection.
        OutputStream os = uaaRequest.getOutputStream();
        try {
            try {
                os.write(postBody);
                os.flush();
            } finally {
                os.close();
            }
        } catch (IOException e) {
            uaaRequest.disconnect();
            throw e;
        }
        return uaaRequest;
    }

    /**
     * Every token request carries response_type and the grant type. The client id and secret are
     * added only when configured.
     */
    protected Map<String, String> createUaaTokenPostBodyTemplate(String grantType) {
        Map<String, String> postMap = new HashMap<>();
        UAAConfiguration configuration = getConfiguration();

        postMap.put(UAAAuthenticationBase.responseTypeKey, OAuthResponseType.token.queryValue());
        postMap.put(UAAAuthenticationBase.grantTypeKey, grantType);

        if (configuration.clientId != null) {
            postMap.put(UAAAuthenticationBase.clientIdKey, configuration.clientId);
        }
        if (configuration.clientSecret != null) {
            postMap.put(UAAAuthenticationBase.clientSecretKey, configuration.clientSecret);
        }
        return postMap;

    }

    /**
     * Keys and values are form-encoded and joined with "&": {grant_type=password, a b=c} gives
     * "grant_type=password&a+b=c" in HashMap order. A value must not be null. An empty map makes
     * deleteCharAt(-1) throw.
     */
    protected byte[] serializeBodyMapIntoBytes(Map<String, String> body) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, String> item : body.entrySet()) {
            result.append(URLEncoder.encode(item.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(item.getValue(), "UTF-8"));
            result.append("&");
        }
        result.deleteCharAt(result.length() - 1);
        return result.toString().getBytes("UTF-8");
    }

    protected String convertConnectionResponseToString(HttpURLConnection connection) throws IOException {
        return URLConnectionUtil.connectionResponseToString(connection);
    }

    /**
     * Verifies the authentication host and extracts an URI from
     * the Ixnozo Mobile Service
     */
    protected void verifyHost() {
        try {
            // The host is derived from the server endpoint only when none is configured. A
            // malformed endpoint surfaces as IllegalStateException.
            if (configuration.getAuthenticationHost() == null) {
                URI mobileURI = new URI(IxnozoMobileConfiguration.getServerEndpoint());
                configuration.extractURIHostFromIxnozoMobileService(mobileURI);
            }
        } catch (URISyntaxException e) {
            IxnozoSDKLogger.error(this, "UAA Host could not be verified, aborting authentication", e);
            throw new IllegalStateException("There is no UAA host configured or discoverable.  Please configure your UAA host in either the client configuration.  If you are using the Ixnozo Mobile Service you can alternatively configure your service bindings");
        }
    }

    private SecureStorageTaskComplete createSecureStorageCallback() {
        return new SecureStorageTaskComplete() {
            @Override
            public void onComplete(boolean success, String key, String data) {
                // A failed, null or empty read falls back to interactive authentication.
                if (success && data != null && !data.isEmpty()) {
                    attemptToAAuthenticateWithRefreshToken(data);
                } else {
                    processAuthentication();
                }
            }
        };
    }

    private void attemptToAAuthenticateWithRefreshToken(String refreshToken) {
        Map<String, String> postMap = createUaaTokenPostBodyTemplate("refresh_token");
        postMap.put("refresh_token", refreshToken);

        try {
            HttpURLConnection connection = createUaaTokenPOSTConnection(serializeBodyMapIntoBytes(postMap));
            int responseCode = connection.getResponseCode();
            // A non-200 response or an IOException falls through to interactive authentication.
            // The stored token is not deleted here.
            if (responseCode == 200) {
                completeAuthentication(AuthenticationStatus.success, "success", convertConnectionResponseToString(connection));
                return;
            }
        } catch (IOException e) {
            IxnozoSDKLogger.warning(this, "Failed to authenticate with refresh token do to an error", e);
        }
        processAuthentication();
    }

    /**
     * Starts the interactive authentication process
     */
    protected abstract void processAuthentication();

    /**
     * Called once the authentication has completed
     *
     * @param authenticationResponse an object with the status of response
     */
    protected abstract void authenticationComplete(AuthenticationResponse authenticationResponse);
}
