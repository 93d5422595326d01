/*
 * Keeps the one current user session in an eagerly created singleton shared by the user service.
 */
package com.ge.dig.sws.grid.core;

import org.json.JSONObject;

class UserSessionManager {

    // Singleton shared instance
    private static final UserSessionManager instance = new UserSessionManager();

    public static UserSessionManager sharedInstance() {
        return instance;
    }

    private UserSession userSession;

    private UserSessionManager() {
        // Starting with an empty session means getUserSession returns a session, not null, before
        // any user is stored.
        clearUserSession();
    }

    UserSession getUserSession() {
        return userSession;
    }

    void setUserSession(UserSession currentUserSession) {
        this.userSession = currentUserSession;
    }

    void clearUserSession() {
        this.userSession = new UserSession(new JSONObject());
    }
}
