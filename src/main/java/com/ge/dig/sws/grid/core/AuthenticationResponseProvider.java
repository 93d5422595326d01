package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.core.authenticationInterface.AuthenticationResponseListener;

/**
 * Source of authentication responses that listeners can subscribe to.
 */
public interface AuthenticationResponseProvider {

	/**
	 * Adds a listener to listen for authentication responses.
	 * @param authenticationListener
	 *            A listener
	 */
	void addAuthenticationResponseListener(AuthenticationResponseListener authenticationListener);

	/**
	 * Removes a listener from listening for authentication responses.
	 * @param authenticationListener
	 *            A listener
	 */
	void removeAuthenticationResponseListener(AuthenticationResponseListener authenticationListener);
}
