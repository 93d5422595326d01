/*
 * Startable, cancellable online authentication whose responses reach registered listeners.
 */
package com.ge.dig.sws.grid.core;

interface PMOnlineAuthentication extends AuthenticationResponseProvider {

	void authenticate();

	@SuppressWarnings("unused")
	void cancelAuthentication();

	@SuppressWarnings("unused")
	boolean isAuthenticationInProgress();

}
