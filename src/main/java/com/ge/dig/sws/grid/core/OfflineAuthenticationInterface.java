package com.ge.dig.sws.grid.core;

/**
 * Contract for the offline flows. Results arrive through the listeners of
 * AuthenticationResponseProvider.
 */
interface OfflineAuthenticationInterface extends AuthenticationResponseProvider {
	// return true if the user has been authenticated offline.
	public Boolean isAuthenticatedOffline();
	void logout();
	public boolean isOfflineUserSetup() ;

	OfflineAuthenticator getOfflineAuthenticator() ;

	void authenticate() ;
	void setupCredential();
	void changeCredential();
	void cancelAuthentication() ;

}
