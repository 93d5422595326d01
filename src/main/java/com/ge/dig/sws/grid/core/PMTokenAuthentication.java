/*
 * Authenticates with an existing token by asking the server to create a session. authenticate
 * sends "tokenType token" as the Authorization header to the host's /pg/session/create_by_token
 * path, follows 302 responses by hand, and maps the final status to an AuthenticationResponse.
 * That response goes first to the optional task callback and then to every registered listener.
 * The call runs synchronously, and inProgress is true only while it runs.
 */
package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.core.authenticationInterface.AuthenticationResponse;
import com.ge.dig.sws.grid.core.authenticationInterface.AuthenticationResponseListener;
import com.ge.dig.sws.grid.core.authenticationInterface.AuthenticationStatus;
import com.ge.dig.sws.grid.core.authenticationInterface.AuthenticationTaskComplete;
import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class PMTokenAuthentication implements PMOnlineAuthentication {

	private final URI ixnozoMobileHost;
	private final String tokenType;
	private final String token;

	private final List<AuthenticationResponseListener> responseListeners = new ArrayList<>();

	private boolean inProgress = false;

	ConnectionFactory connectionFactory = new ConnectionFactory();

	private final static String authorizationHeaderKey = "Authorization";

	public PMTokenAuthentication(URI ixnozoMobileHost, String tokenType, String token) {
		this.ixnozoMobileHost = ixnozoMobileHost;
		this.tokenType = tokenType;
		this.token = token;
	}

	@Override
	public boolean isAuthenticationInProgress() {
		return inProgress;
	}

	@Override
	public void authenticate() {
		authenticate(null);
	}

	void authenticate(AuthenticationTaskComplete taskComplete) {
		inProgress = true;
		final String authTokenHeaderValue = tokenType + " " + token;
		try {
			int statusCode = sendCreateSessionRequest(ixnozoMobileHost.toString(), authTokenHeaderValue);
			AuthenticationStatus authenticationStatus = AuthenticationStatus.failure;
			// Status mapping: 200 gives success with "Success"; -1 (redirect limit) gives failure
			// with "Too many redirects"; 404 gives "Not Found!"; any other code, including the 500
			// returned for a redirect without a Location, gives "Server error".
			String message = (statusCode == 404) ? "Not Found!" : "Server error";
			if (statusCode == 200) {
				message = "Success";
				authenticationStatus = AuthenticationStatus.success;
			} else if (statusCode == -1){
				message = "Too many redirects";
			}
			notifyCallback(taskComplete, new AuthenticationResponse(authenticationStatus, message));
		} catch (Exception e) {
			IxnozoSDKLogger.error(this, "Failed to authenticate with token", e);
			notifyCallback(taskComplete, new AuthenticationResponse(AuthenticationStatus.failure, e.getLocalizedMessage()));
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			}
		} finally {
			inProgress = false;
		}
	}

	@Override
	public void cancelAuthentication() {
		// Only clears the flag and notifies the listeners with a canceled response; no connection
		// is touched, and no task callback is passed.
		inProgress = false;
		AuthenticationTaskComplete taskComplete = null;
		notifyCallback(taskComplete, new AuthenticationResponse(AuthenticationStatus.canceled, "Cancelled"));
	}

	@Override
	public void addAuthenticationResponseListener(com.ge.dig.sws.grid.core.authenticationInterface.AuthenticationResponseListener listener) {
		Objects.requireNonNull(listener, "The response listener can not be null!");
		responseListeners.add(listener);
	}

	@Override
	public void removeAuthenticationResponseListener(AuthenticationResponseListener listener) {
		responseListeners.remove(listener);
	}

	private void notifyCallback(AuthenticationTaskComplete taskComplete, AuthenticationResponse response) {
		if (taskComplete != null) {
			taskComplete.authenticationComplete(response);
		}
		// Iterates a copy so that a listener may add or remove listeners while being notified
		// without a ConcurrentModificationException.
		List<AuthenticationResponseListener> responseListenersCopy = new ArrayList<>(responseListeners);
		for (AuthenticationResponseListener listener : responseListenersCopy) {
			listener.receiveAuthenticationResponse(response);
		}
	}

	private int sendCreateSessionRequest(String ixnozoMobileHost, String authTokenHeaderValue) throws IOException, URISyntaxException {
		HttpURLConnection httpUrlConnection = connectionFactory.createHttpUrlConnection(ixnozoMobileHost + "/pg/session/create_by_token");
		httpUrlConnection.setRequestProperty(authorizationHeaderKey, authTokenHeaderValue);
		httpUrlConnection.setInstanceFollowRedirects(true);
		int statusCode = httpUrlConnection.getResponseCode();
		// A redirect is an expected answer, so only other non-OK codes are logged as errors
		if (statusCode != HttpURLConnection.HTTP_OK && statusCode != HttpURLConnection.HTTP_MOVED_TEMP) {
			IxnozoSDKLogger.error(this, "Error received while doing token authentication to the Ixnozo Mobile Service, code: " + statusCode);
		}

		int redirectCount = 0;
		int maxRedirects = 20;

		// Detect simple '302 Location:` responses and keep following redirects until we find what we are looking for
		while (statusCode == HttpURLConnection.HTTP_MOVED_TEMP && redirectCount++ <= maxRedirects ) {
			final String newRedirectLocation = httpUrlConnection.getHeaderField("location");
			// A Location beginning with IxnozoMobileConfiguration.authenticationScheme, compared
			// after lower-casing the location, counts as success and is not fetched.
			if (newRedirectLocation != null && newRedirectLocation.toLowerCase().startsWith(IxnozoMobileConfiguration.authenticationScheme)) {
				httpUrlConnection.disconnect();
				return HttpURLConnection.HTTP_OK;
			}

			if (newRedirectLocation == null){
				httpUrlConnection.disconnect();
				return HttpURLConnection.HTTP_INTERNAL_ERROR;
			}

			httpUrlConnection.disconnect();
			// The new request is built from the Location value alone; the Authorization header is
			// set only on the first connection.
			httpUrlConnection = connectionFactory.createHttpUrlConnection(newRedirectLocation);
			statusCode = httpUrlConnection.getResponseCode();
		}

		if (statusCode == HttpURLConnection.HTTP_MOVED_TEMP && redirectCount > maxRedirects){
			statusCode = -1;
		}
		httpUrlConnection.disconnect();
		return statusCode;
	}

}
