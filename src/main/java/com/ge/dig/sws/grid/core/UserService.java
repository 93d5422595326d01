/*
 * Serves the single stored user over HTTP under the "user" route: GET returns the whole user JSON
 * or one element, POST replaces the user, and DELETE resets it to empty. Every handler reads or
 * writes the same user session held by the UserSessionManager singleton, so a POST is visible to
 * the next GET. Element lookups go through UserSession.getData, which lowercases the element name
 * and maps "name" to the configured username key.
 */
package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.annotations.PathVariable;
import com.ge.dig.sws.grid.annotations.RequestCompleteOnReturn;
import com.ge.dig.sws.grid.annotations.RequestMapping;
import com.ge.dig.sws.grid.enums.RequestMethod;
import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;
import com.ge.dig.sws.grid.network.ServiceSession;

import java.net.HttpURLConnection;

import org.json.JSONObject;

@RequestCompleteOnReturn
@RequestMapping(value = "user")
class UserService {

    @RequestMapping(method = RequestMethod.GET, value = "/")
    public void getUserJSON(ServiceSession serviceSession) {
        serviceSession.respondWithStatusCodeAndJSON(
                HttpURLConnection.HTTP_OK,
                UserSessionManager.sharedInstance().getUserSession().getUserInfo());
    }

    /* Replace user (there is only one) */
    @RequestMapping(method = RequestMethod.POST, value = "/")
    public void storeUserJSON(ServiceSession serviceSession) {

        // The new user is built from this body only; nothing from the previous session is merged
        // in.
        JSONObject userJSON = serviceSession.request().bodyAsJsonObject();

        // An empty object counts as invalid: it gets 400 and leaves the current session in place.
        if (userJSON.length() > 0) {
            // The constructor lowercases every key, so a body {"UserName":"a"} is stored under
            // "username".
            UserSession userSession = new UserSession(userJSON);
            UserSessionManager.sharedInstance().setUserSession(userSession);

            serviceSession.respondWithStatusCodeAndCompleteSession(HttpURLConnection.HTTP_CREATED);
        } else {
            IxnozoSDKLogger.error("User Service POST request has invalid or missing JSON.");
            serviceSession.respondWithStatusCodeAndCompleteSession(HttpURLConnection.HTTP_BAD_REQUEST);
        }
    }

    @RequestMapping(method = RequestMethod.GET, value = "/{element}")
    public void getUserElement(ServiceSession serviceSession,
                               @PathVariable String element) {

        // Element names are matched case-insensitively, e.g. /user/Email reads key "email".
        Object json = UserSessionManager.sharedInstance().getUserSession().getData(element);
        if (json != null) {
            // toString writes a string value without surrounding quotes, while a nested object or
            // array is written as JSON text.
            serviceSession.respondWithStatusCodeAndBody(HttpURLConnection.HTTP_OK, json.toString());
        } else {
            serviceSession.respondWithStatusCodeAndCompleteSession(HttpURLConnection.HTTP_NOT_FOUND);
        }
    }

    @RequestMapping(method = RequestMethod.DELETE, value = "/")
    public void deleteUser(ServiceSession serviceSession) {
        // Replaces the session with an empty one rather than null, so later GETs still find a
        // session.
        UserSessionManager.sharedInstance().clearUserSession();
        serviceSession.respondWithStatusCodeAndCompleteSession(HttpURLConnection.HTTP_OK);
    }

    @RequestMapping(method = RequestMethod.POST, value = "/{element}")
    public void cannotPostDirectlyToElement(ServiceSession serviceSession) {
        // Elements can only be set by posting a whole user, so this route always answers 404.
        serviceSession.respondWithStatusCodeAndCompleteSession(HttpURLConnection.HTTP_NOT_FOUND);
    }

    @RequestMapping(method = RequestMethod.DELETE, value = "/{element}")
    public void cannotDeleteSingleElement(ServiceSession serviceSession) {
        serviceSession.respondWithStatusCodeAndCompleteSession(HttpURLConnection.HTTP_NOT_FOUND);
    }
}
