/*
 * Lets an AuthHandler ask whether a URL is the authentication redirect and report errors.
 */
package com.ge.dig.sws.grid.core;

public interface AuthHandlerCallback {
    Boolean urlIsAuthenticateRedirect(String url);
    void authenticationEncounteredError(String errorMessage);
}
