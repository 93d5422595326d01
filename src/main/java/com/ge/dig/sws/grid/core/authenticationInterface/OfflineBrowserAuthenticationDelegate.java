package com.ge.dig.sws.grid.core.authenticationInterface;

import com.ge.dig.sws.grid.core.OfflineBrowserAuthenticator;

import java.net.URI;

/**
 * Offline Browser Authentication Delegate
 */
public interface OfflineBrowserAuthenticationDelegate {
    /**
     * The user has cancelled or finished authentication, or something else has
     * gone wrong.
     *
     * @param authenticator The offline browser authenticator
     */
    void authenticationComplete(OfflineBrowserAuthenticator authenticator, OfflineAuthenticationResponse response);

    /**
     * Show the Android UI for authentication
     *
     * @param authenticator the object describing the browser authenticator.
     */
    void showAuthenticationUI(OfflineBrowserAuthenticator authenticator);

    /**
     * Implement this method to load the URI and handle passing along the token.
     *
     * @param authenticator  the object describing the browser authenticator.
     */
    void loadURI(OfflineBrowserAuthenticator authenticator, URI uri);
}
