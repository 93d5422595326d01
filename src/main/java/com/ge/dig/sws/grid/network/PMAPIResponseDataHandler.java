/*
 * Adds a callback that ServiceSession calls with each appended chunk of body bytes.
 */
package com.ge.dig.sws.grid.network;

public interface PMAPIResponseDataHandler extends PMAPIResponseHandler {

	public void dataReturn(byte[] data);

}
