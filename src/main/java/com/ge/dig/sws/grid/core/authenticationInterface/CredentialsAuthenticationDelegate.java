package com.ge.dig.sws.grid.core.authenticationInterface;

/**
 * Callbacks a CredentialAuthentication uses to show its credential UI and report the final
 * response; no URI loading is involved.
 */
public interface CredentialsAuthenticationDelegate {
    /**
     * The user has cancelled or finished authentication, or something else has
     * gone wrong.
     *
     * @param authenticator The credential authenticator
     */
    void authenticationComplete(CredentialAuthentication authenticator, AuthenticationResponse response);

    /**
     * Show the Android UI for authentication
     *
     * @param authenticator the object describing the credential authenticator.
     */
    void showAuthenticationUI(CredentialAuthentication authenticator);
}
