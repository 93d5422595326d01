package com.ge.dig.sws.grid.core;

/**
 * Only a boolean reaches the caller, so failure reasons are not passed on.
 */
interface LoginCallback {
    /**
     * Called once authentication has finished.
     * @param successfulLogin true if the user is logged in, false in any other scenario
     */
    void authenticationComplete(boolean successfulLogin);
}
