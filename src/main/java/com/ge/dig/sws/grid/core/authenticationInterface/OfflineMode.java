package com.ge.dig.sws.grid.core.authenticationInterface;

/* =======================
 * Offline Login UI States -- what to show the user
 * =======================
 */
public enum OfflineMode {
    /**
     * Online mode currently in place
     */
    None,
    /**
     * Ask user to authenticate. When they authenticate, authenticationComplete will be called.
     */
    Authenticate,
    /**
     * Ask user to set up username and password credentials. Optionally, call authenticate after
     * saving the credentials (how you save them is up to you)
     */
    Setup,
    /**
     * Ask user to update username and password credentials. Call authenticate after saving the credentials.
     */
    Update;
}
