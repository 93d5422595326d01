package com.ge.dig.sws.grid.platform;

import java.net.URI;

/**
 * Protocol for handling non-configured schemes (http/s) by the platform.  A typical implementation would be to open the
 * phone's default browser for e.g. mailto: schemes.
 */
public interface CustomSchemeHandler {
    /**
     * Check whether this handler can handle schemes.
     *
     * @param uri the URL to determine if the handler can handle
     * @return true if the URL can be handled by this handler
     */
    boolean canHandleURLScheme(URI uri);

    /**
     * Open a custom scheme by the handler.  This is largely just expected to `open` the scheme using the device's native
     * handler.
     *
     * @param uri The URL to open
     */
    void openURLScheme(URI uri);
}
