/*
 * Coordinates offline login, first-time credential setup and credential change around an
 * OfflineAuthenticator and an OfflineTokenManager. Each operation sets the mode and the
 * in-progress flag, attaches a private listener to the authenticator and starts the
 * authenticator's step. The response comes back through that listener, which detaches itself and
 * calls completeAuthentication. That method clears the flag and updates the offline-authenticated
 * state in Authenticate mode. It posts an AuthenticatedNotification when that state is true, then
 * forwards an OfflineAuthenticationResponse carrying the mode to this object's own listeners.
 */
package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.core.authenticationInterface.AuthenticationResponse;
import com.ge.dig.sws.grid.core.authenticationInterface.AuthenticationResponseListener;
import com.ge.dig.sws.grid.core.authenticationInterface.AuthenticationStatus;
import com.ge.dig.sws.grid.core.authenticationInterface.OfflineAuthenticationResponse;
import com.ge.dig.sws.grid.core.authenticationInterface.OfflineBrowserAuthenticationDelegate;
import com.ge.dig.sws.grid.core.authenticationInterface.OfflineCredentialsAuthenticationDelegate;
import com.ge.dig.sws.grid.core.authenticationInterface.OfflineMode;
import com.ge.dig.sws.grid.core.notifications.AuthenticatedNotification;
import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;
import com.ge.dig.sws.grid.platform.PlatformContext;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class OfflineAuthentication implements OfflineAuthenticationInterface {

	private final OfflineTokenManager offlinePasswordManager;
	private final OfflineAuthenticator offlineAuthenticator;


	/**
	 * Every other constructor ends here. initialize hands the token manager to the authenticator,
	 * whose credential helpers need it.
	 */
	OfflineAuthentication(OfflineTokenManager offlinePasswordManager, OfflineAuthenticator offlineAuthenticator) {
		this.offlinePasswordManager = offlinePasswordManager;
		this.offlineAuthenticator = offlineAuthenticator;
		responseListener = new AuthenticationListener(this);
		offlineAuthenticator.initialize(offlinePasswordManager);
	}

	public OfflineAuthentication(PlatformContext platformContext, OfflineBrowserAuthenticationDelegate delegate) {
		this(platformContext, new OfflineBrowserAuthenticator(delegate) );
	}

	public OfflineAuthentication(PlatformContext platformContext, OfflineCredentialsAuthenticationDelegate delegate) {
		this(platformContext, new OfflineCredentialsAuthenticator(delegate));
	}

	public OfflineAuthentication(PlatformContext platformContext, OfflineAuthenticator offlineAuthenticator) {
		this(new OfflineTokenManager(platformContext), offlineAuthenticator);
	}

	public OfflineAuthenticator getOfflineAuthenticator() {
		return offlineAuthenticator;
	}

	/**
	 * Boxed from a primitive field, so it is never null.
	 */
	public Boolean isAuthenticatedOffline() {
		return isAuthenticatedOffline;
	}

	public boolean isOfflineUserSetup() {
		return offlinePasswordManager.isUserSetupForOffline();
	}


	@Override
	public void authenticate() {
		// Only authenticate checks this flag. setupCredential and changeCredential start even
		// while another operation is running.
		if (authenticationInProgress) { // if already in the middle of action, exit and let the existing one complete.
			return;
		}
		authenticationInProgress = true;

		mode = OfflineMode.Authenticate;
		if (!isOfflineUserSetup()) {
			// Fails at once in Authenticate mode, so isAuthenticatedOffline becomes false and
			// listeners receive a failure.
			completeAuthentication(AuthenticationStatus.failure, "offline has not be setup");
			return;
		}

		// Removing first keeps the listener registered only once, because the authenticator's list
		// accepts duplicates.
		offlineAuthenticator.removeAuthenticationResponseListener(responseListener);
		offlineAuthenticator.addAuthenticationResponseListener(responseListener);

		IxnozoSDKLogger.trace(this, "Authenticating offline");

		offlineAuthenticator.authenticate();

	}

	@Override
	public void setupCredential(){
		// Setup is allowed only before a token exists, and change only after one exists.
		if (isOfflineUserSetup()){
			throw new IllegalStateException(
					"Setup can only be done when the user has not yet created an offline access token.  Please use change token methods.");
		}
		authenticationInProgress = true;
		mode = OfflineMode.Setup;

		offlineAuthenticator.removeAuthenticationResponseListener(responseListener);
		offlineAuthenticator.addAuthenticationResponseListener(responseListener);
		offlineAuthenticator.setupCredential();
	}

	@Override
	public void changeCredential(){
		if (!isOfflineUserSetup()){
			throw new IllegalStateException("User has not yet been setup, please call the setup method(s) before calling the change methods.");
		}
		authenticationInProgress = true;
		mode = OfflineMode.Update;

		offlineAuthenticator.removeAuthenticationResponseListener(responseListener);
		offlineAuthenticator.addAuthenticationResponseListener(responseListener);
		offlineAuthenticator.changeCredential();
	}


	@Override
	public void cancelAuthentication() {
		// Does not touch the authenticator. In Authenticate mode this also leaves the user not
		// authenticated offline.
		completeAuthentication(AuthenticationStatus.canceled, "Cancelled");
	}

	private void completeAuthentication(AuthenticationStatus status, String statusMessage) {
		authenticationInProgress = false;
		if (mode == OfflineMode.Authenticate) {
			// Only Authenticate mode changes the flag. For example, after a successful
			// authenticate, a failed changeCredential keeps the flag true, and
			// AUTHENTICATED_OFFLINE is posted again.
			isAuthenticatedOffline = (status == AuthenticationStatus.success) ? true : false;
		}
		if (isAuthenticatedOffline) {
			PlatformImpl.getInstance().getNotificationSender()
					.postNotification(new AuthenticatedNotification(AuthStatus.AUTHENTICATED_OFFLINE));
		}

		// Listeners are told only after the notification has been posted.
		notifyListeners(new OfflineAuthenticationResponse(status, statusMessage, mode));
	}

	@Override
	public void addAuthenticationResponseListener(AuthenticationResponseListener listener) {
		// Null is ignored. Duplicates are kept, and each one is notified separately.
		if (listener == null) {
			return;
		}
		responseListeners.add(listener);
	}

	@Override
	public void removeAuthenticationResponseListener(AuthenticationResponseListener listener) {
		if (listener == null) {
			return;
		}
		responseListeners.remove(listener);
	}

	@Override
	public void logout() {
		// Clears only the flag. The stored credential stays, and no notification is sent.
		isAuthenticatedOffline = false;
	}

	private void notifyListeners(OfflineAuthenticationResponse response) {
		//  This will prevent concurrent modifications of the list during iteration.
		List<AuthenticationResponseListener> list = new ArrayList<AuthenticationResponseListener>(responseListeners);

		for (AuthenticationResponseListener listener : list) {
			listener.receiveAuthenticationResponse(response);
		}
	}

	public boolean isAuthenticationInProgress() {
		return authenticationInProgress;
	}
	OfflineTokenManager getOfflinePasswordManager() {
		return offlinePasswordManager;
	}


	private AuthenticationListener responseListener ;
	/**
	 * Holds the parent only weakly. Once the parent is collected, responses are silently dropped.
	 */
	static class AuthenticationListener implements AuthenticationResponseListener {

		AuthenticationListener(OfflineAuthentication parent) {
			this.weakOfflineAuthentication = new WeakReference<OfflineAuthentication>(parent) ;
		}

		@Override
		public void receiveAuthenticationResponse(AuthenticationResponse response) {
			OfflineAuthentication parent = weakOfflineAuthentication.get() ;
			if (parent != null){
				// Detaches before completing, so each started operation completes once. Responses
				// arriving after that are not routed here until the next operation attaches the
				// listener again.
				parent.offlineAuthenticator.removeAuthenticationResponseListener(parent.responseListener ) ;
				parent.completeAuthentication(response.getStatus(), response.getStatusMessage());
			}
		}
		final WeakReference<OfflineAuthentication> weakOfflineAuthentication ;
	}

	private List<AuthenticationResponseListener> responseListeners = new ArrayList<AuthenticationResponseListener>();
	private boolean authenticationInProgress;
	/**
	 * None until the first operation runs. A completion in None mode leaves isAuthenticatedOffline
	 * unchanged.
	 */
	private OfflineMode mode = OfflineMode.None;
	private boolean isAuthenticatedOffline = false;

}
