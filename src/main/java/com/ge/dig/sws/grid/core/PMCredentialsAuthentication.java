/*
 * Runs credential sign-in in two stages for a caller-supplied delegate. Unlike the browser
 * variant, the inner UAA credential flow is built once in the constructor, or injected, and kept
 * for the object's lifetime. executeAuthentication only starts that flow, and receiveCredentials
 * forwards the username and password to it. The inner flow reports to an adapter delegate that
 * shows the caller's UI with this object substituted and hands the UAA response to the inherited
 * doMobileServiceAuthentication, while authenticationComplete relays a response to the caller's
 * delegate.
 */
package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.core.authenticationInterface.AuthenticationResponse;
import com.ge.dig.sws.grid.core.authenticationInterface.CredentialAuthentication;
import com.ge.dig.sws.grid.core.authenticationInterface.CredentialsAuthenticationDelegate;
import com.ge.dig.sws.grid.core.authenticationInterface.PMAuthenticationConfiguration;

import java.util.Objects;

public class PMCredentialsAuthentication extends PMBaseAuthentication implements CredentialAuthentication {
	private final CredentialsAuthenticationDelegate delegate;
	private CredentialAuthentication credentialAuthentication;

	public PMCredentialsAuthentication(PMAuthenticationConfiguration configuration, CredentialsAuthenticationDelegate delegate) {
		this(configuration, delegate, null);
	}


	public PMCredentialsAuthentication(PMAuthenticationConfiguration configuration, CredentialsAuthenticationDelegate delegate, CredentialAuthentication authentication){
		this(null, configuration, delegate, authentication);
	}

	PMCredentialsAuthentication(AuthenticationFactory authenticationFactory,
								PMAuthenticationConfiguration authenticationConfiguration,
								CredentialsAuthenticationDelegate delegate,
								CredentialAuthentication uaaCredentialAuthentication){
		super(authenticationConfiguration);
		java.util.Objects.requireNonNull(delegate, "The delegate can not be null!");
		// The factory must be settled before the branch below, which uses it to build the inner
		// flow when none is injected.
		if (authenticationFactory != null){
			this.authenticationFactory = authenticationFactory;
		}
		if (uaaCredentialAuthentication == null) {
			// The adapter is created before delegate is assigned; this works because the adapter
			// reads delegate only when its methods run, not when it is built.
			credentialAuthentication = this.authenticationFactory.createUAACredentialsAuthentication(this.getUAAConfiguration(), createUAADelegate());
		} else {
			credentialAuthentication = uaaCredentialAuthentication;
		}
		this.delegate = delegate;
	}


	public CredentialsAuthenticationDelegate getDelegate() {
		return this.delegate;
	}

	@Override
	final protected void executeAuthentication() {
		credentialAuthentication.authenticate();
	}

	@Override
	final protected void authenticationComplete(AuthenticationResponse response){
		this.delegate.authenticationComplete(this, response);
	}

	@Override
	public void receiveCredentials(String username, String password) {
		if (credentialAuthentication !=null) {
			credentialAuthentication.receiveCredentials(username, password);
		}
	}

	private CredentialsAuthenticationDelegate createUAADelegate(){
		return new CredentialsAuthenticationDelegate() {
			@Override
			public void showAuthenticationUI(CredentialAuthentication CredentialAuthentication) {
				showDelegatesAuthenticationUI();
			}

			@Override
			public void authenticationComplete(CredentialAuthentication CredentialAuthentication, AuthenticationResponse authenticationResponse) {
				uaaAuthenticationComplete(authenticationResponse);
			}
		};
	}

	private void showDelegatesAuthenticationUI() {
		this.delegate.showAuthenticationUI(this);
	}

	private void uaaAuthenticationComplete(AuthenticationResponse response) {
		super.doMobileServiceAuthentication(response);
	}
}
