/*
 * Coordinates an online authentication module with an optional offline one and reports a result to
 * registered listeners. authenticate registers the online listener and calls doAuthentication,
 * which sets the in-progress flag and asks the connection manager for connectivity. The callback
 * chooses immediate success, online authentication or offline authentication. Module responses
 * arrive through AuthenticationListener into handleOnlineAuthenticationResponse, which may fetch
 * and cache the user session and start offline credential setup. completeAuthentication then
 * clears the flag and notifies a copy of the listener list. logout calls the server logout
 * endpoint, then clears secure-storage keys, offline state, session cookies and the connection
 * cache.
 */
package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.core.authenticationInterface.AuthenticationResponse;
import com.ge.dig.sws.grid.core.authenticationInterface.AuthenticationResponseListener;
import com.ge.dig.sws.grid.core.authenticationInterface.AuthenticationStatus;
import com.ge.dig.sws.grid.enums.ReachabilityStatus;
import com.ge.dig.sws.grid.exceptions.UserInfoResponseException;
import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;
import com.ge.dig.sws.grid.platform.CookieStorage;
import com.ge.dig.sws.grid.platform.IxnozoConstants;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;

public class AuthenticationManager {
	@Inject
	IxnozoConnectionManager connectionManager;
	@Inject
	ConnectionFactory connectionFactory;
	@Inject
	UserManager userManager;
	@Inject
	CachedUserManager cachedUserManager;

	@Inject
	CookieStorage cookieStorage;

	@Inject
	URLStreamProtocolHandlerFactory urlStreamProtocolHandlerFactory;
	@Inject
	SecureStorage secureStorage;
	/**
	 * Registered callers. Duplicates are kept and each entry is notified, in registration order.
	 */
	private List<AuthenticationResponseListener> listeners = new ArrayList<>();
	/**
	 * When true, a successful online login without an offline credential goes on to credential
	 * setup before listeners hear a result.
	 */
	private boolean shouldHandleOfflineSetupAndUpdate = false;
	/**
	 * Listener created with isOffline false and attached to the online module;
	 * offlineResponseListener stays null when no offline module is given.
	 */
	private AuthenticationListener responseListener;
	private PMOnlineAuthentication onlineAuthentication;
	private OfflineAuthenticationInterface offlineAuthentication;
	private AuthenticationManager.AuthenticationListener offlineResponseListener;
	/**
	 * Set by doAuthentication and cleared by completeAuthentication; consulted only for non-legacy
	 * online modules.
	 */
	private boolean authenticationInProgress;

	AuthenticationManager(DaggerGraphManager daggerGraphManager) {
		daggerGraphManager = (daggerGraphManager == null) ? new DaggerGraphManager() : daggerGraphManager;
		daggerGraphManager.injectWithApplicationGraph(this);

		// The connection manager gets a back-reference to this instance only when injection
		// supplied one.
		if (connectionManager != null) {
			connectionManager.authenticationManager = this;
		}

	}

	/**
	 * doAuthentication dereferences connectionManager without a check, so authentication must not
	 * start after this; logout's null checks skip cookie and cache clearing instead.
	 */
	void cleanup() {
		this.connectionManager = null;
		this.cookieStorage = null;
	}

	/**
	 * Leaves both modules null, so authenticate, cancel and the offline credential methods need a
	 * module supplied through another constructor.
	 */
	AuthenticationManager() {
		this((DaggerGraphManager) null);
	}

	@Deprecated
	public AuthenticationManager(LegacyAuthentication authToUse) {
		this((DaggerGraphManager) null, authToUse);
	}

	@Deprecated
	AuthenticationManager(DaggerGraphManager daggerGraphManager, final LegacyAuthentication legacyAuthentication) {
		// The legacy object serves as both the online and the offline module, so an offline
		// response listener is created as well.
		this(daggerGraphManager, legacyAuthentication, legacyAuthentication);
		// The scheme is registered only if the factory cannot already handle it; every handler the
		// allocator creates wraps the same legacy object.
		if (urlStreamProtocolHandlerFactory != null
				&& !urlStreamProtocolHandlerFactory.canHandleScheme(IxnozoMobileConfiguration.authenticationScheme)) {
			urlStreamProtocolHandlerFactory.registerScheme(IxnozoMobileConfiguration.authenticationScheme,
					new URLSchemeAllocator() {
						@Override
						public URLStreamHandler createStreamHandler() {
							return new AuthGrantStreamHandler(legacyAuthentication);
						}
					});
		}
	}

	public AuthenticationManager(PMOnlineAuthentication authToUse) {
		this(authToUse, null);
	}

	public AuthenticationManager(PMOnlineAuthentication authToUse, OfflineAuthenticationInterface offlineAuth) {
		this(null, authToUse, offlineAuth);
	}

	AuthenticationManager(DaggerGraphManager daggerGraphManager, PMOnlineAuthentication authToUse,
						  OfflineAuthenticationInterface offlineAuth) {
		this(daggerGraphManager);
		this.responseListener = new AuthenticationListener(AuthenticationManager.this);
		this.onlineAuthentication = authToUse;
		this.offlineAuthentication = offlineAuth;

		// Only with an offline module is the offline listener created, and its responses are
		// handled with isOffline true.
		if (offlineAuthentication != null) {
			this.offlineResponseListener = new AuthenticationListener(AuthenticationManager.this, true);
		}
	}

	/**
	 * Acts only while authenticating: both modules are cancelled and connectivity is checked
	 * again. Unlike authenticate, listeners are not re-registered here.
	 */
	void restartAuthenticationIfNeeded() {
		IxnozoSDKLogger.trace(this, "restartAuthenticationIfNeeded: authenticationInProgress: "
				+ this.isAuthenticationInProcess());
		if (this.isAuthenticationInProcess()) {
			this.onlineAuthentication.cancelAuthentication();
			if (this.offlineAuthentication != null) {
				this.offlineAuthentication.cancelAuthentication();
			}
			this.doAuthentication(this.onlineAuthentication, this.offlineAuthentication);
		}
	}

	/**
	 * This method is the main entry point for authentication. If you wish to cancel an authentication, call cancel() method.
	 */
	public void authenticate() {
		// Removing first keeps repeated calls from registering the listener twice;
		// handleOnlineAuthenticationResponse removes it again once a response arrives.
		this.onlineAuthentication.removeAuthenticationResponseListener(this.responseListener);
		this.onlineAuthentication.addAuthenticationResponseListener(this.responseListener);
		this.doAuthentication(this.onlineAuthentication, this.offlineAuthentication);
	}

	/**
	 * Returns whether the user currently has a password setup for offline authentication, false if not.
	 * @return True if the current user has an offline password set up, else false.
	 */
	public boolean isOfflineUserSetup() {
		if (isOfflineLoginSupported()) {
			return this.offlineAuthentication.isOfflineUserSetup();
		} else {
			return false;
		}
	}

	/**
	 * Returns true/false depending on whether offline authentication logic has been provided
	 */
	public boolean isOfflineLoginSupported() {
		return this.offlineAuthentication != null;
	}

	/**
	 * Allows a user to add an offline password during the course of normal online authentication.
	 */
	public void setupOfflineAuthentication() {
		// Throws when the user is signed in offline or no offline module exists.
		validateOfflineManipulationIsAllowed();

		if (this.offlineAuthentication != null && this.offlineAuthentication.isOfflineUserSetup()) {
			throw new IllegalStateException("User has an offline password setup already.  Please use the change offline authentication API to change the users password.");
		}

		if (this.offlineAuthentication != null) {
			this.offlineAuthentication.removeAuthenticationResponseListener(this.offlineResponseListener);
			this.offlineAuthentication.addAuthenticationResponseListener(this.offlineResponseListener);
			// The setup result comes back through the offline listener and is handled as an
			// offline response, which completes the run.
			this.offlineAuthentication.setupCredential();
		}
	}

	/**
	 * Allows a user to change their offline password during the course of normal online authentication.
	 */
	public void updateOfflineAuthentication() {
		validateOfflineManipulationIsAllowed();

		if (this.offlineAuthentication != null && !this.offlineAuthentication.isOfflineUserSetup()) {
			throw new IllegalStateException("User must first setup an offline password before it can be changed.");
		}

		// Both listeners are re-registered before changeCredential, and remove-then-add keeps each
		// to a single registration.
		this.onlineAuthentication.removeAuthenticationResponseListener(this.responseListener);
		this.onlineAuthentication.addAuthenticationResponseListener(this.responseListener);

		if (this.offlineAuthentication != null) {
			this.offlineAuthentication.removeAuthenticationResponseListener(this.offlineResponseListener);
			this.offlineAuthentication.addAuthenticationResponseListener(this.offlineResponseListener);
			this.offlineAuthentication.changeCredential();
		}
	}

	/**
	 * Logs out the current user and cleans up any authentication data that is stored locally.
	 */
	public void logout() {
		HttpURLConnection urlConnection = null;
		try {
			// Each value is null when the storage callback fails or does not run before
			// readFromSecureStorage returns.
			String token = readFromSecureStorage("access_token");
			String syncGatewaySession = readFromSecureStorage("SyncGatewaySession");

			String logoutUrl = IxnozoMobileConfiguration.getServerEndpoint() + IxnozoMobileConfiguration.logoutURLPath;

			urlConnection = this.connectionFactory.createHttpUrlConnection(logoutUrl);

			// Headers are sent only with a token; the session header may then carry null when that
			// key was missing.
			if (token != null) {
				urlConnection.setRequestProperty("Authorization", "Bearer " + token);
				urlConnection.setRequestProperty("SyncGatewaySession", syncGatewaySession);
			}

			// Both limits are 60000 ms, one minute each.
			urlConnection.setConnectTimeout(60000);
			urlConnection.setReadTimeout(60000);

			int responseCode = urlConnection.getResponseCode();
			// A non-200 status is only logged and does not stop the local cleanup below.
			if (responseCode != 200) {
				IxnozoSDKLogger.error(this, "Logout service responded with status code: " + responseCode
						+ " message: " + urlConnection.getResponseMessage());
			}
		} catch (Exception e) {
			IxnozoSDKLogger.error(this, "error attempting to logout with service call", e);
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}

		// Local cleanup runs whatever the request's outcome, because every exception above is
		// caught.
		this.cleanAuthData();

		if (this.offlineAuthentication != null) {
			this.offlineAuthentication.logout();
		}

		// Cookie and cache clearing are skipped when cleanup has already nulled these fields.
		if (this.cookieStorage != null) {
			this.cookieStorage.clearSessionCookies();
		}

		if (this.connectionManager != null) {
			this.connectionManager.clearCache();
		}


	}

	void cleanAuthData() {
		IxnozoSDKLogger.info(this, "Clean user auth data");

		// Deletes every key listed in IxnozoConstants.AUTH_KEYS from secure storage.
		IxnozoConstants.AUTH_KEYS.forEach(this.secureStorage::deleteData);
	}

	/**
	 * Returns true if this authentication module was authenticated using the offline methods, false if user was authenticated using the
	 * online module.
	 *
	 * @return true if auth using the offline methods, false if authenticated using the online module.
	 */
	public Boolean isAuthenticatedOffline() {
		// Without an offline module the answer is always false.
		if (this.offlineAuthentication == null) {
			return false;
		} else {
			return this.offlineAuthentication.isAuthenticatedOffline();
		}
	}

	/**
	 * Returns true if authentication is currently in progress.
	 *
	 * @return true if authentication is currently in progress.
	 */
	public Boolean isAuthenticationInProcess() {
		// Legacy modules track their own progress; other modules use the flag kept by
		// doAuthentication and completeAuthentication.
		if (this.onlineAuthentication instanceof LegacyAuthentication) {
			return this.onlineAuthentication.isAuthenticationInProgress();
		} else {
			return authenticationInProgress;
		}
	}

	/**
	 * The public forms pass a null username, which is forwarded only to
	 * SecureOfflineCredentialReceiver authenticators.
	 */
	public boolean createOfflineCredential(String password) {
		return this.createOfflineCredential(null, password);
	}

	public boolean changeOfflineCredential(String oldPassword, String newPassword) {
		return this.changeOfflineCredential(null, oldPassword, newPassword);
	}

	public boolean verifyOfflineCredential(String password) {
		return this.verifyOfflineCredential(null, password);
	}

	/**
	 * Null is ignored. The same listener may be added more than once and is then notified once per
	 * entry; a single remove drops one entry.
	 */
	public void addAuthenticationResponseListener(AuthenticationResponseListener delegate) {
		if (delegate == null) {
			return;
		}
		this.listeners.add(delegate);
	}

	public void removeAuthenticationResponseListener(AuthenticationResponseListener delegate) {
		if (delegate == null) {
			return;
		}
		this.listeners.remove(delegate);
	}

	public PMOnlineAuthentication getOnlineAuthentication() {
		return this.onlineAuthentication;
	}

	public OfflineAuthenticationInterface getOfflineAuthentication() {
		return this.offlineAuthentication;
	}

	public void cancel() {
		// Listeners are detached before cancelling, so a response a module emits while cancelling
		// does not reach handleOnlineAuthenticationResponse. Listeners then receive a canceled
		// status from here.
		this.onlineAuthentication.removeAuthenticationResponseListener(this.responseListener);
		this.onlineAuthentication.cancelAuthentication();
		if (this.offlineAuthentication != null) {
			this.offlineAuthentication.removeAuthenticationResponseListener(this.offlineResponseListener);
			this.offlineAuthentication.cancelAuthentication();
		}
		this.completeAuthentication(new AuthenticationResponse(AuthenticationStatus.canceled, "Canceled"));
	}

	/*package*/ void setShouldHandleOfflineSetupAndUpdate(boolean shouldHandle) {
		this.shouldHandleOfflineSetupAndUpdate = shouldHandle;
	}

	/*package*/ boolean isHandlingOfflineSetupAndUpdate() {
		return this.shouldHandleOfflineSetupAndUpdate;
	}

	/*package*/ boolean createOfflineCredential(String username, String password) {
		// Requires an offline module. SecureOfflineCredentialReceiver is tested first, so an
		// authenticator of both types gets the username form; any other authenticator yields
		// false.
		boolean success = false;
		OfflineAuthenticator authenticator = this.offlineAuthentication.getOfflineAuthenticator();
		if (authenticator instanceof SecureOfflineCredentialReceiver) {
			SecureOfflineCredentialReceiver receiver = (SecureOfflineCredentialReceiver) authenticator;
			success = receiver.createCredential(username, password);
		} else if (authenticator instanceof OfflineCredentialReceiver) {
			OfflineCredentialReceiver receiver = (OfflineCredentialReceiver) authenticator;
			success = receiver.createCredential(password);
		}
		return success;
	}

	/*package*/ boolean changeOfflineCredential(String username, String oldPassword, String newPassword) {
		// Same dispatch as createOfflineCredential: the username form is tried first, and other
		// authenticator types yield false.
		boolean success = false;
		OfflineAuthenticator authenticator = this.offlineAuthentication.getOfflineAuthenticator();
		if (authenticator instanceof SecureOfflineCredentialReceiver) {
			SecureOfflineCredentialReceiver receiver = (SecureOfflineCredentialReceiver) authenticator;
			success = receiver.changeCredential(username, oldPassword, newPassword);
		} else if (authenticator instanceof OfflineCredentialReceiver) {
			OfflineCredentialReceiver receiver = (OfflineCredentialReceiver) authenticator;
			success = receiver.changeCredential(oldPassword, newPassword);
		}
		return success;
	}

	/*package*/ boolean verifyOfflineCredential(String username, String password) {
		// Same dispatch as createOfflineCredential: the username form is tried first, and other
		// authenticator types yield false.
		boolean success = false;
		OfflineAuthenticator authenticator = this.offlineAuthentication.getOfflineAuthenticator();
		if (authenticator instanceof SecureOfflineCredentialReceiver) {
			SecureOfflineCredentialReceiver receiver = (SecureOfflineCredentialReceiver) authenticator;
			success = receiver.verifyCredential(username, password);
		} else if (authenticator instanceof OfflineCredentialReceiver) {
			OfflineCredentialReceiver receiver = (OfflineCredentialReceiver) authenticator;
			success = receiver.verifyCredential(password);
		}
		return success;
	}

	/*package*/ AuthenticationListener getAuthenticationListener() {
		return this.responseListener;
	}

	/*package*/ AuthenticationListener getOfflineAuthenticationListener() {
		return this.offlineResponseListener;
	}

	/*package*/ void completeAuthentication(AuthenticationResponse response) {
		// The flag is cleared before notifying, so a listener that starts a new authentication
		// from its callback is not overwritten back to false.
		this.authenticationInProgress = false;
		// Listeners get a fresh response that carries only the status and message, not the
		// caller's object.
		AuthenticationResponse authResponse = new AuthenticationResponse(response.getStatus(),
				response.getStatusMessage());
		this.notifyListenersOfAuthenticationResponse(authResponse);
	}

	private void notifyListenersOfAuthenticationResponse(AuthenticationResponse authenticationResponse) {
		// We'll copy the list to a separate list just in case any of the listeners' callbacks attempts to modify
		// the list of listeners. If we did not do this, we would modify the list that we're iterating over.
		List<AuthenticationResponseListener> listenersCopy = new ArrayList<>(this.listeners);
		for (AuthenticationResponseListener listener : listenersCopy) {
			listener.receiveAuthenticationResponse(authenticationResponse);
		}
	}

	private void validateOfflineManipulationIsAllowed() {
		// Offline sign-in is tested first. With no offline module isAuthenticatedOffline returns
		// false, so the second check reports that case.
		if (isAuthenticatedOffline()) {
			throw new IllegalStateException("Offline can only be setup when authenticated online.");
		}

		if (offlineAuthentication == null) {
			throw new IllegalStateException("No offline authentication delegate specified, Offline can not be setup at this time.");
		}
	}

	private void processConnectionStatus(Set<ReachabilityStatus> connectionStatus,
										 final PMOnlineAuthentication authentication, final OfflineAuthenticationInterface offlineAuthentication) {
		IxnozoSDKLogger.trace(this, "Authenticating: Connectivity Status: " + connectionStatus.toString());

		// Already authenticated: nothing is started, and the run completes with success at once.
		if (connectionStatus.contains(ReachabilityStatus.Authenticated)) {
			IxnozoSDKLogger.trace(this, "UserAuthService: " + "Request to authenticate when already authenticated.");
			this.completeAuthentication(new AuthenticationResponse(AuthenticationStatus.success, "Request to authenticate when already authenticated."));
		} else if (connectionStatus.contains(ReachabilityStatus.Online)) {
			// Reached only when Authenticated is absent, so Online alone starts the online module.
			authenticateOnline(authentication);
		} else {
			// Any set lacking both Authenticated and Online, empty included, ends up here.
			authenticateOffline(authentication, offlineAuthentication);
		}
	}

	private void authenticateOffline(PMOnlineAuthentication authentication,
									 OfflineAuthenticationInterface offlineAuthentication) {
		IxnozoSDKLogger.trace(this, "Authenticating offline");
		// Without an offline module the online module is cancelled; this method notifies no
		// listener itself.
		if (offlineAuthentication == null) {
			IxnozoSDKLogger
					.fatal(this,
							"There is no connection to the remote server and no Offline login delegate provided.  Authentication will be cancelled.");
			authentication.cancelAuthentication();
		} else {
			// Re-registering the offline listener routes its result into
			// handleOnlineAuthenticationResponse with isOffline true.
			offlineAuthentication.removeAuthenticationResponseListener(this.offlineResponseListener);
			offlineAuthentication.addAuthenticationResponseListener(this.offlineResponseListener);

			offlineAuthentication.authenticate();
		}
	}

	/**
	 * Read some data from secure storage
	 *
	 * @param key the key of the data to read
	 * @return the value of the data if found in secure storage
	 */
	private String readFromSecureStorage(String key) {
		// The value is captured only if retrieveData calls back before returning; a later or
		// failed callback leaves null. A blank value is still returned after the warning.
		AtomicReference<String> result = new AtomicReference<>();
		secureStorage.retrieveData(key, (successful, errorMessage, value) -> {
			if (!successful) {
				IxnozoSDKLogger.error(this, "failed to read '" + key + "' from SecureStorage: " + errorMessage);
				return;
			}

			if (StringUtils.isBlank(value)) {
				IxnozoSDKLogger.warning(this, "'" + key + "' was not found in secure storage");
			}
			result.set(value);
		});
		return result.get();
	}

	private void authenticateOnline(PMOnlineAuthentication authentication) {
		IxnozoSDKLogger.trace(this, "Authenticating online");
		authentication.authenticate();
	}

	private void doAuthentication(final PMOnlineAuthentication authentication,
								  final OfflineAuthenticationInterface offlineAuthentication) {
		// Set before the status request, so isAuthenticationInProcess reports true while the
		// callback is pending.
		this.authenticationInProgress = true;
		this.connectionManager.getConnectionStatus(new ConnectivityCallBack() {

			@Override
			public void connectivityStatus(Set<ReachabilityStatus> connectionStatus) {
				AuthenticationManager.this.processConnectionStatus(connectionStatus, authentication,
						offlineAuthentication);
			}
		});
	}

	private void setupOfflineAuthenticationIfNeeded(final AuthenticationResponse authenticationResponse,
													final OfflineAuthenticationInterface offlineAuthentication) {
		// Completion is deferred only when handling is enabled, an offline module exists and no
		// credential is set up. Listeners then receive the offline setup response instead of this
		// one.
		if (this.shouldHandleOfflineSetupAndUpdate) {
			if (offlineAuthentication != null && !offlineAuthentication.isOfflineUserSetup()) {
				offlineAuthentication.removeAuthenticationResponseListener(this.offlineResponseListener);
				offlineAuthentication.addAuthenticationResponseListener(this.offlineResponseListener);
				offlineAuthentication.setupCredential();
			} else {
				this.completeAuthentication(authenticationResponse);
			}
		} else {
			this.completeAuthentication(authenticationResponse);
		}

	}

	private void handleOnlineAuthenticationResponse(final AuthenticationResponse authenticationResponse,
													boolean authenticatedOnlineOrOffline) {
		// The online listener is detached on every response, including responses delivered by the
		// offline listener.
		this.onlineAuthentication.removeAuthenticationResponseListener(this.responseListener);

		// Legacy modules complete directly, with no session fetch and no offline setup.
		if (this.onlineAuthentication instanceof LegacyAuthentication) {
			this.completeAuthentication(authenticationResponse);
		} else {
			// Example: an online success fetches the session. With handling enabled and no offline
			// credential, setup runs, and its response returns here with the flag true, loads the
			// cached session into UserSessionManager and completes.
			if (!authenticatedOnlineOrOffline
					&& authenticationResponse.getStatus() == AuthenticationStatus.success) {
				this.userManager.fetchUserSession(new UserSessionCallback() {

					@Override
					public void onUserSessionFailure(final UserInfoResponseException exception) {
						// A fetch failure skips caching but still proceeds to offline setup or
						// completion.
						IxnozoSDKLogger.error(this, "error requesting user info", exception);
						setupOfflineAuthenticationIfNeeded(authenticationResponse, offlineAuthentication);
					}

					@Override
					public void onUserSessionSuccess(final UserSession userSession) {
						cachedUserManager.saveUserSessionToCache(userSession);
						setupOfflineAuthenticationIfNeeded(authenticationResponse, offlineAuthentication);
					}
				});
			} else {
				// Offline responses of any status set the shared session from the cache; failed
				// online responses just complete.
				if (authenticatedOnlineOrOffline) {
					UserSessionManager.sharedInstance().setUserSession(this.cachedUserManager.getUserSession());
				}
				this.completeAuthentication(authenticationResponse);
			}
		}
	}

	/**
	 * Holds the manager weakly, so a module keeping this listener does not keep the manager alive;
	 * responses arriving after the manager is collected are dropped.
	 */
	static class AuthenticationListener implements AuthenticationResponseListener {
		final WeakReference<AuthenticationManager> weakAuthenticationManager;
		boolean isOffline;

		AuthenticationListener(AuthenticationManager authenticationManager) {
			this(authenticationManager, false);
		}

		AuthenticationListener(AuthenticationManager authenticationManager, boolean isOffline) {
			this.weakAuthenticationManager = new WeakReference<>(authenticationManager);
			this.isOffline = isOffline;
		}

		@Override
		public void receiveAuthenticationResponse(final AuthenticationResponse authenticationResponse) {
			AuthenticationManager authenticationManager = this.weakAuthenticationManager.get();
			if (authenticationManager != null) {
				// The offline listener removes itself from the offline module before handing over,
				// so each offline registration serves one response.
				if (this.isOffline && authenticationManager.offlineAuthentication != null) {
					authenticationManager.offlineAuthentication.removeAuthenticationResponseListener(this);
				}

				authenticationManager.handleOnlineAuthenticationResponse(authenticationResponse, this.isOffline);
			}
		}

	}

}
