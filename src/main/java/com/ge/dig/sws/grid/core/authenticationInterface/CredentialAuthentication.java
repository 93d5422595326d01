package com.ge.dig.sws.grid.core.authenticationInterface;

/**
 * A single interface to model the following classes so that third parties can upload
 * their own classes to handle authentication as long as they define them as implementing
 * this interface.
 */

public interface CredentialAuthentication {

    /**
     * Initiate the authentication process. If the user is already logged in (perhaps via
     * Web Authentication) then automatically respond with an AuthenticationResponse of
     * AuthenticationStatus.success, and have the delegate authenticationComplete method
     * called via 'self', and do not call showAuthenticationUI.
     * <p>
     * Otherwise, make a call to showAuthenticationUI. When your authentication is completed
     * call authenticationComplete.
     * <p>
     * When isAuthenticationInProgress is TRUE, this method will be running
     */
    void authenticate();

    /**
     * Used to provide the credentials that the user has manually typed into the UI
     *
     * @param username The username of the user
     * @param password The User's password
     */
     void receiveCredentials(String username, String password);
}
