package com.ge.dig.sws.grid.network;

import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * This is the fundamental data structure used for handling requests for data, or a service. It contains
 * a {@link #request()}, which is the description of what operation is to be done, and a
 * {@link #responseHandler()}, which is notified as the {@link #response()} is filled in.
 */
public class ServiceSession {

	private URLRequest request;
	private URLResponse response;
	private PMAPIResponseHandler responseHandler;
	private boolean responseReturnCalled;
	private boolean isComplete;

	/**
	 * A basic constructor. Creates a new, empty ServiceSession
	 */
	public ServiceSession() {
		// This session has no request and no handler, so toString prints "<null request>" and
		// handler callbacks are skipped.
		this(null,new URLResponse(),null);
	}

	/**
	 * Builds a ServiceSession from all of the components in the ServiceSession. This constructor 
	 * also declares a new, empty URLResponse, and therefore that
	 * the response status and headers can be overwritten if necessary.
	 * 
	 * @param request the URLRequest for this ServiceSession to use to obtain a URLResponse
	 * @param responseHandler the PMAPIResponseHandler that will help to get a URLResponse
	 */
	public ServiceSession(URLRequest request, PMAPIResponseHandler responseHandler) {
		this(request,new URLResponse(),responseHandler);
	}

	
	/**
	 * Build a ServiceSession from all of the components in the ServiceSession
	 * @param request
	 * @param response
	 * @param responseHandler
	 */
	public ServiceSession(URLRequest request, URLResponse response, PMAPIResponseHandler responseHandler) {
		this.request = request;
		this.response = response;
		this.responseHandler = responseHandler;
	}
	
	@Override
	public String toString() {
		return "Service session with request url "+(request() != null ? request().url().toString() : "<null request>" );
	}

	/**
	 * @return the request
	 */
	public URLRequest request() {
		return request;
	}

	/**
	 * @return the response
	 */
	public URLResponse response() {
		return response;
	}

	/**
	 * @return the responseHandler
	 */
	public PMAPIResponseHandler responseHandler() {
		return responseHandler;
	}

	/**
	 * When this method is called, we respond with the entire response set for the request
	 *
	 * @param currentResponse
	 *            Response for the request.
	 */
	public void responseReturn(URLResponse currentResponse) {
		// Null responses and calls after completion are ignored. Otherwise every call replaces the
		// stored response and notifies the handler again.
		if ((currentResponse == null) || isComplete) return;
		responseReturnCalled = true;
		this.response = currentResponse;
		if (responseHandler == null) return;
		responseHandler.responseReturn(currentResponse);
	}

	/**
	 * When called, adds the data to the current response
	 *
	 * @param data
	 *            bytes from the response.
	 */
	public void dataReturn(byte[] data) {
		// The first chunk reports the current response to the handler before any data, so the
		// handler sees the response first.
		if (!responseReturnCalled) responseReturn(response);
		// Data arriving after completeSession is dropped.
		if ((response == null) || isComplete) return;
		response.appendBody(data);
		if (responseHandler == null) return;
		// Only data-aware handlers receive the raw chunk. Others can only read it from the
		// accumulated response body.
		if (responseHandler instanceof PMAPIResponseDataHandler) {
			PMAPIResponseDataHandler handler = (PMAPIResponseDataHandler) responseHandler;
			handler.dataReturn(data);

		}
	}

	/**
	 * Respond with the response in its current state, and call completeSession.
	 */
	public void respondAndCompleteSession() {
		if (!responseReturnCalled) responseReturn(response());
		completeSession();
	}

	/**
	 * Mark the response as complete because the request has been fully
	 * responded to, and the requester has the response.
	 */
	public void completeSession() {

		// The flag makes this idempotent, so requestComplete reaches the handler at most once.
		if (isComplete) return;
		isComplete = true;

		IxnozoSDKLogger.trace(this, "Sending response complete to handler: "+responseHandler);

		// The response is closed before the handler is told it is complete.
		if (response != null) response.close();
		if (responseHandler == null) return;
		responseHandler.requestComplete(response);

	}

	/**
	 * Respond with a returning status code and data for the request, and complete the session.
	 * <p/>
	 * Inefficient than working with request and response yourself for large amounts of data, but provides
	 * for an easier interface
	 *
	 * @param statusCode
	 * @param currentResponse
	 */
	public void respondWithStatusCodeAndBody(final int statusCode, final String currentResponse) {
		respondWithStatusAndData(statusCode, currentResponse);
	}

	/**
	 * Respond with a returning status code and JSON data for the request, and complete the session.
	 * <p/>
	 *
	 * @param statusCode
	 * @param currentResponse
	 */
	public void respondWithStatusCodeAndJSON(final int statusCode, final JSONObject currentResponse) {
		respondWithStatusAndData(statusCode, currentResponse);
	}

	/**
	 * The order is fixed: set the status, report the response, set the body, then complete.
	 * Setting the body after completion would still change the response, but the handler would not
	 * be told again.
	 */
	private void respondWithStatusAndData(final int statusCode, final Object currentResponse) {
		URLResponse response1 = getUrlResponse();
		response1.setStatusCode(statusCode);
		responseReturn(response1);
		// A 304 (Not Modified) response carries an empty body.
		if (statusCode != 304) dataReturn(currentResponse);
		else dataReturn("");
		completeSession();
	}

	private URLResponse getUrlResponse() {
		// When no response is stored, a new one is created. responseReturn then stores it unless
		// the session is already complete.
		return (response == null ? new URLResponse() : response);
	}

	/**
	 * Mark this response as complete, but with a specific status code to return to the client.
	 * <p/>
	 * <b>Deprecated.</b> Use {@link #respondWithStatusCodeAndCompleteSession(int)}.
	 *
	 * @param statusCode
	 */
	@Deprecated
	public void respondWithStatusCode(final int statusCode) {
		// A null body is passed on to setBodyAsString.
		respondWithStatusCodeAndBody(statusCode, null);
	}

	/**
	 * Mark as the response as complete, but with a specific status code to return to the client.
	 *
	 * @param statusCode
	 */
	public void respondWithStatusCodeAndCompleteSession(final int statusCode) {
		respondWithStatusCodeAndBody(statusCode, null);
	}

	/**
	 * @return true, if the request, response and response handler are all equal.
	 */
	@Override
	public boolean equals(Object object) {
		// Check to see if the object to compare has the same class
		if ( !(object instanceof ServiceSession)) return false;

		// Cast to the appropriate type
		ServiceSession otherSession = (ServiceSession) object;

		// Compare each of the fields that are not null and see if any is different
		if (((request == null) && (otherSession.request != null)) || ((request != null) && (!request.equals(otherSession.request)))) {
			return false;
		} else if (((response == null) && (otherSession.response != null)) || ((response != null) && (!response.equals(otherSession.response)))) {
			return false;
		} else if (((responseHandler == null) && (otherSession.responseHandler != null)) || ((responseHandler != null) && (!responseHandler.equals(otherSession.responseHandler)))) {
			return false;
		} else return true;
	}

	@Override
	public int hashCode() {
		// The hash uses the same three fields as equals, and Arrays.hashCode accepts null
		// elements.
		return Arrays.hashCode(new Object[]{request, response, responseHandler});
	}

	/**
	 * When called, sets the body of the current response from a JSONObject or a String.
	 *
	 * @param data
	 *            body of the response.
	 */
	public void dataReturn(Object data) {
		// A byte[] argument resolves to the appending overload instead. This one sets the body
		// without notifying the handler.
		URLResponse response1 = getUrlResponse();
		// Any value that is neither a JSONObject nor a String throws ClassCastException, and null
		// goes to setBodyAsString.
		if (data instanceof JSONObject) response1.setBodyAsJson((JSONObject) data);
		else response1.setBodyAsString((String) data);

	}

}
