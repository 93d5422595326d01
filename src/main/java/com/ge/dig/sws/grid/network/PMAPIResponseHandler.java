package com.ge.dig.sws.grid.network;

/**
 * The general interface used for both local and remote service requests.
 */
public interface PMAPIResponseHandler {

	/**
	 * When this method is called, the response handler should capture the response into its own storage area.
	 *
	 * @param response
	 *            The response to the request.
	 */
	public void responseReturn(URLResponse response);

	/**
	 * Called when the session is completed.
	 *
	 * @param completeResponse
	 *            The complete response for the request.
	 */
	public void requestComplete(URLResponse completeResponse);
}
