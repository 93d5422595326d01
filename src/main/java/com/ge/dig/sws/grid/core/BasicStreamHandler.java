/*
 * Opens every URL as an HttpURLConnectionFacade without checking its scheme or host.
 */
package com.ge.dig.sws.grid.core;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

class BasicStreamHandler extends SDKStreamHandler {

	@Override
	public URLConnection openConnection(URL url) throws IOException {
		return new HttpURLConnectionFacade(url);
	}
}
