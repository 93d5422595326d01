/*
 * Receives updates to the authorization status.
 */
package com.ge.dig.sws.grid.core;

interface AuthListener {
    void updateAuthorizationListenersStatus(AuthStatus status);
}
