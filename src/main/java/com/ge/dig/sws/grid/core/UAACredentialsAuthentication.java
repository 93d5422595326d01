package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.core.authenticationInterface.AuthenticationResponse;
import com.ge.dig.sws.grid.core.authenticationInterface.AuthenticationStatus;
import com.ge.dig.sws.grid.core.authenticationInterface.CredentialAuthentication;
import com.ge.dig.sws.grid.core.authenticationInterface.CredentialsAuthenticationDelegate;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.Objects;

/**
 * <p>This class allows the submission of user credentials against the users provided UAA server.
 * The principal means for authenticating with this class it through its
 * {@link #receiveCredentials(String, String)} method.   Your application should allow the user to input
 * their credentials and once you have those credentials, sending them into the receiveCredentials method
 * will begin the authentication process.  This method will provide the user credentials to the UAA server in order
 * to derive a user <a href="http://www.jwt.io">JWT token</a> that will be used for making future requests to other services.
 * </p>
 * <p>
 * The control flow for this object should be through the {@link CredentialsAuthenticationDelegate} which is used by this class
 * to pass it's authentication result to the user.
 * </p>
 */
public class UAACredentialsAuthentication extends UAAAuthenticationBase implements CredentialAuthentication {

    /**
     * Receives the UI prompt and the completion result; the constructor guarantees it is never
     * null.
     */
    private CredentialsAuthenticationDelegate delegate;

    public UAACredentialsAuthentication(UAAConfiguration configuration, CredentialsAuthenticationDelegate delegate) {
        super(configuration);
        Objects.requireNonNull(delegate, "Delegate can not be null!");
        this.delegate = delegate;
    }

    public CredentialsAuthenticationDelegate getDelegate() { return delegate; }

    /**
     * A non-200 status reports failure with the server's response message. Only a 200 passes the
     * response body on as the success payload.
     */
    @Override
    public void receiveCredentials(String username, String password) {
        try {
            verifyHost();
            HttpURLConnection connection = createUaaTokenPOSTConnection(createRequestBody(username, password));
            if (connection.getResponseCode() != 200) {
                completeAuthentication(AuthenticationStatus.failure, connection.getResponseMessage(), null);
            }
            else {
                completeAuthentication(AuthenticationStatus.success, "success",
                        convertConnectionResponseToString(connection));
            }
        } 
        catch (Exception e){
        	// The delegate hears of the failure before a RuntimeException is rethrown to the
        	// caller. Checked exceptions are reported to the delegate but not propagated.
        	completeAuthentication(AuthenticationStatus.failure, e.getLocalizedMessage(), null);
        	if ( e instanceof RuntimeException ){
        		throw (RuntimeException) e;
        	}
        }
       
    }

    @Override
    protected void processAuthentication() {
        delegate.showAuthenticationUI(this);
    }

    @Override
    protected void authenticationComplete(AuthenticationResponse response) {
        delegate.authenticationComplete(this, response);
    }

    /**
     * Builds a password grant body from the shared template plus username and password fields.
     */
    private byte[] createRequestBody(String username, String password) throws UnsupportedEncodingException {
        Map<String, String> uaaTokenPostBody = createUaaTokenPostBodyTemplate("password");
        uaaTokenPostBody.put("username", username);
        uaaTokenPostBody.put("password", password);

        byte[] postBody = serializeBodyMapIntoBytes(uaaTokenPostBody);
        // After serialization the map no longer references the credentials; only the returned
        // bytes carry them.
        uaaTokenPostBody.clear();
        return postBody;
    }




}
