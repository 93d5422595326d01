/*
 * Supplies the current user session to a callback. A non-empty session held by the
 * UserSessionManager is returned at once. Otherwise a POST to the configured server endpoint plus
 * the user-session path fetches one, stores it in the manager and hands it to the callback.
 * Failures don't throw: a non-200 status or any exception reaches onUserSessionFailure as a
 * UserInfoResponseException.
 */
package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.exceptions.UserInfoResponseException;
import com.ge.dig.sws.grid.util.URLConnectionUtil;

import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class UserManager {

    final ConnectionFactory connectionFactory;
    final UserSessionManager userSessionManager;
    
    public UserManager() {
        this(new ConnectionFactory(), UserSessionManager.sharedInstance());
    }

    @Inject
    UserManager(ConnectionFactory connectionFactory, UserSessionManager userSessionManager) {
        this.connectionFactory = connectionFactory;
        this.userSessionManager = userSessionManager;
    }

    public void fetchUserSession(UserSessionCallback callback) {
        // With no callback there is nowhere to deliver a result, so no request is made.
        if (callback == null) {
            return;
        }

        UserSession activeUserSession = getActiveUserSession();
        if (activeUserSession != null && !activeUserSession.isEmpty()) {
            callback.onUserSessionSuccess(activeUserSession);
        }
        else {
            requestUserSession(callback);
        }
    }

    private void requestUserSession(UserSessionCallback callback) {
        String serverEndpoint = IxnozoMobileConfiguration.getServerEndpoint();
        String userSessionURLPath = IxnozoMobileConfiguration.userSessionURLPath;

        try {
            HttpURLConnection connection = connectionFactory.createHttpUrlConnection(serverEndpoint + userSessionURLPath);
            // Redirects are not followed, so a 302 surfaces as a non-200 failure instead of being
            // parsed as JSON.
            connection.setInstanceFollowRedirects(false);
            // One minute each for connect and read, converted to milliseconds (60000).
            connection.setConnectTimeout((int) TimeUnit.MINUTES.toMillis(1));
            connection.setReadTimeout((int) TimeUnit.MINUTES.toMillis(1));
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty("charset", "UTF-8");
            connection.setRequestProperty("Accept", "application/json");

            connection.setRequestMethod("POST");

            int responseCode = connection.getResponseCode();

            if (responseCode == HttpsURLConnection.HTTP_OK) {
                String responseString = URLConnectionUtil.connectionResponseToString(connection);
                UserSession userSession = new UserSession(new JSONObject(responseString));
                // The session is stored before the callback runs, so later fetchUserSession calls
                // return it without another request.
                userSessionManager.setUserSession(userSession);
                callback.onUserSessionSuccess(userSession);
            }
            else {
                callback.onUserSessionFailure(new UserInfoResponseException(responseCode));
            }

        } catch (Exception e) {
            // -1 stands in for the HTTP status because the failure came from connecting, reading
            // or JSON parsing rather than from a response code.
            callback.onUserSessionFailure(new UserInfoResponseException(-1, e));
        }
    }

    private UserSession getActiveUserSession() {
        return userSessionManager.getUserSession();
    }
}
