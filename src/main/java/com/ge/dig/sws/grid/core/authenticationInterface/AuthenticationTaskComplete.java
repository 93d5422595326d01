package com.ge.dig.sws.grid.core.authenticationInterface;

/**
 * AuthenticationTaskComplete is called upon completion of the authentication task
 *
 */
public interface AuthenticationTaskComplete {

	/**
	 * this call back method should be implemented by the <code>AuthenticationTaskComplete</code> implementation
	 * and receives the response of the authentication task
	 */
	void authenticationComplete(AuthenticationResponse response);

}
