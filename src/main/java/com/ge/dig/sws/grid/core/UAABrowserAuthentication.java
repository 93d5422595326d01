package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.core.authenticationInterface.AuthenticationResponse;
import com.ge.dig.sws.grid.core.authenticationInterface.AuthenticationStatus;
import com.ge.dig.sws.grid.core.authenticationInterface.BrowserAuthentication;
import com.ge.dig.sws.grid.core.authenticationInterface.BrowserAuthenticationDelegate;
import com.ge.dig.sws.grid.core.authenticationInterface.OAuthResponseType;
import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;
import com.ge.dig.sws.grid.network.URLQueryParser;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class UAABrowserAuthentication extends UAAAuthenticationBase implements BrowserAuthentication {

    private BrowserAuthenticationDelegate delegate;
    /**
     * Set anew by each processAuthentication() call and compared with the redirect's state
     * parameter. While it is null, no redirect is accepted.
     */
    private String state;
    private static final String defaultScheme = "gepredixgo";
    /**
     * Lowercased with the grant indicator to form the redirect URI sent to UAA and the prefix that
     * receiveRedirect() matches.
     */
    final String authenticationScheme;
    private static final String defaultGrantIndicator = "authorization_grant";
    final String authenticationGrantIndicator;

    /**
     * Creates a new instance with the given configuration and
     * {@link BrowserAuthenticationDelegate}
     *
     * @param configuration an object with the configuration of {@link IxnozoMobileConfiguration}
     * @param delegate the delegate of {@link BrowserAuthenticationDelegate}
     */
    public UAABrowserAuthentication(UAAConfiguration configuration, BrowserAuthenticationDelegate delegate) {
        // The super constructor runs the Dagger injection, and a null delegate then fails with a
        // NullPointerException carrying this message.
        super(configuration);
        Objects.requireNonNull(delegate, "Delegate can not be null!");
        this.delegate = delegate;
        this.authenticationScheme = configuration.authenticationScheme != null ? configuration.authenticationScheme : defaultScheme;
        this.authenticationGrantIndicator = configuration.authenticationGrantIndicator != null ? configuration.authenticationGrantIndicator :defaultGrantIndicator;
    }

    /**
     * Fetches the delegate of this authentication object
     *
     * @return the delegate of {@link BrowserAuthenticationDelegate}
     */
    public BrowserAuthenticationDelegate getDelegate() {
        return this.delegate;
    }

    @Override
    public boolean receiveRedirect(URL url) {
        if (url == null) {
            return false;
        }

        String urlString = url.toString().toLowerCase();
        if (urlString.startsWith(getSuccessFullURLString())) {
            IxnozoSDKLogger.trace(getClass().getName(), "Detected authentication grant.");
            try {
                if (getConfiguration().responseType == OAuthResponseType.code) {
                    URLQueryParser codeParser = new URLQueryParser(url);
                    // A missing or mismatched state returns false without calling
                    // completeAuthentication(), so the attempt stays in progress.
                    if (state == null || !state.equals(codeParser.getValueForParameter("state"))) {
                        return false;
                    }
                    String code = codeParser.getValueForParameter("code");
                    return exchangeAuthorizationCodeForToken(code);
                } else {
                    URLQueryParser parser = new URLQueryParser(url.toString().replace("#", "?"));
                    if (state == null || !state.equals(parser.getValueForParameter("state"))) {
                        return false;
                    }
                    JSONObject dataObject = new JSONObject(parser.queryParametersAsMap());
                    if (!dataObject.has("access_token")) {
                        completeAuthentication(AuthenticationStatus.failure, "Authentication failed.  Reason: " + dataObject.optString("error"), null);
                        return false;
                    }
                    // If no refresh token comes back, one is requested separately. On any failure
                    // the object is returned unchanged, so the login still succeeds without one.
                    if (!dataObject.has("refresh_token")) {
                        dataObject = attemptToRetrieveRefreshToken(dataObject);
                    }

                    completeAuthentication(AuthenticationStatus.success, "success", dataObject.toString());
                    return true;
                }

            } catch (URISyntaxException e) {
                completeAuthentication(AuthenticationStatus.failure, "could not parse response.  Reason: " + e.getLocalizedMessage(), null);
            }
        }
        return false;
    }

    @Override
    protected void processAuthentication() {
        // Runs outside the try, so an IllegalStateException for an unresolvable host propagates to
        // the caller instead of being reported as a failure.
        verifyHost();
        UAAConfiguration configuration = getConfiguration();

        // The UI is asked to show before the URL is built. A failure while building it still
        // reports through completeAuthentication().
        delegate.showAuthenticationUI(this);

        try {
            URLQueryParser queryParser = new URLQueryParser(getAuthorizationURL());
            queryParser.addQueryParameter(responseTypeKey, configuration.responseType.queryValue());
            queryParser.addQueryParameter(clientIdKey, configuration.clientId);
            // A new UUID per attempt means a redirect from an earlier attempt no longer matches.
            state = UUID.randomUUID().toString();
            queryParser.addQueryParameter("state", state);
            queryParser.addQueryParameter("redirect_uri", getSuccessFullURLString());
            if (configuration.loginHint != null) {
                queryParser.addQueryParameter(loginHitKey, configuration.loginHint);
            }
            delegate.loadURI(this, queryParser.uri());

        } catch (Exception e) {
            completeAuthentication(AuthenticationStatus.failure, e.getLocalizedMessage(), null);
        }
    }

    @Override
    protected void authenticationComplete(AuthenticationResponse authenticationResponse) {
        delegate.authenticationComplete(this, authenticationResponse);
    }

    private String getSuccessFullURLString() {
        return getFullURLString(authenticationScheme, authenticationGrantIndicator);
    }

    private String getFullURLString(String scheme, String indicator) {
        if (scheme != null) {
            scheme = scheme.toLowerCase();
        }
        if (indicator != null) {
            indicator = indicator.toLowerCase();
        }
        return String.format("%s://%s", scheme, indicator);
    }

    /**
     * POSTs an authorization_code grant with the same redirect_uri that was sent to the authorize
     * endpoint. It returns true only when UAA answers 200, and every failure path reports a
     * failure status before it returns false.
     */
    private boolean exchangeAuthorizationCodeForToken(String code) {
        try {
            Map<String, String> postMap = createUaaTokenPostBodyTemplate("authorization_code");
            postMap.put("code", code);
            postMap.put("redirect_uri", getSuccessFullURLString());

            HttpURLConnection connection = createUaaTokenPOSTConnection(serializeBodyMapIntoBytes(postMap));
            int responseCode = connection.getResponseCode();
            if (responseCode == 200) {
                String result = convertConnectionResponseToString(connection);
                 completeAuthentication(AuthenticationStatus.success, "success", result);
                 return true;
            } else {
                // A non-200 response reports failure. An IOException is logged and also reports
                // failure.
                completeAuthentication(AuthenticationStatus.failure, "Error exchanging authentication code for token.  Status Code: " + responseCode + " Reason: " + connection.getResponseMessage(), null);
            }
        } catch (IOException e) {
            IxnozoSDKLogger.warning(this, "Error attempting to get refresh token", e);
            completeAuthentication(AuthenticationStatus.failure, "Error exchanging authentication code for token.  Reason: " + e.getLocalizedMessage(), null);
        }
        return false;

    }

    /**
     * Uses a user_token grant authorized by the new access token. For example, token_type "bearer"
     * with access token "abc" sends the header "bearer abc". On a 200 response, the response's
     * refresh_token is copied into the given object.
     */
    private JSONObject attemptToRetrieveRefreshToken(JSONObject authenticationResponse) {
        try {
            Map<String, String> postMap = createUaaTokenPostBodyTemplate("user_token");
            String authorization = authenticationResponse.optString("token_type") + " " + authenticationResponse.optString("access_token");
            Map<String, String> headerMap = Collections.singletonMap("Authorization", authorization);
            HttpURLConnection connection = createUaaTokenPOSTConnection(serializeBodyMapIntoBytes(postMap), headerMap);
            int responseCode = connection.getResponseCode();
            if (responseCode == 200) {
                JSONObject result = new JSONObject(convertConnectionResponseToString(connection));
                authenticationResponse.putOpt("refresh_token", result.opt("refresh_token"));
            }
        } catch (IOException | JSONException e) {
            IxnozoSDKLogger.warning(this, "Error attempting to get refresh token", e);
        }
        return authenticationResponse;
    }
}
