package com.ge.dig.sws.grid.core.authenticationInterface;

import com.google.common.base.Objects;

import org.json.JSONObject;

/**
 * This is a model class for authentication result
 */
public class AuthenticationResponse {

	private final String statusMessage;
	private final AuthenticationStatus status;
	private final AuthenticationTokenModel payloadModel;



	/**
	 * The payload is an empty JSON object, not null, so getPayload returns an empty copy rather
	 * than null.
	 */
	public  AuthenticationResponse(AuthenticationStatus status, String statusMessage) {
		// Supply an empty JSON object as payload
		this(status, statusMessage, new JSONObject());
	}

	/**
	 * A null string leaves no payload; a non-JSON string is logged and also leaves none, so
	 * getPayload returns null.
	 */
	public  AuthenticationResponse(AuthenticationStatus status, String statusMessage, String payload) {
		this.statusMessage = statusMessage;
		this.status = status;
		this.payloadModel = new AuthenticationTokenModel(payload);
	}


	public  AuthenticationResponse(AuthenticationStatus status, String statusMessage, JSONObject payload) {
		this.statusMessage = statusMessage;
		this.status = status;
		this.payloadModel = new AuthenticationTokenModel(payload);
	}


	/**
	 * Return the payload of a successful authentication attempt. Note this method will
	 * return a <strong>copy</strong> of the JSONObject, so if you want to make a change to the object
	 * we recommend you keep this object and re-use it
	 * @return a copy of the payload, or null if no payload exists
	 */
	public JSONObject getPayload() {
		return payloadModel.getPayload();
	}

	public AuthenticationStatus getStatus() {
		return status;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public AuthenticationTokenModel getTokenModel(){
		return payloadModel;
	}

	@Override
	public String  toString(){
		StringBuilder builder = new StringBuilder();
		// Only status and message are written; the payload, which may hold tokens, never appears
		// here.
		builder.append("Status: ").append(status).append(" message: ").append(statusMessage) ;
		return builder.toString();
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof AuthenticationResponse)) {
			return false;
		}

		final AuthenticationResponse o = (AuthenticationResponse)other;
		// All three parts must match; the payload is compared through
		// AuthenticationTokenModel.equals.
		return Objects.equal(this.getStatusMessage(), o.getStatusMessage()) &&
				Objects.equal(this.getStatus(), o.getStatus()) &&
				Objects.equal(this.getTokenModel(), o.getTokenModel());
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(getStatusMessage(), getStatus(), getTokenModel());
	}

}
