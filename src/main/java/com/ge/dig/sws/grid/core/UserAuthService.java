/*
 * Exposes the authentication manager as the whitelisted "auth" request-mapped service. POST routes
 * start online login, offline setup and offline update. PUT routes under /{token} check, create or
 * change an offline credential taken from query parameter p, and from o for the old one. GET
 * reports whether login is in progress, and DELETE cancels it. Long-running operations don't
 * answer at once: they register a one-shot listener that maps the eventual AuthenticationResponse
 * to an HTTP status. Synchronous routes answer directly, and an IllegalStateException from the
 * manager becomes 400 with its message.
 */
package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.annotations.PathVariable;
import com.ge.dig.sws.grid.annotations.RequestCompleteOnReturn;
import com.ge.dig.sws.grid.annotations.RequestMapping;
import com.ge.dig.sws.grid.annotations.RequestParam;
import com.ge.dig.sws.grid.core.authenticationInterface.AuthenticationResponse;
import com.ge.dig.sws.grid.core.authenticationInterface.AuthenticationResponseListener;
import com.ge.dig.sws.grid.enums.ParamLocation;
import com.ge.dig.sws.grid.enums.RequestMethod;
import com.ge.dig.sws.grid.exceptions.ServiceRequestException;
import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;
import com.ge.dig.sws.grid.network.ServiceSession;

import javax.inject.Inject;
import javax.net.ssl.HttpsURLConnection;

@RequestMapping(value = "auth", whitelisted = true)
class UserAuthService {
	@Inject
	AuthenticationManager authenticationManager;
	
	@RequestMapping(method=RequestMethod.POST, value="/")
    public void authorize(ServiceSession session) {
        IxnozoSDKLogger.trace(this, "Authenticating");
        // The listener is added before authenticate() runs, so a response the manager delivers
        // during that call still reaches this session.
        addAuthenticationListener(authenticationManager, session);
        authenticationManager.authenticate();
    }
	
	//MARK: - Offline Services
    @RequestMapping(method=RequestMethod.POST, value="/setup")
    public void setupOffline(ServiceSession session) {
        IxnozoSDKLogger.trace(this, "UserAuthService: starting offline setup.");
        // Status choice: 400 when offline login isn't supported, 302 when an offline user already
        // exists. Otherwise setup starts and the listener answers later.
        if (!authenticationManager.isOfflineLoginSupported()) {
            session.respondWithStatusCodeAndCompleteSession(HttpsURLConnection.HTTP_BAD_REQUEST);
        } else if (authenticationManager.isOfflineUserSetup()) {
            session.respondWithStatusCodeAndCompleteSession(HttpsURLConnection.HTTP_MOVED_TEMP);
        } else {
            addAuthenticationListener(authenticationManager, session);
            authenticationManager.setupOfflineAuthentication();
        }
    }
    
    @RequestMapping(method=RequestMethod.POST, value="/update")
    public void update(ServiceSession session) {
        IxnozoSDKLogger.trace(this, "UserAuthService: starting offline update credentials.");
        addAuthenticationListener(authenticationManager, session);
        authenticationManager.updateOfflineAuthentication();
    }
    
    @RequestMapping(method=RequestMethod.PUT, value="/{token}/authenticate")
    public void offlineAuthenticate(ServiceSession session, @PathVariable String token,
            @RequestParam(location = ParamLocation.QUERY, value = "p") String userOfflineCredential) {
    	IxnozoSDKLogger.trace(this, "Starting offline password authentication");
        try {
            // The token path segment goes in as the first argument. A valid credential gives 200
            // "success", an invalid one 401 "token not valid!".
            boolean credentialsValid = authenticationManager.verifyOfflineCredential(token, userOfflineCredential);
            session.respondWithStatusCodeAndBody(credentialsValid ? HttpsURLConnection.HTTP_OK : HttpsURLConnection.HTTP_UNAUTHORIZED,
                    credentialsValid ? "success" : "token not valid!");
        } catch (IllegalStateException e) {
            session.respondWithStatusCodeAndBody(HttpsURLConnection.HTTP_BAD_REQUEST, e.getLocalizedMessage());
        }
    }
    
    @RequestMapping(method=RequestMethod.PUT, value="/{token}/setup")
    public void offlineSetup(ServiceSession session, @PathVariable String token,
            @RequestParam(location = ParamLocation.QUERY, value = "p") String userOfflineCredential) {
        IxnozoSDKLogger.trace(this, "Starting offline password setup");
        // Passing null as the old credential with true selects createOfflineCredential inside
        // createUpdateCredential.
        createUpdateCredential(session, token, null, userOfflineCredential, true);
    }

    @RequestMapping(method=RequestMethod.PUT, value="/{token}/update")
    public void offlineUpdate(ServiceSession session, @PathVariable String token,
            @RequestParam(location = ParamLocation.QUERY, value = "p") String newOfflineCredential,
            @RequestParam(location = ParamLocation.QUERY, value = "o") String oldOfflineCredential) {
        IxnozoSDKLogger.trace(this, "Starting offline password update");
        // Here false selects changeOfflineCredential, which receives both the old (o) and the new
        // (p) credential.
        createUpdateCredential(session, token, oldOfflineCredential, newOfflineCredential, false);
    }

	@RequestCompleteOnReturn
    @RequestMapping(method = RequestMethod.POST, value = "/logout")
    public void logout() {
        IxnozoSDKLogger.trace(this, "Performing log out");
        authenticationManager.logout();
    }
    
    @RequestMapping(method=RequestMethod.GET, value="/")
    public void get(ServiceSession session) {
    	IxnozoSDKLogger.trace(this, "Determining authentication proccess state");
        // Answers 302 while an authentication is in process and 404 otherwise, with no body, so a
        // client can poll the state.
        session.respondWithStatusCodeAndCompleteSession(authenticationManager.isAuthenticationInProcess() ? 302 : 404);
    }
    
	@RequestCompleteOnReturn
    @RequestMapping(method = RequestMethod.DELETE, value = "/")
    public void delete() throws ServiceRequestException {
        IxnozoSDKLogger.trace(this, "Canceling any in-process authentication");
        authenticationManager.cancel();
    }
    
    //MARK: - HTTP Status and Message Helpers
    private int authenticationResponseToSessionStatus(AuthenticationResponse response) {
		// Mapping: canceled gives 403, failure and configurationError give 400, success gives 200,
		// and any other status falls to 500.
		switch (response.getStatus()) {
		case canceled:
			return HttpsURLConnection.HTTP_FORBIDDEN;
		case failure:
		case configurationError:
			return HttpsURLConnection.HTTP_BAD_REQUEST;
		case success:
			return HttpsURLConnection.HTTP_OK;
		default:
			return HttpsURLConnection.HTTP_INTERNAL_ERROR;
		}
	}
    
    private void createUpdateCredential(ServiceSession session, String userId, String oldCredential,
            String newCredential, boolean createCredential) {
        try {
            boolean credentialChanged;
            if (createCredential) {
                // createCredential picks between creating and changing. A false result from either
                // becomes 400 with a retry message.
                credentialChanged = authenticationManager.createOfflineCredential(userId, newCredential);
            } else {
                credentialChanged = authenticationManager.changeOfflineCredential(userId, oldCredential, newCredential);
            }
            session.respondWithStatusCodeAndBody(
                    credentialChanged ? HttpsURLConnection.HTTP_OK : HttpsURLConnection.HTTP_BAD_REQUEST,
                    credentialChanged ? "success" : "Error saving token, please try again");
        } catch (IllegalStateException e) {
            session.respondWithStatusCodeAndBody(HttpsURLConnection.HTTP_BAD_REQUEST, e.getLocalizedMessage());
        }
    }
    
    //MARK: - Response Listeners
    private void addAuthenticationListener(AuthenticationManager authenticationManager,
			final ServiceSession serviceSession) {
		AuthenticationResponseListener authenticationResponseListener = new AuthenticationResponseListener() {
			@Override
			public void receiveAuthenticationResponse(AuthenticationResponse authenticationResponse) {
				// The listener removes itself on its first response, so each session is answered
				// once and later responses can't reach a session already answered.
				UserAuthService.this.authenticationManager.removeAuthenticationResponseListener(this);
				serviceSession.respondWithStatusCodeAndBody(
						authenticationResponseToSessionStatus(authenticationResponse),
						authenticationResponse.getStatusMessage());
			}
		};
		// This registers on the field, not the parameter. Every call site here passes that same
		// field, so both name the same manager.
		this.authenticationManager.addAuthenticationResponseListener(authenticationResponseListener);
	}
}
