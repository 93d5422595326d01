/*
 * Base for online authentication flows; it tracks whether an attempt is running and passes its
 * result on to listeners. authenticate sets the in-progress flag and calls the subclass's
 * executeAuthentication. doMobileServiceAuthentication takes a first-stage result: on success it
 * exchanges the token for a mobile-service session through AuthenticationFactory, and otherwise it
 * finishes at once. completeAuthentication is the single exit: it runs the subclass hook, notifies
 * listeners and clears the flag.
 */
package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.core.authenticationInterface.AuthenticationResponse;
import com.ge.dig.sws.grid.core.authenticationInterface.AuthenticationResponseListener;
import com.ge.dig.sws.grid.core.authenticationInterface.AuthenticationStatus;
import com.ge.dig.sws.grid.core.authenticationInterface.AuthenticationTaskComplete;
import com.ge.dig.sws.grid.core.authenticationInterface.AuthenticationTokenModel;
import com.ge.dig.sws.grid.core.authenticationInterface.PMAuthenticationConfiguration;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@SuppressWarnings("Guava")
abstract class PMBaseAuthentication implements PMOnlineAuthentication {
    /**
     * A List, so adding the same listener twice notifies it twice.
     */
    private List<AuthenticationResponseListener> listeners = new ArrayList<AuthenticationResponseListener>();
    private boolean authenticationInProgress = false;

    AuthenticationFactory authenticationFactory = new AuthenticationFactory();

	private final PMAuthenticationConfiguration configuration;

	protected PMBaseAuthentication(PMAuthenticationConfiguration configuration) {
		Objects.requireNonNull(configuration, "The PMAuthenticationConfiguration can not be null!");
		this.configuration = configuration;
	}
	@Override
    public boolean isAuthenticationInProgress() {
        return authenticationInProgress;
    }
	protected PMAuthenticationConfiguration getConfiguration() {
		return configuration;
	}
    /**
     * Final, so every subclass goes through the flag; the flag is set first so that a completion
     * arriving synchronously inside executeAuthentication is not ignored.
     */
    @Override
    public final void authenticate() {
        this.authenticationInProgress = true;
        executeAuthentication();
    }
    /**
     * Completes with a canceled status; it has no effect when no attempt is in progress.
     */
    @Override
    public void cancelAuthentication() {
		completeAuthentication(new AuthenticationResponse(AuthenticationStatus.canceled, "Cancelled"));
    }

    @Override
    public void addAuthenticationResponseListener(AuthenticationResponseListener listener) {
        this.listeners.add(listener);
    }

    @Override
    public void removeAuthenticationResponseListener(AuthenticationResponseListener listener) {
        this.listeners.remove(listener);
    }
    protected abstract void executeAuthentication();
    /**
     * Any exception from the mobile-service step completes the attempt with failure and the
     * exception's message; checked exceptions end there, while runtime exceptions are rethrown
     * after listeners are notified.
     */
    protected final void doMobileServiceAuthentication(AuthenticationResponse authenticationResponse) {
		try {
			authenticateClientMobileService(authenticationResponse);
		} catch (Exception e) {
			completeAuthentication(new AuthenticationResponse(AuthenticationStatus.failure, e.getLocalizedMessage()));
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			}
		}
    }

	/**
	 * Ignoring calls when no attempt is running lets only the first completion of an attempt reach
	 * listeners, so a success arriving after a cancel is dropped. The finally block notifies
	 * listeners and clears the flag even when the subclass hook throws.
	 */
	protected final void completeAuthentication(AuthenticationResponse authenticationResponse) {
		if (!authenticationInProgress) {
			return;
		}
		
		try {
			authenticationComplete(authenticationResponse);
		} finally {
			notifyListeners(authenticationResponse);
			this.authenticationInProgress = false;
		}
	}
	protected UAAConfiguration getUAAConfiguration() { return configuration.getUAAConfiguration(); }
	
	protected abstract void authenticationComplete(AuthenticationResponse authenticationResponse);

	// Mobile service authentication
	private void authenticateClientMobileService(AuthenticationResponse authenticationResponse) throws IOException, URISyntaxException {
		// Only a success carries a token to exchange; any other status ends the attempt with the
		// first-stage response.
		if (authenticationResponse.getStatus() == AuthenticationStatus.success) {
			createIxnozoMobileSession(authenticationResponse);
		} else {
			completeAuthentication(authenticationResponse);
		}
	}


	// Utility methods
    private void notifyListeners(AuthenticationResponse response) {
        // Iterates a copy, so a listener may add or remove listeners while being notified;
        // listeners are called in registration order.
        ArrayList<AuthenticationResponseListener> setToTraverse = new ArrayList<AuthenticationResponseListener>(this.listeners);
        for (AuthenticationResponseListener l : setToTraverse) {
            l.receiveAuthenticationResponse(response);
        }
    }
    /**
     * The token and token type from the first-stage response go to a token authentication for the
     * configured mobile host; its callback routes the second-stage result back into
     * completeAuthentication.
     */
    private void createIxnozoMobileSession(AuthenticationResponse authenticationResponse) throws IOException, URISyntaxException {
		AuthenticationTokenModel model = authenticationResponse.getTokenModel();
		String token = model.getToken();
		String tokenType = model.getTokenType();
		URI ixnozoMobileHost = this.configuration.getIxnozoMobileHost();

		authenticationFactory.createTokenAuthentication(ixnozoMobileHost, tokenType, token).authenticate(new AuthenticationTaskComplete() {
			@Override
			public void authenticationComplete(AuthenticationResponse authenticationResponse) {
				PMBaseAuthentication.this.completeAuthentication(authenticationResponse);
			}
		});
	}
}
