package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.exceptions.UserInfoResponseException;

// Notifies listeners whether the user session is available or not
interface UserSessionCallback {
    void onUserSessionSuccess(UserSession userSession);

    void onUserSessionFailure(UserInfoResponseException error);
}
