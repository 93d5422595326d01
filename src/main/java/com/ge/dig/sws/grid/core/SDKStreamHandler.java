package com.ge.dig.sws.grid.core;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * This class is used to group the abstract URLStreamHandler urlConnection
 * and abstract openConnection calls. This is done to manage the opening of connections.
 *
 */
public abstract class SDKStreamHandler extends URLStreamHandler {

    /**
     * Open a url connection for the url.
     *
     * @param url to open.
     * @return URLConnection that represents the connection to the resource referenced by the URL argument
     * @exception IOException if an I/O error occurs while opening the connection
     */
    @Override
    public abstract URLConnection openConnection(URL url) throws IOException;

}
