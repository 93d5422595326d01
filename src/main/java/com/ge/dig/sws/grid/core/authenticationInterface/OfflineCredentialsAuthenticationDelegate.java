package com.ge.dig.sws.grid.core.authenticationInterface;

import com.ge.dig.sws.grid.core.OfflineCredentialsAuthenticator;

/**
 * The Delegate for Offline Authentication.
 */
public interface OfflineCredentialsAuthenticationDelegate {
    /**
     * The user has cancelled or finished authentication, or something else has
     * gone wrong.
     *
     * @param authenticator The credential authenticator
     */
    void authenticationComplete(OfflineCredentialsAuthenticator authenticator, OfflineAuthenticationResponse response);

    /**
     * Show the Android UI for authentication
     *
     * @param authenticator the object describing the credential authenticator.
     */
    void showAuthenticationUI(OfflineCredentialsAuthenticator authenticator);

    /**
     * Show UI for setting up offline credentials.
     * <p>
     * If this is executed---it means that there are no saved credentials.
     * Once the credentials are saved by calling receiveCredentials, the
     * login request will automatically proceed
     *
     * @param authenticator the object describing the credential authenticator.
     */
    void showSetupUI(OfflineCredentialsAuthenticator authenticator);

    /**
     * Show UI for changing the saved username and password.
     * Once receiveCredentials is called, the credentials will be replaced and the
     * authenticationComplete method will be called.
     * <p>
     * This UI should execute if the username used to authenticate does not match
     * the username that is currently in memory.
     *
     * @param authenticator the object describing the credential authenticator.
     */
    void showChangeCredentialsUI(OfflineCredentialsAuthenticator authenticator);


}
