/*
 * Base class for offline authenticators. Subclasses implement the three operations and
 * authenticationComplete. The protected helpers call the token manager and turn its boolean result
 * into an OfflineAuthenticationResponse, which they pass to authenticationComplete. The class
 * keeps its own listener list, which notifyListeners walks as a snapshot. initialize must be
 * called before any helper, because the token manager field is null until then.
 */
package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.core.authenticationInterface.AuthenticationResponse;
import com.ge.dig.sws.grid.core.authenticationInterface.AuthenticationResponseListener;
import com.ge.dig.sws.grid.core.authenticationInterface.AuthenticationStatus;
import com.ge.dig.sws.grid.core.authenticationInterface.OfflineAuthenticationResponse;
import com.ge.dig.sws.grid.core.authenticationInterface.OfflineMode;

import java.util.ArrayList;
import java.util.List;

abstract class OfflineAuthenticator implements AuthenticationResponseProvider {
	abstract void authenticate();
	abstract void setupCredential();
	abstract void changeCredential();

	void initialize(OfflineTokenManager offlineTokenManager) {
		this.offlineTokenManager = offlineTokenManager ;
	}

	@Override
	public void addAuthenticationResponseListener(AuthenticationResponseListener listener) {
		if (listener == null) {
			return;
		}
		authenticationResponseListeners.add(listener);
	}

	@Override
	public void removeAuthenticationResponseListener(AuthenticationResponseListener listener) {
		if (listener == null) {
			return;
		}
		authenticationResponseListeners.remove(listener);
	}

	protected void notifyListeners(AuthenticationResponse response) {
		// Working on a copy lets a listener remove itself during delivery, as
		// OfflineAuthentication's listener does.
		List<AuthenticationResponseListener> list = new ArrayList<AuthenticationResponseListener>(authenticationResponseListeners);

		for (AuthenticationResponseListener listener : list) {
			listener.receiveAuthenticationResponse(response);
		}
	}

	protected boolean createOfflineCredentialForLastUser(String value) {
		boolean ok = offlineTokenManager.createOfflineToken(value);
		// A newly created credential is reported with mode Update, not Setup.
		completeWithResult(ok, "Credential created", "Credential create failed", OfflineMode.Update);
		return ok;
	}

	protected boolean changeOfflineCredentialForLastUser(String oldValue, String newValue) {
		boolean ok = offlineTokenManager.changeOfflineToken(oldValue, newValue);
		completeWithResult(ok, "Credential updated", "Credential update failed",  OfflineMode.Update);
		return ok;
	}

	protected boolean receiveOfflineCredential(String value) {
		boolean ok = offlineTokenManager.validateOfflineToken(value);
		// For example, a value the token manager rejects yields failure with "Invalid offline user
		// credentials".
		completeWithResult(ok, "User Authenticated offline", "Invalid offline user credentials", OfflineMode.Authenticate);
		return ok;
	}

	protected void failAuthentication(AuthenticationStatus status, String message) {
		// OfflineAuthentication reads only the status and message of a response. It uses its own
		// mode, not the None set here.
		authenticationComplete(new OfflineAuthenticationResponse(status, message, OfflineMode.None));
	}

	protected void completeWithResult(boolean result, String successMessage, String failureMessage, OfflineMode mode) {
		// Status and message are chosen together: true gives success with successMessage, and
		// false gives failure with failureMessage.
		AuthenticationStatus status = result ? AuthenticationStatus.success : AuthenticationStatus.failure;
		String message = result ? successMessage : failureMessage;
		authenticationComplete(new OfflineAuthenticationResponse(status, message, mode));
	}

	protected String getUsername() {
		return offlineTokenManager.getUserName();
	}


	boolean resetOfflineCredentials() {
		return offlineTokenManager.resetOfflineCredentials();
	}

	/**
	 * The helpers never call notifyListeners themselves. Whether listeners hear a result depends
	 * on the subclass's implementation of this method.
	 */
	abstract void authenticationComplete(OfflineAuthenticationResponse response);
	private List<AuthenticationResponseListener> authenticationResponseListeners = new ArrayList<AuthenticationResponseListener>();
	private OfflineTokenManager offlineTokenManager ;
}
