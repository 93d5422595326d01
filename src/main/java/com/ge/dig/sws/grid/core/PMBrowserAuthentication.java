/*
 * Runs browser sign-in in two stages for a caller-supplied delegate. executeAuthentication starts
 * a UAA browser flow, building it through the factory unless one was injected. That flow reports
 * to an internal adapter delegate, which passes UI and URI requests on to the caller's delegate
 * with this object in place of the inner flow. When the UAA stage completes, the inner flow is
 * dropped and its response goes to the inherited doMobileServiceAuthentication. The overridden
 * authenticationComplete relays a response to the caller's delegate, and host redirect URLs reach
 * the inner flow only while one exists.
 */
package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.core.authenticationInterface.AuthenticationResponse;
import com.ge.dig.sws.grid.core.authenticationInterface.BrowserAuthentication;
import com.ge.dig.sws.grid.core.authenticationInterface.BrowserAuthenticationDelegate;
import com.ge.dig.sws.grid.core.authenticationInterface.PMAuthenticationConfiguration;

import java.net.URI;
import java.net.URL;
import java.util.Objects;

/**
 * PMBrowserAuthentication connects to the Ixnozo Mobile service using the user's preferred web browser.
 */
public class PMBrowserAuthentication extends PMBaseAuthentication implements BrowserAuthentication {
	private final BrowserAuthenticationDelegate delegate;
	/**
	 * Null until executeAuthentication creates it, unless a constructor injected one; it is reset
	 * to null when the UAA stage finishes, so each later run builds a fresh flow.
	 */
	private BrowserAuthentication uaaBrowserAuthentication;

	public PMBrowserAuthentication(PMAuthenticationConfiguration pmAuthenticationConfiguation, BrowserAuthenticationDelegate delegate) {
		this(pmAuthenticationConfiguation, delegate, null);
	}

	PMBrowserAuthentication(PMAuthenticationConfiguration pmAuthenticationConfiguration,
							BrowserAuthenticationDelegate delegate,
							UAABrowserAuthentication uaaBrowserAuthentication) {
		this(null, pmAuthenticationConfiguration, delegate, uaaBrowserAuthentication);
	}

	PMBrowserAuthentication(AuthenticationFactory authenticationFactory,
							PMAuthenticationConfiguration pmAuthenticationConfiguration,
							BrowserAuthenticationDelegate delegate,
							UAABrowserAuthentication uaaBrowserAuthentication){
		super(pmAuthenticationConfiguration);
		java.util.Objects.requireNonNull(delegate, "The delegate can not be null!");
		// A null factory leaves the inherited authenticationFactory field as it already is, which
		// is what the public constructors rely on.
		if (authenticationFactory != null){
			this.authenticationFactory = authenticationFactory;
		}
		this.delegate = delegate;
		this.uaaBrowserAuthentication = uaaBrowserAuthentication;
	}

	public BrowserAuthenticationDelegate getDelegate() {
		return this.delegate;
	}


	@Override
	public boolean receiveRedirect(URL url) {
		// Returns false without a live UAA flow, for example before executeAuthentication or after
		// the UAA stage has completed.
		return uaaBrowserAuthentication!=null && uaaBrowserAuthentication.receiveRedirect(url);
	}

	@Override
	final public void executeAuthentication() {
		if (uaaBrowserAuthentication == null) {
			uaaBrowserAuthentication = authenticationFactory.createUAABrowserAuthentication(getUAAConfiguration(), createUAADelegate());
		}
		uaaBrowserAuthentication.authenticate();
	}

	@Override
	final protected void authenticationComplete(AuthenticationResponse response) {
		delegate.authenticationComplete(this, response);
	}

	private BrowserAuthenticationDelegate createUAADelegate() {
		return new BrowserAuthenticationDelegate() {
			@Override
			public void showAuthenticationUI(BrowserAuthentication browserAuthentication) {
				showDelegatesAuthenticationUI();
			}

			@Override
			public void loadURI(BrowserAuthentication browserAuthentication, URI uri) {
				uaaLoadURI(uri);
			}

			@Override
			public void authenticationComplete(BrowserAuthentication browserAuthentication, AuthenticationResponse response) {
				uaaAuthenticationComplete(response);
			}
		};
	}

	private void uaaLoadURI(URI uri) {
		delegate.loadURI(this, uri);
	}

	private void uaaAuthenticationComplete(AuthenticationResponse response) {
		// Cleared first so that a later executeAuthentication starts a new UAA flow and redirects
		// are refused until then.
		uaaBrowserAuthentication = null;
		super.doMobileServiceAuthentication(response);
	}

	private void showDelegatesAuthenticationUI() {
		delegate.showAuthenticationUI(this);
	}
}
