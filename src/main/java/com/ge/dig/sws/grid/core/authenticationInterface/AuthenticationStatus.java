package com.ge.dig.sws.grid.core.authenticationInterface;

/**
 * AuthenticationStatus returns status of the authentication attempt.
 *
 */
public enum AuthenticationStatus {
    /**
     * Names are lowercase and appear as-is in AuthenticationResponse.toString.
     */
    success,
    configurationError, //The application has not been properly configured
    failure,
    canceled
}
