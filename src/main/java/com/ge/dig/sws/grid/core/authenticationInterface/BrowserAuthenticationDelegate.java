package com.ge.dig.sws.grid.core.authenticationInterface;

import java.net.URI;

/**
 * Callbacks a BrowserAuthentication uses to show its UI, hand over a URI to load, and report the
 * final response, including cancellation and errors.
 */
public interface BrowserAuthenticationDelegate {
    /**
     * The user has cancelled or finished authentication, or something else has
     * gone wrong.
     *
     * @param authenticator The browser authenticator
     */
    void authenticationComplete(BrowserAuthentication authenticator, AuthenticationResponse response);

    /**
     * Show the Android UI for authentication
     *
     * @param authenticator the object describing the browser authenticator.
     */
    void showAuthenticationUI(BrowserAuthentication authenticator);

    /**
     * Implement this method to load the URI and handle passing along the token.
     * @param authenticator  the object describing the browser authenticator.
     */
    void loadURI(BrowserAuthentication authenticator, URI uri);
}
