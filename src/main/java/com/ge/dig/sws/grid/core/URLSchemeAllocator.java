package com.ge.dig.sws.grid.core;

import java.net.URLStreamHandler;

/**
 * This interface is used to implement creating of classes who can implenent
 * protocol implementations for schemes that are not supported by defautl in
 * Java.
 */
public interface URLSchemeAllocator {

    /**
     * This method should be implemented
     * by any classes that create a protocol handler for future URL communication with
     * a url object.
     *
     * @return an implementation for handling a protocol scheme
     */
    URLStreamHandler createStreamHandler();
}
