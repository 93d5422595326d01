package com.ge.dig.sws.grid.core.authenticationInterface;

/**
 * Receives the finished AuthenticationResponse; its status tells success, failure, configuration
 * error or cancellation apart.
 */
public interface AuthenticationResponseListener {

	//this method will be invoked after receiving authentication response
	void receiveAuthenticationResponse (AuthenticationResponse response);
}
