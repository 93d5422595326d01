package com.ge.dig.sws.grid.core.authenticationInterface;

import java.net.URL;

/**
 * A single interface to model the following classes so that third parties can upload
 * their own classes to handle authentication as long as they define them as implementing
 * this interface.
 */
public interface BrowserAuthentication {

    /**
     * Interface for starting an authentication attempt.
     * <p>
     * {@link com.ge.dig.sws.grid.core.authenticationInterface.BrowserAuthentication#isAuthenticationInProgress} will return  {@code TRUE} when this method is running.
     */
    void authenticate();

    /**
     * Call this method to cancel a running authentication attempt. The delegate will be notified
     * that the authentication has been cancelled. If authentication is not in progress,
     * then {@link com.ge.dig.sws.grid.core.authenticationInterface.BrowserAuthentication#isAuthenticationInProgress} will return false, and any call to this method shall be ignored.
     */
    void cancelAuthentication();

    /**
     * Whether authentication is in progress.
     *
     * @return true if authentication is in progress
     */
    boolean isAuthenticationInProgress();

    /**
     * Browser is redirected to the ixnozo mobile host with a token in the fragment. Intercept that call
     * and handle it here.
     *
     * @param url The url that browser is redirected to
     * @return return true if the url is handled
     */
    boolean receiveRedirect(URL url);
}
